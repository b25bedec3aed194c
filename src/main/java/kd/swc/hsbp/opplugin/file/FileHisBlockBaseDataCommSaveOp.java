/*
 * After a save transaction, the code finds the saved entity's enabled display-set configuration
 * and the linked values that have a current-version file in status C, just as the pre-save status
 * sync does. Current-version records in status A that are linked to such a file are reloaded by
 * id, then submitted and audited. History-version records whose datastatus is -3 are passed to
 * confirmchange. All three operations go through invokeOperation, which skips permission checks
 * and throws a KDException when an operation fails.
 */
package kd.swc.hsbp.opplugin.file;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.swc.hsbp.business.servicehelper.SWCBaseDataHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCEntityServiceHelper;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 历史版本数据保存后，联动提交审核当前版本数据，并对历史数据执行信息确认
 */
public class FileHisBlockBaseDataCommSaveOp extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(FileHisBlockBaseDataCommSaveOp.class);

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        super.endOperationTransaction(args);
        DynamicObject[] objs = args.getDataEntities();
        if (objs == null) {
            return;
        }
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsbs_filedetaildisplayset");
        QFilter filter = new QFilter("enable", "=", "1");
        // The first entity's type name is used both to find the configuration and, later, to
        // reload the records that will be audited.
        String entityName = objs[0].getDataEntityType().getName();
        filter.and("pagenumber", "=", entityName);
        DynamicObject conf = serviceHelper.queryOne(SWCEntityServiceHelper.getSelectProperties(serviceHelper.getEntityName()),
                new QFilter[]{filter}, "index");
        if (SWCObjectUtils.isEmpty(conf)) {
            return;
        }
        String mainPropId = conf.getString("mainpropkey");
        String fileEntityName = conf.getString("entitytype.relatepageinfo.id");
        String dataQueryType = conf.getString("dataquerytype");
        // Only query type 1 may derive the link property; the other types need it configured
        // explicitly.
        if (SWCStringUtils.isEmpty(mainPropId) && "1".equals(dataQueryType)) {
            mainPropId = SWCBaseDataHelper.getEntityPropKey(entityName, fileEntityName);
        }
        if (SWCStringUtils.isEmpty(mainPropId)) {
            return;
        }

        List<Long> dataIds = new ArrayList<>(10);
        for (DynamicObject obj : objs) {
            dataIds.add(obj.getLong(mainPropId + ".id"));
        }
        SWCDataServiceHelper fileSerHelper = new SWCDataServiceHelper(fileEntityName);
        QFilter tmpFilter = new QFilter("status", "=", "C");
        //只查当前版本的档案
        tmpFilter.and("iscurrentversion", "=", Boolean.TRUE);
        // Query type 2 links by the file's employee id, type 3 by its person id, and other types
        // by the file id.
        String mainPropFileRelId = "id";
        if ("2".equals(dataQueryType)) {
            mainPropFileRelId = "employee.id";
        } else if ("3".equals(dataQueryType)) {
            mainPropFileRelId = "person.id";
        }
        tmpFilter.and(mainPropFileRelId, "in", dataIds);
        DynamicObject[] fileArr = fileSerHelper.query(SWCEntityServiceHelper.getSelectProperties(fileSerHelper.getEntityName()),
                new QFilter[]{tmpFilter});
        // With no current, status-C file linked, neither the audit chain nor confirmchange runs,
        // even for history records.
        if (SWCArrayUtils.isEmpty(fileArr)) {
            return;
        }
        Set<Long> auditFileOrPerIds = new HashSet<>(16);
        for (DynamicObject file : fileArr) {
            auditFileOrPerIds.add(file.getLong(mainPropFileRelId));
        }
        Set<Long> waitAuditIds = new HashSet<>(16);
        List<DynamicObject> waitConfirmDys = new ArrayList<>(10);
        for (DynamicObject obj : objs) {
            boolean isCurrver = obj.getBoolean("iscurrentversion");
            String status = obj.getString("status");
            String dataStatus = obj.getString("datastatus");
            // 当前版本、关联已审核档案且状态为 A 的数据，联动提交并审核
            if (isCurrver && auditFileOrPerIds.contains(obj.getLong(mainPropId + ".id")) && "A".equals(status)) {
                waitAuditIds.add(obj.getLong("id"));
            }
            // 历史版本且数据状态为 -3 的数据，执行信息确认
            if (!isCurrver && "-3".equals(dataStatus)) {
                waitConfirmDys.add(obj);
            }
        }

        // 提交并审核 | 执行信息确认
        SWCDataServiceHelper currHelper = new SWCDataServiceHelper(entityName);
        // The records to audit are reloaded from storage by id, not taken from the in-memory
        // batch.
        DynamicObject[] waitAuditDys = currHelper.query(waitAuditIds.toArray());
        // Submit must come before audit; if any of the three operations fails it throws, and the
        // ones after it do not run.
        invokeOperation("submit", waitAuditDys);
        invokeOperation("audit", waitAuditDys);
        invokeOperation("confirmchange", waitConfirmDys.toArray(new DynamicObject[waitConfirmDys.size()]));
    }

    /**
     * Runs one operation with permission checks turned off and logs its success flag, its message
     * and its joined error texts. A null result returns quietly. On failure it throws a
     * KDException with the joined error texts, or with the result's own message when there are
     * none.
     */
    private void invokeOperation(String operationKey, DynamicObject[] dataEntities) {
        OperationServiceImpl opImpl = new OperationServiceImpl();
        OperateOption operate = OperateOption.create();
        operate.setVariableValue("ishasright", String.valueOf(true));
        operate.setVariableValue("skipCheckDataPermission", Boolean.toString(true));
        OperationResult operationResult = opImpl.localInvokeOperation(operationKey, dataEntities, operate);
        if (operationResult == null) {
            return;
        }

        log.info("FileHisBlockBaseDataCommSaveOp operationKey={0}  operationResult.isSuccess = {1}", operationKey, operationResult.isSuccess());
        log.info("FileHisBlockBaseDataCommSaveOp operationKey={0}  operationResult.getMessage= {1}", operationKey, operationResult.getMessage());


        // Error and validation messages are joined with semicolons, for example "msg1;msg2", with
        // no separator before the first one.
        StringBuilder sb = new StringBuilder();
        for (IOperateInfo operateInfo : operationResult.getAllErrorOrValidateInfo()) {
            if (sb.length() >= 1) {
                sb.append(';');
            }
            sb.append(operateInfo.getMessage());
        }
        log.info("FileHisBlockBaseDataCommSaveOp operationKey={0}  operationResult.sb.toString= {1}", operationKey, sb.toString());

        if (operationResult == null) {
            throw new KDException(new ErrorCode("", ResManager.loadKDString("薪资档案保存异常，请联系管理员。", "FileHisBlockBaseDataCommSaveOp_1", "swc-hsbp-opplugin", new Object[0])));
        }
        // The detailed joined messages are preferred over the general result message when both
        // exist.
        if (!operationResult.isSuccess() && sb.length() >= 1) {
            throw new KDException(new ErrorCode("", sb.toString()));
        }

        if (!operationResult.isSuccess()) {
            throw new KDException(new ErrorCode("", operationResult.getMessage()));
        }
    }

    /**
     * 设置保存成功提示信息
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        // The localized success text replaces the result message whenever this hook runs.
        super.getOperationResult().setMessage(ResManager.loadKDString("保存成功。", "SWCNewHisBlockBaseDataCommEdit_0", "swc-hsbp-formplugin", new Object[0]));
    }
}
