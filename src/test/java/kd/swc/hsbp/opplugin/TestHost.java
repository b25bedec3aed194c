/*
 * Base for the opplugin tests. Before each test it empties the store, sets the test user and
 * clears the probe list. It offers helpers to build, save and reload records, a runner that goes
 * through the host's operation service, and capture of what the host writes to System.err. Reading
 * status back from the store lets assertions see what an operation saved, not the in-memory
 * object. The nested validator and plug-ins are the classes the metadata binds: RefuseValidator
 * rejects marked records, and each AppId class records what getCheckRightAppId("x") returned into
 * one static list.
 */
package kd.swc.hsbp.opplugin;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.DataStore;
import kd.bos.service.operation.OperationServiceImpl;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;
import kd.swc.hsbp.opplugin.web.SWCCoreBaseBillOp;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * The host's part in the tests: records, the display set, running operations through the host's
 * operation service, and the plug-ins and validators that the test metadata binds.
 */
public abstract class TestHost {

    /**
     * ControlTest's lock helper switches to other users and switches back to this one.
     */
    protected static final long USER_ID = 1L;

    @BeforeEach
    void resetHost() {
        // The store is static, so without clearing it, display-set rows and records from one test
        // would change the joins in the next.
        DataStore.clear();
        RequestContext.get().setCurrUserId(USER_ID);
        AppIdProbe.SEEN.clear();
    }

    /**
     * Takes name/value pairs; an odd count fails at keyValues[i + 1].
     */
    protected static DynamicObject record(String entityName, Object... keyValues) {
        DynamicObject record = new DynamicObject(DynamicObjectType.of(entityName));
        for (int i = 0; i < keyValues.length; i += 2) {
            record.set((String) keyValues[i], keyValues[i + 1]);
        }
        return record;
    }

    protected static DynamicObject saved(String entityName, Object... keyValues) {
        DynamicObject record = record(entityName, keyValues);
        DataStore.save(record);
        return record;
    }

    /**
     * An unsaved record that carries only an id, used as a reference value.
     */
    protected static DynamicObject ref(String entityName, long id) {
        return record(entityName, "id", id);
    }

    /**
     * The person id is the employee id plus 1000; for example, employee 5 gives person 1005, which
     * DetailSaveTest uses to link a detail by person.
     */
    protected static DynamicObject file(String status, long employeeId) {
        return saved("hsas_salaryfile", "status", status, "iscurrentversion", Boolean.TRUE,
                "employee", ref("hrpi_employee", employeeId), "person", ref("hrpi_person", employeeId + 1000));
    }

    /** An enabled display-set row linking a detail entity (page) to hsas_salaryfile. */
    protected static DynamicObject displaySet(String page, String mainPropKey, String dataQueryType, int index) {
        // The page id hsas_salaryfile is what lets findFileDetailRelateEntity("hsas_salaryfile")
        // find this row.
        DynamicObject entityType = record("bos_entityobject", "relatepageinfo", record("bos_formmeta", "id", "hsas_salaryfile"));
        return saved("hsbs_filedetaildisplayset", "enable", "1", "pagenumber", page, "index", index,
                "mainpropkey", mainPropKey, "dataquerytype", dataQueryType, "entitytype", entityType);
    }

    /**
     * Reloads by id, so a record whose row is gone gives null.
     */
    protected static DynamicObject stored(DynamicObject record) {
        DynamicObject[] rows = DataStore.load(record.getDataEntityType().getName(), new Object[]{record.get("id")});
        return rows.length == 0 ? null : rows[0];
    }

    protected static String status(DynamicObject record) {
        DynamicObject row = stored(record);
        // Gives "deleted" for a missing row, so delete cascades can be asserted with the same
        // string comparison as status changes.
        return row == null ? "deleted" : row.getString("status");
    }

    protected static DynamicObject[] all(String entityName) {
        return DataStore.query(entityName, null, null, null);
    }

    protected static OperationResult run(String operationKey, OperateOption option, DynamicObject... records) {
        return new OperationServiceImpl().localInvokeOperation(operationKey, records, option);
    }

    /** What the host logs (slf4j-simple writes to System.err) while the action runs. */
    protected static String logOf(Runnable action) throws UnsupportedEncodingException {
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush and UTF-8 on both ends keep Chinese log text readable when it is decoded
        // below.
        System.setErr(new PrintStream(out, true, "UTF-8"));
        try {
            action.run();
        } finally {
            // Restoring in finally keeps later output on the real stream even if an assertion
            // inside the action throws.
            System.setErr(err);
        }
        return out.toString("UTF-8");
    }

    /** Refuses the records whose remark is "refuse". */
    public static class RefuseValidator extends AbstractValidator {
        public static final String MESSAGE = "refused by the test";

        @Override
        public void validate() {
            for (ExtendedDataEntity entity : getDataEntities()) {
                // Only the exact string "refuse" matches; a null remark never does.
                if ("refuse".equals(entity.getDataEntity().getString("remark"))) {
                    addErrorMessage(entity, MESSAGE);
                }
            }
        }
    }

    /** What the base classes' getCheckRightAppId("x") gave, one entry per plug-in or validator run. */
    public static final class AppIdProbe {
        /**
         * A static, mutable list shared by all tests; resetHost empties it before each one.
         */
        public static final List<String> SEEN = new ArrayList<>();
    }

    public static class AppIdBillOp extends SWCCoreBaseBillOp {
        @Override
        public void beginOperationTransaction(kd.bos.entity.plugin.args.BeginOperationTransactionArgs e) {
            // Records one entry per run of this operation; "x" is the default that ControlTest
            // expects when the option has no app id.
            AppIdProbe.SEEN.add(getCheckRightAppId("x"));
        }
    }

    public static class AppIdDataOp extends SWCDataBaseOp {
        @Override
        public void beginOperationTransaction(kd.bos.entity.plugin.args.BeginOperationTransactionArgs e) {
            AppIdProbe.SEEN.add(getCheckRightAppId("x"));
        }
    }

    public static class AppIdValidator extends SWCDataBaseValidator {
        @Override
        public void validate() {
            // Base validation runs before the app id is recorded, so a failure there stops the
            // entry from being added.
            super.validate();
            AppIdProbe.SEEN.add(getCheckRightAppId("x"));
        }
    }
}
