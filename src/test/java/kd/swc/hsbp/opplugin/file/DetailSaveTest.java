/*
 * Checks what save does to detail records depending on the display set and the linked file. A
 * plain detail takes status C only when its file is both audited and current, and the link can go
 * by employee, person or the file reference. For the versioned entity hsas_filehisdetail, changed
 * history rows go to a confirmchange operation seen in the host log, and a refused record fails
 * the whole save with nothing stored.
 */
package kd.swc.hsbp.opplugin.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.orm.DataStore;
import kd.swc.hsbp.opplugin.TestHost;

/** Status sync on save, and the versioned detail save. */
class DetailSaveTest extends TestHost {

    @Test
    void saveGivesStatusCToRecordsOfAuditedCurrentFiles() {
        displaySet("hsas_filedetail", "salaryfile", "1", 1);
        DynamicObject audited = file("C", 1);
        DynamicObject submitted = file("B", 2);
        // Audited but not current, so a detail linked to it keeps status A; this shows the
        // current-version flag is checked as well as the status.
        DynamicObject oldVersion = saved("hsas_salaryfile", "status", "C", "iscurrentversion", Boolean.FALSE);
        DynamicObject linked = record("hsas_filedetail", "status", "A", "salaryfile", audited);
        DynamicObject toSubmitted = record("hsas_filedetail", "status", "A", "salaryfile", submitted);
        DynamicObject toOldVersion = record("hsas_filedetail", "status", "A", "salaryfile", oldVersion);

        // All three details go through one save, and the message checked is the batch message.
        OperationResult result = run("save", OperateOption.create(), linked, toSubmitted, toOldVersion);

        assertEquals("保存成功。", result.getMessage());
        assertEquals("C", status(linked));
        assertEquals("A", status(toSubmitted));
        assertEquals("A", status(toOldVersion));
    }

    @Test
    void saveLinksByEmployeePersonOrTheFileReference() {
        DynamicObject audited = file("C", 5);
        // One display-set row is changed and saved again for each case, so only one link setting
        // is active at a time.
        DynamicObject row = displaySet("hsas_filedetail", null, null, 1);
        // Each case is mainpropkey, dataquerytype and a detail: employee 5 matches the file's
        // employee, person 1005 is 5 + 1000, and "" falls back to the file reference.
        Object[][] cases = {
                {"employee", "2", record("hsas_filedetail", "status", "A", "employee", ref("hrpi_employee", 5))},
                {"person", "3", record("hsas_filedetail", "status", "A", "person", ref("hrpi_person", 1005))},
                {"", "1", record("hsas_filedetail", "status", "A", "salaryfile", audited)}};
        for (Object[] c : cases) {
            row.set("mainpropkey", c[0]);
            row.set("dataquerytype", c[1]);
            DataStore.save(row);
            run("save", OperateOption.create(), (DynamicObject) c[2]);
            assertEquals("C", status((DynamicObject) c[2]), "dataquerytype " + c[1]);
        }

        // With the only row disabled no display set applies, so the save still succeeds but the
        // status stays A.
        row.set("enable", "0");
        DataStore.save(row);
        DynamicObject noRow = record("hsas_filedetail", "status", "A", "salaryfile", audited);
        assertEquals("保存成功。", run("save", OperateOption.create(), noRow).getMessage());
        assertEquals("A", status(noRow));
    }

    @Test
    void versionedSaveAuditsCurrentRecordsAndConfirmsChangedHistory() throws Exception {
        displaySet("hsas_filehisdetail", "salaryfile", "1", 1);
        DynamicObject audited = file("C", 1);
        DynamicObject submitted = file("B", 2);
        DynamicObject current = record("hsas_filehisdetail", "status", "A", "salaryfile", audited, "iscurrentversion", Boolean.TRUE);
        // A non-current history row with datastatus "-3", linked to the audited file.
        DynamicObject history = record("hsas_filehisdetail", "status", "C", "salaryfile", audited,
                "iscurrentversion", Boolean.FALSE, "datastatus", "-3");
        DynamicObject unlinked = record("hsas_filehisdetail", "status", "A", "salaryfile", submitted, "iscurrentversion", Boolean.TRUE);

        String log = logOf(() -> assertTrue(run("save", OperateOption.create(), current, history, unlinked).isSuccess()));

        assertEquals("C", status(current));
        assertEquals("A", status(unlinked));
        // Only the history row's id reaches confirmchange, with no validators listed; the current
        // and unlinked rows are not in that call.
        assertTrue(log.contains("operation confirmchange of hsas_filehisdetail: validators [], ids [" + history.getLong("id") + "]"), log);

        // The same kind of history row, but linked to the submitted (B) file, triggers no
        // confirmchange at all.
        DynamicObject historyOfSubmitted = record("hsas_filehisdetail", "status", "C", "salaryfile", submitted,
                "iscurrentversion", Boolean.FALSE, "datastatus", "-3");
        log = logOf(() -> run("save", OperateOption.create(), historyOfSubmitted));
        assertFalse(log.contains("confirmchange"), log);
    }

    @Test
    void versionedSaveFailsWhenTheSubmitIsRefusedAndRollsBack() {
        displaySet("hsas_filehisdetail", "salaryfile", "1", 1);
        DynamicObject audited = file("C", 1);
        DynamicObject refused = record("hsas_filehisdetail", "status", "A", "salaryfile", audited,
                "iscurrentversion", Boolean.TRUE, "remark", "refuse");

        // Here the refusal is thrown as a KDException carrying the validator's own message, rather
        // than being returned in the result.
        KDException e = assertThrows(KDException.class, () -> run("save", OperateOption.create(), refused));

        assertEquals(RefuseValidator.MESSAGE, e.getMessage());
        // Nothing of hsas_filehisdetail remains, so the refused save left no rows behind.
        assertEquals(0, all("hsas_filehisdetail").length);
    }
}
