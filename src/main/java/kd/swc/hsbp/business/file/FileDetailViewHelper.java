/*
 * Reads the enabled display-set rows tied to one file entity and turns each row, in index order,
 * into a two-entry map: the related detail entity, and the field path by which its records refer
 * to the file.
 */
package kd.swc.hsbp.business.file;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCEntityServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 档案明细展示配置（hsbs_filedetaildisplayset）服务
 */
public final class FileDetailViewHelper {

    private FileDetailViewHelper() {
    }

    /**
     * 档案实体已启用的关联实体配置，按 index 排序；每项为 entityNumber（关联实体）与
     * rightJoinField（关联字段 + ".id"，未配置关联字段时为空串）
     */
    public static List<Map<String, Object>> findFileDetailRelateEntity(String fileEntityName) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsbs_filedetaildisplayset");
        // enable is compared with the string "1", and the second condition keeps only rows whose
        // entity type points at this file entity's page.
        QFilter filter = new QFilter("enable", "=", "1");
        filter.and("entitytype.relatepageinfo.id", "=", fileEntityName);
        // Selects every field of the display-set entity and sorts by index, so a row with index 1
        // comes before a row with index 2 in the returned list.
        DynamicObject[] confs = serviceHelper.query(SWCEntityServiceHelper.getSelectProperties(serviceHelper.getEntityName()),
                new QFilter[]{filter}, "index");
        List<Map<String, Object>> relateEntitys = new ArrayList<>(confs.length);
        for (DynamicObject conf : confs) {
            Map<String, Object> relateEntity = new HashMap<>(4);
            relateEntity.put("entityNumber", conf.getString("pagenumber"));
            String mainPropKey = conf.getString("mainpropkey");
            // A mainpropkey of "employee" gives "employee.id"; a null or empty mainpropkey gives
            // "", because isEmpty treats both the same.
            relateEntity.put("rightJoinField", SWCStringUtils.isEmpty(mainPropKey) ? "" : mainPropKey + ".id");
            relateEntitys.add(relateEntity);
        }
        return relateEntitys;
    }
}
