/*
 * Blocks records that another user currently holds under the entity's modify network lock. It
 * builds one lock query per record, using the entity name of the first record and that entity's
 * modify mutex group. It then asks the data mutex service which of those records are locked and
 * adds an error naming the lock holder to each locked record. Records with no lock pass, and so do
 * records locked by the current user and records whose lock has no resolvable user.
 */
package kd.swc.hsbp.opplugin.validator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.form.operate.MutexHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.mutex.impl.MutexBaseInfo;
import kd.bos.mutex.impl.MutexLockDataInfo;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class SWCNetworkControlValidator  extends AbstractValidator {

    private final static Log LOGGER = LogFactory.getLog(SWCNetworkControlValidator.class);

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // A null or empty batch has nothing to check, and this guard also makes index 0 below safe
        // to read.
        if(dataEntities == null || dataEntities.length == 0){
            return;
        }
        // The mutex client is closed by try-with-resources; a failure there surfaces as
        // IOException and is rethrown unchecked below.
        try (DataMutex dataMutex = DataMutex.create()) {
            //按实体的修改互斥组查询锁信息
            String entityId = dataEntities[0].getDataEntity().getDataEntityType().getName();
            // One group id is used for the whole batch, taken from the first record's entity type.
            String groupId = MutexHelper.getMutexGroupId(entityId, "modify");
            List<MutexBaseInfo> queryList = new ArrayList<>(dataEntities.length);
            for (ExtendedDataEntity dataEntity : dataEntities) {
                // The primary key is read as a string because lock records are matched by their
                // string object id.
                String pkId = dataEntity.getDataEntity().getString("id");
                MutexBaseInfo baseInfo = new MutexBaseInfo();
                baseInfo.setDataObjId(pkId);
                baseInfo.setGroupId(groupId);
                baseInfo.setEntityNumber(entityId);
                queryList.add(baseInfo);
            }
            // 网络互斥部分
            List<MutexLockDataInfo> lockInfos = dataMutex.getLockInfo(queryList);
            // No active locks means every record passes.
            if (lockInfos == null || lockInfos.size() == 0) {
                return;
            }
            // Keyed by locked object id; if two locks share an id, the first is kept instead of
            // throwing a duplicate-key error.
            Map<String, MutexLockDataInfo> lockInfoMap = lockInfos.stream().collect(Collectors.toMap(MutexLockDataInfo::getDataObjId, info -> info, (v1, v2) -> v1));
            MutexLockDataInfo lockInfo = null;
            for (ExtendedDataEntity dataEntity : dataEntities) {
                String pkId = dataEntity.getDataEntity().getString("id");
                lockInfo = lockInfoMap.get(pkId);
                // The current user's own lock, taken when opening the record for editing, does not block
                // the save.
                if (null != lockInfo && !String.valueOf(RequestContext.get().getCurrUserId()).equals(lockInfo.getUserId())) {
                    String msg = this.getMutexNotification(lockInfo);
                    // A null message means the lock had no usable user, so this record is not
                    // blocked.
                    if (null != msg) {
                        addErrorMessage(dataEntity, msg);
                    }
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns null when the lock has no user id or the user lookup returns nothing. Otherwise it
     * returns a message naming the user, or a generic message when the user has no name. The user
     * id must parse as a long.
     */
    private String getMutexNotification(MutexLockDataInfo lockInfo) {
        String userId = lockInfo.getUserId();
        if(!SWCStringUtils.isEmpty(userId)){
            Map<String, Object> userInfo =  UserServiceHelper.getUserInfoByID(Long.parseLong(userId));
            if(null != userInfo) {
                String userName = (String) userInfo.get("name");
                if (!SWCStringUtils.isEmpty(userName)) {
                    return ResManager.loadKDString("{0}正在编辑该记录，当前无法进行修改。", "SWCNetworkControlValidator_0", "swc-hsbp-formplugin", new Object[] {userName});
                } else {
                    return ResManager.loadKDString("网络互斥检测出有人正在编辑该记录，当前无法进行修改。", "SWCHisBlockBaseDataEdit_1", "swc-hsbp-formplugin", new Object[0]);
                }
            }else {
                return null;
            }
        }else {
            return null;
        }
    }
}
