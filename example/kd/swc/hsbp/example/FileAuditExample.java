/*
 * The start: plays the host's part for one job. The metadata (src/test/resources/metadata) binds
 * FileBlockBaseDataCommAuditOp to the audit of hsas_salaryfile; a display-set row links the detail
 * entity hsas_filedetail to it by its salaryfile reference. Two files are audited through the
 * host's operation service, and their detail records follow; the third file's do not.
 */
package kd.swc.hsbp.example;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;
import kd.bos.service.operation.OperationServiceImpl;

public final class FileAuditExample {

    public static void main(String[] args) {
        // Sets the current user before any record is saved or the audit runs, the same user id
        // that TestHost sets before each test.
        RequestContext.get().setCurrUserId(1L);

        // findFileDetailRelateEntity matches display-set rows on entitytype.relatepageinfo.id, so
        // this nested form record's id must be the file entity name; mainpropkey salaryfile then
        // gives the join path salaryfile.id.
        DynamicObject page = record("bos_formmeta", "id", "hsas_salaryfile");
        save(record("hsbs_filedetaildisplayset", "enable", "1", "pagenumber", "hsas_filedetail", "index", 1,
                "mainpropkey", "salaryfile", "dataquerytype", "1", "entitytype", record("bos_entityobject", "relatepageinfo", page)));

        DynamicObject[] files = new DynamicObject[3];
        // Three files, all status B and current, for employees 100, 101 and 102.
        for (int i = 0; i < files.length; i++) {
            files[i] = save(record("hsas_salaryfile", "status", "B", "iscurrentversion", Boolean.TRUE,
                    "employee", record("hrpi_employee", "id", 100L + i)));
        }
        String[] statuses = {"A", "B", "A", "A", "B"};
        // Details are spread by i % 3: file 0 gets details 0 and 3 (A, A), file 1 gets details 1
        // and 4 (B, B), and file 2 gets detail 2 (A).
        for (int i = 0; i < statuses.length; i++) {
            save(record("hsas_filedetail", "status", statuses[i], "salaryfile", files[i % files.length]));
        }

        print("before");
        // Only files 0 and 1 are passed, so detail 2, which belongs to file 2, is the one expected
        // to keep status A.
        OperationResult result = new OperationServiceImpl().localInvokeOperation("audit",
                new DynamicObject[]{files[0], files[1]}, OperateOption.create());
        System.out.println("audit of files " + result.getSuccessPkIds() + ": success " + result.isSuccess());
        print("after");
    }

    /**
     * keyValues holds name/value pairs; an odd count fails at keyValues[i + 1], and a non-String
     * name fails the cast.
     */
    private static DynamicObject record(String entityName, Object... keyValues) {
        DynamicObject record = new DynamicObject(DynamicObjectType.of(entityName));
        for (int i = 0; i < keyValues.length; i += 2) {
            record.set((String) keyValues[i], keyValues[i + 1]);
        }
        return record;
    }

    /**
     * Returns the same record so that a save can be nested inside another record's value list.
     */
    private static DynamicObject save(DynamicObject record) {
        DataStore.save(record);
        return record;
    }

    private static void print(String when) {
        System.out.println("detail records " + when + " the audit:");
        // No select list, filter or order, so every stored detail record is listed.
        for (DynamicObject detail : DataStore.query("hsas_filedetail", null, null, null)) {
            System.out.println("  detail " + detail.getLong("id") + "  file " + detail.getLong("salaryfile")
                    + "  status " + detail.getString("status"));
        }
    }
}
