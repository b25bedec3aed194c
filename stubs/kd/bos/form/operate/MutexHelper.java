/*
 * Stand-in of the host platform's mutex helper: an operation's mutex group is the entity
 * metadata's "mutex.<opKey>" setting.
 */
package kd.bos.form.operate;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MutexHelper {

    public static String getMutexGroupId(String entityNumber, String operationKey) {
        return DynamicObjectType.of(entityNumber).getSetting("mutex." + operationKey);
    }
}
