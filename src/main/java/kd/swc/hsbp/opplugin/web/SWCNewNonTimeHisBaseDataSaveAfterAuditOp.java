/*
 * Handles non-time-based base data inside the transaction. It copies each incoming record into a
 * new record of the same entity set to effective status, with current creator and modifier stamps,
 * and saves the copies as a version through the history helper. Any response other than 200,
 * including null, fails the operation with the helper's messages, and the transaction rolls back.
 * When the operation carries a pageId, the first returned record's id and boid are published as
 * operation variables. A fixed success message is set after the transaction.
 */
package kd.swc.hsbp.opplugin.web;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.model.history.param.HisCreateVersionReturnData;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCEntityServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * <p>
 * 非时态基础资料操作插件
 * </p>
 *
 */
public class SWCNewNonTimeHisBaseDataSaveAfterAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // Loads bsed and bsled with the records so the copy below includes them.
        fieldKeys.add("bsed");
        fieldKeys.add("bsled");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        DynamicObject[] objs = args.getDataEntities();
        // A null batch ends the step without creating any version.
        if (objs == null) {
            return;
        }

        // Copies are created as the first record's entity type.
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(objs[0].getDataEntityType().getName());

        List<DynamicObject> newHisDys = new ArrayList<>(10);
        DynamicObject hisDyn = null;
        // One timestamp and one user id are shared by every copy, so create and modify stamps
        // match across the batch.
        Date now = new Date();
        long currUserId = RequestContext.get().getCurrUserId();
        for (DynamicObject dynamicObject : objs) {

            hisDyn = serviceHelper.generateEmptyDynamicObject();
            // Fields are copied before the status and stamps are set, so the values set afterwards
            // win.
            SWCEntityServiceHelper.transferDynamicObject(dynamicObject, hisDyn, null, null);
            // 保存之后为生效状态
            hisDyn.set("status", "C");
            hisDyn.set("createtime", now);
            // Creator and modifier are set to the raw user id rather than to a user object.
            hisDyn.set("creator", currUserId);
            hisDyn.set("modifytime", now);
            hisDyn.set("modifier", currUserId);
            newHisDys.add(hisDyn);
        }

        HrApiResponse<HisCreateVersionReturnData> res = BaseDataHisHelper.saveTimeVersion(newHisDys.toArray(new DynamicObject[0]), true);
        if (res != null && "200".equals(res.getCode())) {
            String pageId = getOption().getVariableValue("pageId", null);

            if (pageId != null) {
                SWCAppCache.get("hsas");
                // 将新版本的id放到操作参数中
                getOption().setVariableValue("newPkId", res.getData().getDataList().get(0).getString("id"));
                getOption().setVariableValue("currentPkId", res.getData().getDataList().get(0).getString("boid"));
            }
        } else {
            // Any response other than 200, including null, means no version was created: the save
            // fails with the helper's messages and rolls back.
            String msg = res == null || res.getData() == null ? null : res.getData().getFailMsg().values().stream().flatMap(List::stream).collect(Collectors.joining(" "));
            throw new KDBizException(SWCStringUtils.isEmpty(msg) ? ResManager.loadKDString("历史版本创建失败，保存未完成。", "SWCNewNonTimeHisBaseDataSaveAfterAuditOp_0", "swc-hsbp-opplugin", new Object[0]) : msg);
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        // 保存成功
        getOperationResult().setMessage(ResManager.loadKDString("保存成功。", "SWCNewHisBlockBaseDataCommEdit_0", "swc-hsbp-formplugin", new Object[0]));
    }

}
