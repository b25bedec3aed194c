/*
 * Finds, from an entity's metadata, the first field that refers to a given entity.
 */
package kd.swc.hsbp.business.servicehelper;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * 基础资料元数据服务
 */
public final class SWCBaseDataHelper {

    private SWCBaseDataHelper() {
    }

    /**
     * 实体中引用 refEntityName 的第一个字段名，没有时为空串
     */
    public static String getEntityPropKey(String entityName, String refEntityName) {
        // Fields are checked in the type's property order; a null refEntityName throws at equals.
        return DynamicObjectType.of(entityName).getProperties().stream()
                .filter(prop -> refEntityName.equals(prop.getRefEntityName()))
                .map(IDataEntityProperty::getName).findFirst().orElse("");
    }
}
