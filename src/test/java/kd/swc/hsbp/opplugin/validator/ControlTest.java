/*
 * Checks the network-lock validator on save, and the app id that the base operation classes and
 * the base validator resolve. Locks are taken through DataMutex while another user is current, and
 * the test user is then restored, so the save runs as USER_ID. Only a lock that another user holds
 * in the netctrl group on the same entity refuses a record; its message carries that user's name
 * when one is stored.
 */
package kd.swc.hsbp.opplugin.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.mutex.DataMutex;
import kd.swc.hsbp.opplugin.TestHost;

/** The network lock validator, and the permission app id of the base classes. */
class ControlTest extends TestHost {

    private static void lock(long userId, String entityName, String groupId, DynamicObject record) {
        RequestContext.get().setCurrUserId(userId);
        // The lock key is the record's id as a string, under the given entity and group.
        DataMutex.create().lock(entityName, groupId, record.getString("id"));
        RequestContext.get().setCurrUserId(USER_ID);
    }

    @Test
    void recordsLockedByAnotherUserInTheModifyGroupCannotBeSaved() {
        // The first user has a name and the second has none; the message check relies on this
        // difference.
        long named = saved("bos_user", "name", "张三").getLong("id");
        long nameless = saved("bos_user").getLong("id");
        DynamicObject[] records = new DynamicObject[6];
        for (int i = 0; i < records.length; i++) {
            records[i] = saved("hsbs_timebasedata", "status", "B");
        }
        // records[0]: named user, netctrl group, so the message names them; records[1]: nameless
        // user, so the message is generic.
        lock(named, "hsbs_timebasedata", "netctrl", records[0]);
        lock(nameless, "hsbs_timebasedata", "netctrl", records[1]);
        // records[2] to records[5] pass: a further user id, another group, another entity, and a
        // lock held by the saving user itself.
        lock(nameless + 1000, "hsbs_timebasedata", "netctrl", records[2]);
        lock(named, "hsbs_timebasedata", "othergroup", records[3]);
        lock(named, "hsas_filedetail", "netctrl", records[4]);
        saved("bos_user", "id", USER_ID, "name", "李四");
        lock(USER_ID, "hsbs_timebasedata", "netctrl", records[5]);

        OperationResult result = run("save", OperateOption.create(), records);

        Map<Object, String> errors = new HashMap<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            errors.put(((ValidationErrorInfo) info).getPkValue(), info.getMessage());
        }
        // Exactly two records are refused.
        assertEquals(2, errors.size());
        assertEquals("张三正在编辑该记录，当前无法进行修改。", errors.get(records[0].get("id")));
        assertEquals("网络互斥检测出有人正在编辑该记录，当前无法进行修改。", errors.get(records[1].get("id")));
        // The refused records are missing from the success ids, and the rest keep their order.
        assertEquals(Arrays.asList(records[2].get("id"), records[3].get("id"), records[4].get("id"), records[5].get("id")),
                result.getSuccessPkIds());
    }

    @Test
    void baseClassesTakeTheAppIdFromTheOptionElseTheDefault() {
        DynamicObject record = saved("hsbs_timebasedata", "status", "A");
        OperateOption option = OperateOption.create();
        option.setVariableValue("checkRightAppId", "hsas");

        assertTrue(run("appid", option, record).isSuccess());
        // Three entries, one for each plug-in or validator run by the appid operation, all taken
        // from the option.
        assertEquals(Arrays.asList("hsas", "hsas", "hsas"), AppIdProbe.SEEN);

        AppIdProbe.SEEN.clear();
        assertTrue(run("appid", OperateOption.create(), record).isSuccess());
        // Without the variable, each of the three falls back to the default "x".
        assertEquals(Arrays.asList("x", "x", "x"), AppIdProbe.SEEN);
    }
}
