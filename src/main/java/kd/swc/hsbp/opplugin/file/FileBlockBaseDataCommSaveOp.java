/*
 * Before the save transaction, the code reads the enabled display-set row in
 * hsbs_filedetaildisplayset for the saved entity to learn its link property and its query type. It
 * then finds which linked values belong to a current-version file in status C and sets status C on
 * the saved records that point at them. Because this runs before the transaction, the saved rows
 * already carry the new status. After the transaction the result message is replaced with a
 * localized success text.
 */
package kd.swc.hsbp.opplugin.file;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCBaseDataHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCEntityServiceHelper;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 保存时，若关联的档案为已审核的当前版本，则将数据状态置为 C
 */
public final class FileBlockBaseDataCommSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        super.beforeExecuteOperationTransaction(args);

        DynamicObject[] objs = args.getDataEntities();
        if (objs == null) {
            return;
        }

        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsbs_filedetaildisplayset");
        QFilter filter = new QFilter("enable", "=", "1");
        String entityName = objs[0].getDataEntityType().getName();
        filter.and("pagenumber", "=", entityName);
        // When several enabled rows exist for the page, queryOne sorted by "index" returns the
        // first one.
        DynamicObject conf = serviceHelper.queryOne(SWCEntityServiceHelper.getSelectProperties(serviceHelper.getEntityName()),
                new QFilter[]{filter}, "index");
        if (SWCObjectUtils.isEmpty(conf)) {
            return;
        }
        String mainPropId = conf.getString("mainpropkey");
        String fileEntityName = conf.getString("entitytype.relatepageinfo.id");
        String dataQueryType = conf.getString("dataquerytype");
        // The property-key fallback is tried only for query type 1; for types 2 and 3 an empty
        // mainpropkey ends processing below.
        if (SWCStringUtils.isEmpty(mainPropId) && "1".equals(dataQueryType)) {
            mainPropId = SWCBaseDataHelper.getEntityPropKey(entityName, fileEntityName);
        }
        if (SWCStringUtils.isEmpty(mainPropId)) {
            return;
        }
        List<Long> dataIds = new ArrayList<>(10);
        for (DynamicObject obj : objs) {
            // The link is read as mainPropId plus ".id"; for example, a key "employee" reads
            // "employee.id".
            dataIds.add(obj.getLong(mainPropId + ".id"));
        }
        SWCDataServiceHelper fileSerHelper = new SWCDataServiceHelper(fileEntityName);
        QFilter tmpFilter = new QFilter("status", "=", "C");
        tmpFilter.and("iscurrentversion", "=", Boolean.TRUE);
        // Query type 2 compares against the file's employee id, type 3 against its person id, and
        // any other type against the file id itself.
        String mainPropFileRelId = "id";
        if ("2".equals(dataQueryType)) {
            mainPropFileRelId = "employee.id";
        } else if ("3".equals(dataQueryType)) {
            mainPropFileRelId = "person.id";
        }
        tmpFilter.and(mainPropFileRelId, "in", dataIds);

        DynamicObject[] fileArr = fileSerHelper.query(SWCEntityServiceHelper.getSelectProperties(fileSerHelper.getEntityName()),
                new QFilter[]{tmpFilter});
        if (SWCArrayUtils.isEmpty(fileArr)) {
            return;
        }
        Set<Long> auditFileOrPerIds = new HashSet<>(16);
        for (DynamicObject file : fileArr) {
            // The set holds the linked values that have a current, status-C file, read from the
            // same field the filter used.
            auditFileOrPerIds.add(file.getLong(mainPropFileRelId));
        }
        //关联档案已审核时，数据状态同步为 C
        for (DynamicObject obj : objs) {
            // Example: for type 2, if a saved record has employee.id 42 and employee 42 has a
            // current file in status C, then 42 is in the set and the record's status becomes C.
            if (auditFileOrPerIds.contains(obj.getLong(mainPropId + ".id"))) {
                obj.set("status","C");
            }
        }
    }

    /**
     * 设置保存成功提示信息
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        // The message is set whenever this hook runs and takes the place of whatever message the
        // result held before.
        super.getOperationResult().setMessage(ResManager.loadKDString("保存成功。", "SWCNewHisBlockBaseDataCommEdit_0", "swc-hsbp-formplugin", new Object[0]));
    }

}
