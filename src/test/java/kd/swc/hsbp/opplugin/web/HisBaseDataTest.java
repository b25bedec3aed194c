/*
 * Runs operations on hsbs_hisbasedata and hsbs_timebasedata records through TestHost's run, then
 * checks the records found in the store and the option passed in. The effect tests save records
 * first and find each new version by its shared boid and different id. The save tests start from
 * unsaved records and read back statuses or stored counts. Each test checks some of three outputs:
 * the OperationResult, the variables found in the option after the run (newPkId, currentPkId,
 * changeRespData), and a KDBizException when a whole batch fails.
 */
package kd.swc.hsbp.opplugin.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.exception.KDBizException;
import kd.swc.hsbp.opplugin.TestHost;

/** Time versions on an effect operation, non-time versions on save, and submit+audit on save. */
class HisBaseDataTest extends TestHost {

    /**
     * One fixed instant used as a start date and, in places, an end date; the end-before-start
     * case subtracts one millisecond from it.
     */
    private static final Date DAY = new Date(1767225600000L);

    /**
     * Reads the arguments as name/value pairs, so option("status", "C") sets status to C and no
     * arguments give an empty option; an odd count throws ArrayIndexOutOfBoundsException at
     * keyValues[i + 1].
     */
    private static OperateOption option(String... keyValues) {
        OperateOption option = OperateOption.create();
        for (int i = 0; i < keyValues.length; i += 2) {
            option.setVariableValue(keyValues[i], keyValues[i + 1]);
        }
        return option;
    }

    /** The stored version of the record's boid other than the record itself. */
    private static DynamicObject newVersion(DynamicObject of) {
        // get(0) throws IndexOutOfBoundsException when no other record shares the boid, so a
        // missing version fails the test here; with several, the first one in stream order is
        // taken.
        return Arrays.stream(all("hsbs_hisbasedata"))
                .filter(r -> r.getLong("boid") == of.getLong("boid") && r.getLong("id") != of.getLong("id"))
                .collect(Collectors.toList()).get(0);
    }

    @Test
    void effectSavesEachRecordAsTheNewCurrentVersion() {
        DynamicObject r1 = saved("hsbs_hisbasedata", "boid", 7001L, "bsed", DAY, "status", "A", "iscurrentversion", Boolean.TRUE);
        DynamicObject r2 = saved("hsbs_hisbasedata", "boid", 7002L, "bsed", DAY, "bsled", DAY, "iscurrentversion", Boolean.TRUE);
        OperateOption option = option();

        OperationResult result = run("effect", option, r1, r2);

        assertTrue(result.isSuccess());
        assertEquals("保存成功。", result.getMessage());
        // The new versions must be distinct stored records, while r1 itself must stay stored but
        // lose its current-version flag.
        DynamicObject v1 = newVersion(r1);
        DynamicObject v2 = newVersion(r2);
        for (DynamicObject v : new DynamicObject[]{v1, v2}) {
            assertEquals("C", v.getString("status"));
            assertEquals("1", v.getString("enable"));
            assertEquals(USER_ID, v.getLong("creator"));
            assertTrue(v.getBoolean("iscurrentversion"));
        }
        assertFalse(stored(r1).getBoolean("iscurrentversion"));
        // newPkId names only the first record's new version and currentPkId is r1's boid (7001),
        // not its id, although two records were run.
        assertEquals(v1.getString("id"), option.getVariableValue("newPkId", null));
        assertEquals("7001", option.getVariableValue("currentPkId", null));
        // The map goes from each old id to its new version's id; String.valueOf is needed because
        // Jackson reads JSON numbers back as Integer or Long, not String.
        Map<?, ?> changes = SerializationUtils.fromJsonString(option.getVariableValue("changeRespData", null), Map.class);
        assertEquals(v1.getString("id"), String.valueOf(changes.get(r1.getString("id"))));
        assertEquals(v2.getString("id"), String.valueOf(changes.get(r2.getString("id"))));
    }

    @Test
    void effectReportsRecordsWithInvalidDatesByBoidAndDropsThem() {
        DynamicObject valid = saved("hsbs_hisbasedata", "boid", 7001L, "bsed", DAY);
        DynamicObject noStart = saved("hsbs_hisbasedata", "boid", 7003L);
        DynamicObject endBeforeStart = saved("hsbs_hisbasedata", "boid", 7004L, "bsed", DAY, "bsled", new Date(DAY.getTime() - 1));
        OperateOption option = option();

        OperationResult result = run("effect", option, valid, noStart, endBeforeStart);

        // Errors are keyed by record id, and toMap throws IllegalStateException if one record gets
        // two messages, so each invalid record must get exactly one message.
        Map<Object, String> errors = result.getAllErrorOrValidateInfo().stream()
                .collect(Collectors.toMap(i -> ((ValidationErrorInfo) i).getPkValue(), IOperateInfo::getMessage));
        assertEquals("生效日期不能为空。", errors.get(7003L));
        assertEquals("失效日期不能早于生效日期。", errors.get(7004L));
        assertEquals(Collections.singletonList(valid.get("id")), result.getSuccessPkIds());
        assertNotNull(newVersion(valid));
        // Four stored records are the three saved ones plus one new version, so the two dropped
        // records got no version.
        assertEquals(4, all("hsbs_hisbasedata").length);
        // Unlike the all-valid run above, the option holds no newPkId after a run in which records
        // were dropped.
        assertNull(option.getVariableValue("newPkId", null));
    }

