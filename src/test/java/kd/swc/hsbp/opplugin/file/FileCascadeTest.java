/*
 * Checks the cascades that file operations drive into the detail entities named by the display
 * set. Auditing files brings their details to status C. A refused cascaded submit rolls the whole
 * audit back. Deleting status-A files removes status-A details, except where the same employee
 * still has another status-A file. It also checks that save and delete on hsas_empdetail run
 * without the HR config validator. Each test builds its own display-set rows, files and details,
 * runs one operation through the host, and reads statuses back from the store.
 */
package kd.swc.hsbp.opplugin.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.swc.hsbp.opplugin.TestHost;

/** Audit cascade, delete cascade, and the skipped HR config validator. */
class FileCascadeTest extends TestHost {

    @Test
    void auditOfFilesSubmitsAndAuditsTheirDetails() {
        displaySet("hsas_filedetail", "salaryfile", "1", 1);
        // All three files are status B; other is left out of the audit.
        DynamicObject f1 = file("B", 1), f2 = file("B", 2), other = file("B", 3);
        DynamicObject a1 = saved("hsas_filedetail", "status", "A", "salaryfile", f1);
        DynamicObject b2 = saved("hsas_filedetail", "status", "B", "salaryfile", f2);
        DynamicObject otherA = saved("hsas_filedetail", "status", "A", "salaryfile", other);

        // Only f1 and f2 are audited.
        assertTrue(run("audit", OperateOption.create(), f1, f2).isSuccess());

        assertEquals("C", status(f1));
        assertEquals("C", status(a1));
        // Both the status A detail and the status B detail end at C.
        assertEquals("C", status(b2));
        assertEquals("A", status(otherA));
        // Neither the unaudited file nor its detail changes.
        assertEquals("B", status(other));
    }

    @Test
    void auditJoinsByEmployeeFallsBackToTheFileReferenceAndSkipsEntitiesWithoutStatus() {
        // In index order: a join by employee (type "2"), an empty mainpropkey (type "1") that
        // falls back to the file reference, and an entity that has no status field.
        displaySet("hsas_empdetail", "employee", "2", 1);
        displaySet("hsas_filedetail", "", "1", 2);
        displaySet("hsas_nostatusdetail", "salaryfile", "1", 3);
        DynamicObject f1 = file("B", 7);
        DynamicObject byEmployee = saved("hsas_empdetail", "status", "A", "employee", ref("hrpi_employee", 7));
        // Employee 8 is not f1's employee (7), so this detail must stay at A.
        DynamicObject otherEmployee = saved("hsas_empdetail", "status", "A", "employee", ref("hrpi_employee", 8));
        DynamicObject byFallback = saved("hsas_filedetail", "status", "B", "salaryfile", f1);
        // Has no status field; the audit must still succeed with this detail present.
        saved("hsas_nostatusdetail", "salaryfile", f1);

        assertTrue(run("audit", OperateOption.create(), f1).isSuccess());

        assertEquals("C", status(byEmployee));
        assertEquals("A", status(otherEmployee));
        assertEquals("C", status(byFallback));
    }

    @Test
    void auditFailsWhenACascadedSubmitIsRefusedAndRollsBack() {
        displaySet("hsas_filedetail", "salaryfile", "1", 1);
        DynamicObject f1 = file("B", 1);
        DynamicObject refused = saved("hsas_filedetail", "status", "A", "salaryfile", f1, "remark", "refuse");

        // Thrown as KDBizException with the generic validation message rather than
        // RefuseValidator's text.
        KDBizException e = assertThrows(KDBizException.class, () -> run("audit", OperateOption.create(), f1));

        assertEquals("数据校验发现错误。", e.getMessage());
        // The file and its detail both keep their earlier statuses, so the audit was rolled back
        // as a whole.
        assertEquals("B", status(f1));
        assertEquals("A", status(refused));
    }

    @Test
    void deleteOfStatusAFilesDeletesTheirStatusADetails() {
        displaySet("hsas_filedetail", "salaryfile", "1", 1);
        displaySet("hsas_empdetail", "employee", "2", 2);
        // f1 and f1Other are both status A files for employee 1, f2 is a status A file for
        // employee 2, and f3 has status B.
        DynamicObject f1 = file("A", 1), f1Other = file("A", 1), f2 = file("A", 2), f3 = file("B", 3);
        DynamicObject a1 = saved("hsas_filedetail", "status", "A", "salaryfile", f1);
        DynamicObject b1 = saved("hsas_filedetail", "status", "B", "salaryfile", f1);
        // f3 is status B, so its detail is not a delete target even though f3 is in the delete
        // set.
        DynamicObject a3 = saved("hsas_filedetail", "status", "A", "salaryfile", f3);
        DynamicObject emp1 = saved("hsas_empdetail", "status", "A", "employee", ref("hrpi_employee", 1));
        DynamicObject emp2 = saved("hsas_empdetail", "status", "A", "employee", ref("hrpi_employee", 2));
        // Employee 2 lost its only status-A file, yet this status B detail survives.
        DynamicObject emp2B = saved("hsas_empdetail", "status", "B", "employee", ref("hrpi_employee", 2));
        // Employee 3's only file is status B, so this detail stays.
        DynamicObject emp3 = saved("hsas_empdetail", "status", "A", "employee", ref("hrpi_employee", 3));

        assertTrue(run("delete", OperateOption.create(), f1, f2, f3).isSuccess());

        assertEquals("deleted", status(a1));
        assertEquals("B", status(b1));
        assertEquals("A", status(a3));
        // employee 1 still has another status-A file
        assertEquals("A", status(emp1));
        assertEquals("deleted", status(emp2));
        assertEquals("B", status(emp2B));
        assertEquals("A", status(emp3));
        assertEquals("A", status(f1Other));
    }

    @Test
    void singleSaveAndDeleteSkipTheHrConfigValidatorOnly() throws Exception {
        // Neither record is saved beforehand; the save stores kept and rejects refused.
        DynamicObject kept = record("hsas_empdetail", "status", "A");
        DynamicObject refused = record("hsas_empdetail", "status", "A", "remark", "refuse");
        OperationResult[] results = new OperationResult[2];

        String log = logOf(() -> {
            results[0] = run("save", OperateOption.create(), kept, refused);
            results[1] = run("delete", OperateOption.create(), kept);
        });

        // For a plain save the refusal comes back in the result, not as an exception.
        assertEquals(RefuseValidator.MESSAGE, results[0].getAllErrorOrValidateInfo().get(0).getMessage());
        assertNull(stored(refused));
        assertTrue(results[1].isSuccess());
        assertNull(stored(kept));
        // The log names no HRDataBaseConfigValidator, and both the save and the delete list only
        // RefuseValidator.
        assertFalse(log.contains("HRDataBaseConfigValidator"), log);
        assertTrue(log.contains("operation save of hsas_empdetail: validators [RefuseValidator]"), log);
        assertTrue(log.contains("operation delete of hsas_empdetail: validators [RefuseValidator]"), log);
    }
}
