/*
 * Stand-in of the host platform's held network lock: its key and the id of the user holding it.
 */
package kd.bos.mutex.impl;

public class MutexLockDataInfo extends MutexBaseInfo {

    private String userId;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
