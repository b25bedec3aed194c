/*
 * Stand-in of the host platform's user service: users are the stored bos_user records.
 */
package kd.bos.servicehelper.user;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class UserServiceHelper {

    /** The user's name under "name", or null when there is no such user. */
    public static Map<String, Object> getUserInfoByID(long userId) {
        DynamicObject[] users = DataStore.load("bos_user", new Object[]{userId});
        if (users.length == 0) {
            return null;
        }
        Map<String, Object> info = new HashMap<>(2);
        info.put("name", users[0].get("name"));
        return info;
    }
}
