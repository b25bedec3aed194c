/*
 * Copies each incoming record, inside the transaction, into a new record of the same entity marked
 * effective and enabled, then saves the copies as a time-based version through the history helper.
 * On a 200 response it publishes the first returned record's id and boid. It also publishes a JSON
 * map from each incoming id to its new version id as operation variables for later steps. On a 500
 * response it reports each failed record's messages against that record's boid and drops those
 * records from the transaction data. After the transaction the success message is always set.
 */
package kd.swc.hsbp.opplugin.web;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.model.history.param.HisBaseReturnData;
import kd.hr.hbp.common.model.history.param.HisCreateVersionReturnData;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCEntityServiceHelper;
import kd.swc.hsbp.common.util.SWCListUtils;

/**
 * <p>
 * 生效或保存时的操作插件
 * </p>
 *
 */
public final class AbstractSWCNewHisBaseDataHisEffectOp extends AbstractOperationServicePlugIn {
    private final static  Log LOGGER = LogFactory.getLog(AbstractSWCNewHisBaseDataHisEffectOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // Loads the bsed and bsled fields with the records so they are present when the records
        // are copied below.
        fieldKeys.add("bsed");
        fieldKeys.add("bsled");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        DynamicObject[] objs = args.getDataEntities();
        // A null batch ends the step without saving anything.
        if(objs == null){
            return;
        }
        long startTime = System.currentTimeMillis();
        // A user object that carries only the current user's id, shared as the creator of every
        // copy.
        DynamicObject currUser = new SWCDataServiceHelper("bos_user").generateEmptyDynamicObject();
        currUser.set("id", RequestContext.get().getCurrUserId());
        // The helper is built for the first record's entity, so every copy is created as that
        // entity type.
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(objs[0].getDataEntityType().getName());

        List<DynamicObject> newHisDys = new ArrayList<>(10);
        DynamicObject hisDyn = null;
        for (DynamicObject dynamicObject : objs){
            hisDyn = serviceHelper.generateEmptyDynamicObject();
            // Copies the incoming fields onto the empty record first, so the status, enable and
            // creator values set next override the copied ones.
            SWCEntityServiceHelper.transferDynamicObject(dynamicObject, hisDyn, null, null);

            hisDyn.set("status", "C");
            hisDyn.set("enable", "1");
            hisDyn.set("creator", currUser);
            hisDyn.set("createtime", new Date());
            newHisDys.add(hisDyn);
        }


        HrApiResponse<HisCreateVersionReturnData> res = BaseDataHisHelper.saveTimeVersion(newHisDys.toArray(new DynamicObject[0]), true);
        if(res != null){
            // Success needs code 200 and a non-empty data list; newPkId and currentPkId come from
            // the first returned record only.
            if("200".equals(res.getCode()) && res.getData() != null && !SWCListUtils.isEmpty(res.getData().getDataList())){
                getOption().setVariableValue("newPkId", res.getData().getDataList().get(0).getString("id"));
                getOption().setVariableValue("currentPkId", res.getData().getDataList().get(0).getString("boid"));
                setVersionRespData(objs, res);
            }

            HisCreateVersionReturnData data = res.getData();
            // This check is separate from the success branch and runs only for code 500 with data
            // present.
            if ( "500".equalsIgnoreCase(res.getCode()) && data != null) {
                addErrorInfo(data, objs, args);
            }
        }
        LOGGER.info("SWC_HSAS_SALARYFILE, AbstractSWCNewHisBaseDataHisEffectOp.beginOperationTransaction, cost time = {}, size = {}", System.currentTimeMillis() - startTime, objs == null ? 0 : objs.length);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        // 保存成功
        String preMsg = ResManager.loadKDString("保存成功。", "SWCNewHisBlockBaseDataCommEdit_0", "swc-hsbp-formplugin", new Object[0]);
        getOperationResult().setMessage(preMsg);
    }

    /**
     * Groups the returned records by boid. Then, for each incoming record, it maps the incoming id
     * to any returned record under the same boid whose id is neither the incoming id nor the boid.
     * Example: incoming id 10 with boid 5, and returned ids 10 and 11 under boid 5, give 10 -> 11.
     * If several ids qualify, the last one iterated wins.
     */
    private void setVersionRespData(DynamicObject[] objs, HrApiResponse<HisCreateVersionReturnData> res) {
        List<DynamicObject> newDynamicObjects = res.getData().getDataList();
        Map<Long, Map<Long, DynamicObject>> groupByBoid = new HashMap<>(newDynamicObjects.size() / 2);
        for(DynamicObject newDynamicObject: newDynamicObjects){
            long boid = newDynamicObject.getLong("boid");
            long id = newDynamicObject.getLong("id");
            // Reuses the bucket of a boid already seen, so several returned versions of one boid
            // collect together.
            Map<Long, DynamicObject> map = groupByBoid.get(boid);
            if(map == null){
                map = new HashMap<>(16);
            }
            map.put(id, newDynamicObject);
            groupByBoid.put(boid, map);
        }

        Map<Long, Long> resResult = new HashMap<>(16);
        for (DynamicObject obj : objs) {
            long boid = obj.getLong("boid");
            long id = obj.getLong("id");
            Map<Long, DynamicObject> map = groupByBoid.get(boid);
            if(map != null){
                for(Map.Entry<Long, DynamicObject> entry: map.entrySet()){
                    Long key = entry.getKey();
                    // Compares the unboxed map key with the long id and boid.
                    if(id != key && boid != key){
                        resResult.put(id, entry.getValue().getLong("id"));
                    }
                }
            }
        }
        // Stored as a JSON string under changeRespData so later steps can read the id mapping.
        getOption().setVariableValue("changeRespData", SerializationUtils.toJsonString(resResult));
    }

    /**
     * Adds one error per message for each failed record, looking up the messages by that record's
     * id but keying each error to its boid. It then removes incoming records with those boids from
     * the transaction data.
     */
    public void addErrorInfo(HisBaseReturnData returnData, DynamicObject[] dataEntities, BeginOperationTransactionArgs args) {
        if(returnData.hasError()){
            List<Long> errorDyIds = Lists.newArrayListWithExpectedSize(returnData.getFailDataList().size());
            for (int i = 0; i < returnData.getFailDataList().size(); i++) {
                DynamicObject errorDy = returnData.getFailDataList().get(i);
                long errorDataId = errorDy.getLong("id");
                long boid = errorDy.getLong("boid");
                for (String error: returnData.getFailMsg().get(errorDataId)) {
                    ValidationErrorInfo operateErrorInfo = new ValidationErrorInfo();
                    operateErrorInfo.setPkValue(boid);
                    operateErrorInfo.setErrorLevel(ErrorLevel.Error.toString());
                    operateErrorInfo.setMessage(error);
                    getOperationResult().addErrorInfo(operateErrorInfo);
                }
                errorDyIds.add(boid);
            }
            List<DynamicObject> dataEntityList = Arrays.stream(dataEntities).collect(Collectors.toList());
            // The transaction's data entities are replaced only when at least one record was
            // removed.
            if(dataEntityList.removeIf(data -> errorDyIds.contains(data.getLong("boid")))){
                args.setDataEntities(dataEntityList.toArray(new DynamicObject[]{}));
            }
        }
    }
}
