/*
 * Saves each given record as a new version under its boid once its effective and expiry dates pass
 * checkDate, and can make that version the only current one of its boid. Records that fail the
 * check are collected with their messages and are never saved. Records that pass get a new id, are
 * saved, and then endEarlierVersions switches off the other current versions. A single
 * HisCreateVersionReturnData gathers both outcomes and becomes the response body.
 */
package kd.swc.hsbp.business.historynew;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.model.history.param.HisCreateVersionReturnData;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 基础资料历史版本服务
 */
public final class BaseDataHisHelper {

    private BaseDataHisHelper() {
    }

    /**
     * 将每条数据保存为其 boid 的新版本（新 id，无 boid 时以新 id 为 boid）；isCurrentVersion 为 true 时新版本为当前版本，
     * 该 boid 的其他版本不再是当前版本。生效日期为空或失效日期早于生效日期的数据不保存，保留原 id 计入失败数据，
     * 错误信息按其 id 记录。全部成功时返回 200，否则 500。
     */
    public static HrApiResponse<HisCreateVersionReturnData> saveTimeVersion(DynamicObject[] dataEntities, boolean isCurrentVersion) {
        HisCreateVersionReturnData data = new HisCreateVersionReturnData();
        for (DynamicObject dy : dataEntities) {
            // checkDate returns at most one message, and an empty list means the record passes.
            List<String> errors = checkDate(dy);
            if (!errors.isEmpty()) {
                data.getFailDataList().add(dy);
                // The error is keyed by the id the record arrived with, because the id is only
                // reset for records that pass.
                data.getFailMsg().put(dy.getLong("id"), errors);
                continue;
            }
            // Clearing the id before assignId makes the record a new version with its own id
            // instead of keeping the id it was loaded with.
            dy.set("id", 0L);
            // When isCurrentVersion is false, the record keeps whatever iscurrentversion value it
            // already had.
            if (isCurrentVersion) {
                dy.set("iscurrentversion", Boolean.TRUE);
            }
            DataStore.assignId(dy);
            long id = dy.getLong("id");
            // A boid of 0 marks a first version: if the new id is 5001, the boid also becomes
            // 5001, and later versions saved with boid 5001 join the same chain.
            if (dy.getLong("boid") == 0L) {
                dy.set("boid", id);
            }
            DataStore.save(dy);
            // The filter excludes the new id, so this version, which is itself current, is not
            // switched off along with the older ones.
            if (isCurrentVersion) {
                endEarlierVersions(dy.getDataEntityType().getName(), dy.getLong("boid"), id);
            }
            data.getDataList().add(dy);
        }
        // Valid records are saved before this point, so a "500" response can arrive with some
        // versions already written.
        return new HrApiResponse<>(data.hasError() ? "500" : "200", data);
    }

    private static List<String> checkDate(DynamicObject dy) {
        // A value that is not a Date fails the cast.
        Date bsed = (Date) dy.get("bsed");
        Date bsled = (Date) dy.get("bsled");
        List<String> errors = new ArrayList<>(1);
        if (bsed == null) {
            errors.add(ResManager.loadKDString("生效日期不能为空。", "BaseDataHisHelper_0", "swc-hsbp-business", new Object[0]));
        } else if (bsled != null && bsled.before(bsed)) {
            errors.add(ResManager.loadKDString("失效日期不能早于生效日期。", "BaseDataHisHelper_1", "swc-hsbp-business", new Object[0]));
        }
        return errors;
    }

    private static void endEarlierVersions(String entityName, long boid, long currentId) {
        QFilter filter = new QFilter("boid", "=", boid);
        // "not in" with a one-element list works as id != currentId.
        filter.and("id", "not in", Collections.singletonList(currentId));
        filter.and("iscurrentversion", "=", Boolean.TRUE);
        // For example, if boid 5001 has current version 5001 and the new version is 5002, then
        // 5001 is loaded, set to not current and saved back.
        for (DynamicObject earlier : new SWCDataServiceHelper(entityName).loadDynamicObjectArray(new QFilter[]{filter})) {
            earlier.set("iscurrentversion", Boolean.FALSE);
            DataStore.save(earlier);
        }
    }
}
