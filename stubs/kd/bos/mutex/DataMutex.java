/*
 * Stand-in of the host platform's network lock service: the locks held in this process.
 */
package kd.bos.mutex;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.mutex.impl.MutexBaseInfo;
import kd.bos.mutex.impl.MutexLockDataInfo;

public class DataMutex implements Closeable {

    private static final List<MutexLockDataInfo> LOCKS = new CopyOnWriteArrayList<>();

    public static DataMutex create() {
        return new DataMutex();
    }

    /** The held locks that match one of the keys. */
    public List<MutexLockDataInfo> getLockInfo(List<MutexBaseInfo> keys) {
        return LOCKS.stream().filter(lock -> keys.stream().anyMatch(lock::sameKey)).collect(Collectors.toList());
    }

    /** host: the current user locks a record of the entity in the mutex group. */
    public void lock(String entityNumber, String groupId, String dataObjId) {
        MutexLockDataInfo lock = new MutexLockDataInfo();
        lock.setEntityNumber(entityNumber);
        lock.setGroupId(groupId);
        lock.setDataObjId(dataObjId);
        lock.setUserId(String.valueOf(RequestContext.get().getCurrUserId()));
        LOCKS.add(lock);
    }

    @Override
    public void close() throws IOException {
        // the locks outlive the client
    }
}
