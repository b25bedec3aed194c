/*
 * Stand-in of the host platform's network lock key: entity, mutex group and record id.
 */
package kd.bos.mutex.impl;

import java.util.Objects;

public class MutexBaseInfo {

    private String dataObjId;
    private String groupId;
    private String entityNumber;

    public String getDataObjId() {
        return dataObjId;
    }

    public void setDataObjId(String dataObjId) {
        this.dataObjId = dataObjId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    /** host: whether both name the same record of the same entity and group. */
    public boolean sameKey(MutexBaseInfo other) {
        return Objects.equals(dataObjId, other.dataObjId) && Objects.equals(groupId, other.groupId)
                && Objects.equals(entityNumber, other.entityNumber);
    }
}