    @Test
    void nonTimeSaveAlsoStoresAnEffectiveVersionAndPublishesItForAPage() {
        OperateOption withPage = option("pageId", "page-1");
        DynamicObject record = record("hsbs_hisbasedata", "name", "a", "bsed", DAY, "status", "A");

        OperationResult result = run("save", withPage, record);

        assertEquals("保存成功。", result.getMessage());
        // This takes the first stored record other than the one just saved, which holds only while
        // the table has just that record and its version.
        DynamicObject version = Arrays.stream(all("hsbs_hisbasedata")).filter(r -> r.getLong("id") != record.getLong("id"))
                .findFirst().get();
        assertEquals("C", version.getString("status"));
        assertEquals("a", version.getString("name"));
        assertEquals(USER_ID, version.getLong("creator"));
        assertEquals(USER_ID, version.getLong("modifier"));
        assertNotNull(version.get("createtime"));
        assertEquals(version.getString("id"), withPage.getVariableValue("newPkId", null));
        // For save, currentPkId is the new version's boid, not the id of a record passed in.
        assertEquals(version.getString("boid"), withPage.getVariableValue("currentPkId", null));

        OperateOption noPage = option();
        // Without a pageId variable, neither id is put into the option.
        run("save", noPage, record("hsbs_hisbasedata", "bsed", DAY));
        assertNull(noPage.getVariableValue("newPkId", null));
        assertNull(noPage.getVariableValue("currentPkId", null));

        int stored = all("hsbs_hisbasedata").length;
        // One record without a start date fails the whole batch with an exception, and the
        // unchanged count shows that the valid record in the same batch was not stored either.
        KDBizException failed = assertThrows(KDBizException.class, () ->
                run("save", option(), record("hsbs_hisbasedata", "bsed", DAY), record("hsbs_hisbasedata", "name", "no date")));
        assertEquals("生效日期不能为空。", failed.getMessage());
        assertEquals(stored, all("hsbs_hisbasedata").length);
    }

    @Test
    void saveWithStatusCSubmitsAndAuditsTheSavedRecords() {
        DynamicObject a = record("hsbs_timebasedata", "status", "A");
        DynamicObject b = record("hsbs_timebasedata", "status", "A");

        // The status variable C on a save makes both records end in status C.
        assertTrue(run("save", option("status", "C"), a, b).isSuccess());

        assertEquals("C", status(a));
        assertEquals("C", status(b));
    }

    @Test
    void saveGoesOnToAuditOnlyWhereTheFilterAndFlagsAllow() {
        DynamicObject x = record("hsbs_timebasedata", "status", "A", "name", "x");
        DynamicObject y = record("hsbs_timebasedata", "status", "A", "name", "y");
        // The EXTRA_FILTER_MAP JSON limits the follow-on submit and audit to records whose name is
        // x, so y keeps status A.
        run("save", option("status", "C", "EXTRA_FILTER_MAP", "{\"name\":\"x\"}"), x, y);
        assertEquals("C", status(x));
        assertEquals("A", status(y));

        DynamicObject cancelled = record("hsbs_timebasedata", "status", "A");
        run("save", option("status", "C", "statusCancel", "true"), cancelled);
        DynamicObject notC = record("hsbs_timebasedata", "status", "A");
        run("save", option("status", "B"), notC);
        DynamicObject firstB = record("hsbs_timebasedata", "status", "B");
        DynamicObject secondA = record("hsbs_timebasedata", "status", "A");
        // The batch starts with a record already in B, and even secondA, still in A, is left
        // unchanged.
        run("save", option("status", "C"), firstB, secondA);
        assertEquals("A", status(cancelled));
        assertEquals("A", status(notC));
        assertEquals("B", status(firstB));
        assertEquals("A", status(secondA));
    }

    @Test
    void saveFailsAndRollsBackWhenTheSubmitIsRefused() {
        DynamicObject refused = record("hsbs_timebasedata", "status", "A", "remark", "refuse");

        // The remark refuse makes RefuseValidator reject the submit, and its message comes back as
        // the exception's message.
        KDBizException e = assertThrows(KDBizException.class, () -> run("save", option("status", "C"), refused));

        assertEquals(RefuseValidator.MESSAGE, e.getMessage());
        // An empty table shows that the record saved before the refused submit was removed as
        // well.
        assertEquals(0, all("hsbs_timebasedata").length);
    }
}
