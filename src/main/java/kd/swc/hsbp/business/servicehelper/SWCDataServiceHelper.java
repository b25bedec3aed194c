/*
 * Wraps DataStore for one entity name fixed at construction, so callers pass only select fields,
 * filters, order or ids.
 */
package kd.swc.hsbp.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * 单个实体的数据查询服务
 */
public class SWCDataServiceHelper {

    /**
     * Every query and load below targets this name.
     */
    private final String entityName;

    public SWCDataServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    /**
     * 新建该实体的空数据
     */
    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(DynamicObjectType.of(entityName));
    }

    /**
     * 按条件查询，只带出 selectProperties（逗号分隔）中的字段
     */
    public DynamicObject[] query(String selectProperties, QFilter[] filters) {
        // A null orderBy requests no sorting.
        return query(selectProperties, filters, null);
    }

    /**
     * 按条件查询并按 orderBy 排序
     */
    public DynamicObject[] query(String selectProperties, QFilter[] filters, String orderBy) {
        return DataStore.query(entityName, selectProperties, filters, orderBy);
    }

    /**
     * 按 orderBy 排序后的第一条，无数据时为 null
     */
    public DynamicObject queryOne(String selectProperties, QFilter[] filters, String orderBy) {
        // All matching rows are loaded and only the first is kept; when nothing matches the result
        // is null, which callers must check.
        DynamicObject[] rows = query(selectProperties, filters, orderBy);
        return rows.length == 0 ? null : rows[0];
    }

    /**
     * 按主键加载完整数据
     */
    public DynamicObject[] query(Object[] ids) {
        return DataStore.load(entityName, ids);
    }

    /**
     * 按条件加载完整数据
     */
    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        // Passes null select properties and no order; BaseDataHisHelper.endEarlierVersions uses
        // this to load the records it then saves back.
        return DataStore.query(entityName, null, filters, null);
    }
}
