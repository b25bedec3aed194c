/*
 * At the end of a save transaction, pushes saved records straight through submit and audit when
 * the operation asks for status C and carries no statusCancel flag. With a JSON filter map in
 * EXTRA_FILTER_MAP, only records whose fields match every non-blank key are processed. Without
 * one, the whole batch is processed when the first record's status is A. Each follow-up operation
 * reloads the records by id and runs locally with flags set on the shared option, and any failure
 * is raised as a business exception.
 */
package kd.swc.hsbp.opplugin.web;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang3.StringUtils;

public class SWCNewTimeHisBaseDataBlockSaveOp  extends AbstractOperationServicePlugIn  {

    private final static Log logger = LogFactory.getLog(SWCNewTimeHisBaseDataBlockSaveOp.class);

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        DynamicObject[] dataCol = args.getDataEntities();
        // An empty batch ends early, which also guards dataCol[0] below.
        if(dataCol == null || dataCol.length == 0){
            return;
        }

        long startTime = System.currentTimeMillis();

        // Both values are read as strings; any non-null statusCancel prevents the automatic submit
        // and audit.
        String statusCancelParam = getOption().getVariableValue("statusCancel", null);
        String statusParam = getOption().getVariableValue("status", null);


        String extraFilterMapStr = getOption().getVariableValue("EXTRA_FILTER_MAP", null);
        Map<String, String> extraFilterMap = null;
        if(extraFilterMapStr != null){
            // Deserialized as a plain map from field name to expected string value.
            extraFilterMap = SerializationUtils.fromJsonString(extraFilterMapStr, Map.class);
        }

        // 状态参数为生效且未取消时，提交并审核使数据生效
        if(statusCancelParam == null && "C".equals(statusParam)){
            if(extraFilterMap != null && !extraFilterMap.isEmpty()){
                List<DynamicObject> needAuditDataEntitis = filterDataEntities(dataCol, extraFilterMap);
                // executeOp writes its flags onto this same operateOption object.
                doSaveTimeHisEffect(needAuditDataEntitis.toArray(new DynamicObject[0]), operateOption);
            }else if("A".equals(dataCol[0].get("status"))){
                doSaveTimeHisEffect(dataCol, operateOption);
            }
        }

        logger.info("SWC_HSAS_SALARYFILE, SWCNewTimeHisBaseDataBlockSaveOp.endOperationTransaction, cost time = {}, size = {}", System.currentTimeMillis() - startTime, dataCol.length);
    }

    /**
     * Keeps a record only if every entry with a non-blank key equals the record's string value for
     * that field; blank keys are ignored. Example: the filter status -> A keeps a record whose
     * status is A and drops one whose status is B. An empty result makes executeOp return without
     * running anything.
     */
    private static List<DynamicObject> filterDataEntities(DynamicObject[] dataCol, Map<String, String> extraFilterMap) {
        List<DynamicObject> needAuditDataEntitis = new ArrayList<>(dataCol.length);
        for (DynamicObject dataEntity : dataCol){

            boolean isNeedAudit = true;
            for(Map.Entry<String, String> entry: extraFilterMap.entrySet()){
                if( ! SWCStringUtils.isEmpty(entry.getKey())){
                    if(!SWCStringUtils.equals(entry.getValue(), dataEntity.getString(entry.getKey()))){
                        isNeedAudit = false;
                        break;
                    }
                }
            }

            if(isNeedAudit){
                needAuditDataEntitis.add(dataEntity);
            }
        }
        return needAuditDataEntitis;
    }

    private void doSaveTimeHisEffect(DynamicObject[] dataCol, OperateOption operateOption) {
        // 直接调用提交、审核实现保存时直接生效
        executeOp("submit", dataCol);
        // Audit runs after submit; an exception thrown for submit stops audit from running.
        executeOp("audit", dataCol);
    }

    private void executeOp(String opName, DynamicObject[] dataCol) {
        // Nothing to run for an empty selection.
        if (dataCol == null || dataCol.length == 0) {
            return;
        }

        // Ids go into a set, so duplicates are loaded only once.
        Set<Long> ids = Arrays.stream(dataCol).map(dy -> dy.getLong("id")).collect(Collectors.toSet());
        String entityNumber = dataCol[0].getDataEntityType().getName();
        SWCDataServiceHelper helper = new SWCDataServiceHelper(entityNumber);

        QFilter filter = new QFilter("id", "in", ids);
        // The nested operation receives records freshly loaded by id, not the in-memory ones.
        DynamicObject[] dys = helper.loadDynamicObjectArray(new QFilter[]{filter});

        // The flags are set on the shared operateOption and stay on it after this call;
        // OPERATE_SRC tags the nested call's source.
        operateOption.setVariableValue("ignoreinteraction", String.valueOf(true));
        operateOption.setVariableValue("ishasright", String.valueOf(true));
        operateOption.setVariableValue("skipCheckDataPermission", Boolean.toString(true));
        operateOption.setVariableValue("skipCheckSpecialDataPermission", Boolean.toString(true));
        operateOption.setVariableValue("OPERATE_SRC", "doSaveTimeHisEffect");
        OperationServiceImpl opImpl = new OperationServiceImpl();
        OperationResult operationResult = opImpl.localInvokeOperation(opName, dys, operateOption);

        dealOperationResult(opName, operationResult);
    }

    /**
     * Does nothing on success. Otherwise it throws the first error or validation message. If there
     * are none, it throws the overall message unless that message is empty or contains the
     * localized save-success, cancel or validation-error text, in which case the failure passes
     * silently.
     */
    private void dealOperationResult(String opName, OperationResult operationResult) {
        if(operationResult.isSuccess()){
            return;
        }

        List<IOperateInfo> operateInfos = operationResult.getAllErrorOrValidateInfo();
        if (operateInfos != null && operateInfos.size() > 0) {
            // 如果是列表有校验不通过的记录
            throw new KDBizException(operateInfos.get(0).getMessage());
        }

        // The texts are loaded in the current language so the contains checks match messages in
        // that language.
        String sucessMsg = ResManager.loadKDString("保存成功。", "SalaryFileSaveServiceHelper_2", "swc-hsas-business", new Object[0]);
        String cancelMsg = ResManager.loadKDString("取消了操作", "PersonImportDataTask_12", "swc-hsas-business", new Object[0]);
        String validateMsg = ResManager.loadKDString("数据校验发现错误。", "EntityOperateService_11", "bos-mservice-operation", new Object[0]);

        String msg = operationResult.getMessage();
        if (StringUtils.isNotEmpty(msg)
                && ! msg.contains(sucessMsg)
                && ! msg.contains(cancelMsg)
                && ! msg.contains(validateMsg)
        ) {
            throw new KDBizException(msg);
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        // 保存成功
        getOperationResult().setMessage(ResManager.loadKDString("保存成功。", "SWCNewHisBlockBaseDataCommEdit_0", "swc-hsbp-formplugin", new Object[0]));
    }
}
