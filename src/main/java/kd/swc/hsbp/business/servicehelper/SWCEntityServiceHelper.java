/*
 * Derives select lists from entity metadata and copies field values from one record to another by
 * property name.
 */
package kd.swc.hsbp.business.servicehelper;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * 实体元数据与数据复制服务
 */
public final class SWCEntityServiceHelper {

    private SWCEntityServiceHelper() {
    }

    /**
     * 实体的全部字段，逗号分隔，id 在前
     */
    public static String getSelectProperties(String entityName) {
        // Names are joined in the type's property order, so properties id, status and boid give
        // "id,status,boid"; FileDetailViewHelper uses this to select every display-set field.
        return DynamicObjectType.of(entityName).getProperties().stream()
                .map(IDataEntityProperty::getName).collect(Collectors.joining(","));
    }

    /**
     * 将源数据各字段的值复制到目标数据；ignoreProps 中的字段不复制，onlyProps 不为 null 时只复制其中的字段
     */
    public static void transferDynamicObject(DynamicObject source, DynamicObject target, Set<String> ignoreProps, Set<String> onlyProps) {
        // Names come from the source's type, so the target is set under each of the source's
        // property names.
        for (IDataEntityProperty prop : source.getDataEntityType().getProperties()) {
            String name = prop.getName();
            // Both filters must allow a name, so a name in both sets is skipped, and an empty
            // non-null onlyProps copies nothing.
            if ((ignoreProps == null || !ignoreProps.contains(name)) && (onlyProps == null || onlyProps.contains(name))) {
                target.set(name, source.get(name));
            }
        }
    }
}
