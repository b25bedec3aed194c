/*
 * After a file operation's transaction ends, the code finds the entities configured as related to
 * the file entity and moves their records forward for the files just processed. Records in status
 * A are submitted and then audited. Records in status B are only audited. Each record is matched
 * either by file id or by employee id, depending on the configured join field. For each
 * configuration the A pass runs before the B pass, and the first submit or audit that fails
 * throws, so later configurations are not processed.
 */
package kd.swc.hsbp.opplugin.file;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.util.CollectionUtils;
import kd.swc.hsbp.business.file.FileDetailViewHelper;
import kd.swc.hsbp.business.servicehelper.SWCBaseDataHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCEntityServiceHelper;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 档案审核时，联动提交并审核关联实体的数据
 */
public final class FileBlockBaseDataCommAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        super.endOperationTransaction(args);

        DynamicObject[] objs = args.getDataEntities();
        if (objs == null) {
            return;
        }

        // Every entity in the batch is taken to share the type of the first one, and that type
        // name selects the related-entity configuration.
        String fileEntityName = objs[0].getDataEntityType().getName();
        // 根据主实体动态获取配置表信息
        List<Map<String, Object>> relateEntitys = FileDetailViewHelper.findFileDetailRelateEntity(fileEntityName);
        if (CollectionUtils.isEmpty(relateEntitys)) {
            return;
        }
        // The two lists are built in the same order, one entry per entity; employee ids are read
        // through the employee reference.
        List<Long> fileIds = Arrays.stream(objs).map(obj -> obj.getLong("id")).collect(Collectors.toList());
        List<Long> employeeIds = Arrays.stream(objs).map(obj -> obj.getLong("employee.id")).collect(Collectors.toList());
        for (Map<String, Object> conf : relateEntitys) {
            auditFileRelateData(fileIds, employeeIds, conf, "A", fileEntityName);
            auditFileRelateData(fileIds, employeeIds, conf, "B", fileEntityName);
        }

    }

    /**
     * Queries the entity named by the configuration's entityNumber for records in the given status
     * whose join field matches the file or employee ids, then runs submit (status A only) and
     * audit on them with permission checks turned off.
     */
    private void auditFileRelateData(List<Long> fileIds, List<Long> employeeIds, Map<String, Object> conf, String status, String fileEntityName) {
        String pageNumber = String.valueOf(conf.get("entityNumber"));
        // The trailing ".id" is dropped from the join field: "employee.id" becomes "employee",
        // which selects query type 2, and any join field without "employee" selects type 1 and is
        // matched against file ids.
        String mainPropKey = String.valueOf(conf.get("rightJoinField")).replace(".id", "");
        // The query type comes from the configured join field, before any fallback lookup below
        // can replace the key.
        String dataQueryType = mainPropKey.contains("employee") ? "2" : "1";
        if (SWCStringUtils.isEmpty(mainPropKey)) {
            mainPropKey = SWCBaseDataHelper.getEntityPropKey(pageNumber, fileEntityName);
        }
        if (SWCStringUtils.isEmpty(mainPropKey)) {
            return;
        }

        SWCDataServiceHelper tmpSerHelper = new SWCDataServiceHelper(pageNumber);
        // An empty object of the related entity is used only to read its metadata; entities with
        // no "status" property are skipped, because the filter below needs that field.
        Optional<IDataEntityProperty> statusProp = tmpSerHelper.generateEmptyDynamicObject().getDataEntityType().getProperties().stream()
                .filter(prop -> "status".equals(prop.getName())).findAny();
        if (!statusProp.isPresent()) {
            return;
        }

        QFilter tmpFilter = new QFilter("status", "=", status);
        if ("1".equals(dataQueryType)) {
            tmpFilter.and(mainPropKey, "in", fileIds);
        } else if ("2".equals(dataQueryType)) {
            tmpFilter.and(mainPropKey, "in", employeeIds);
        }

        DynamicObject[] dataArr = tmpSerHelper.query(SWCEntityServiceHelper.getSelectProperties(tmpSerHelper.getEntityName()),
                new QFilter[]{tmpFilter});

        // If nothing matches, no operation is invoked for this entity and status.
        if (SWCArrayUtils.isEmpty(dataArr)) {
            return;
        }

        OperationServiceImpl opImpl = new OperationServiceImpl();
        OperateOption operate = OperateOption.create();
        // These option variables turn off the right and data permission checks for the cascaded
        // operations, so they run no matter what the current user is allowed to do.
        operate.setVariableValue("ishasright", String.valueOf(true));
        operate.setVariableValue("skipCheckDataPermission", Boolean.toString(true));
        operate.setVariableValue("skipCheckSpecialDataPermission", Boolean.toString(true));
        // Status A records must be submitted before they can be audited, while status B records go
        // straight to audit.
        if ("A".equals(status)) {
            OperationResult opResultSubmit = opImpl.localInvokeOperation("submit", dataArr, operate);
            if (!opResultSubmit.isSuccess()) {
                // The thrown exception carries the operation's own message and stops the remaining
                // passes and configurations.
                throw new KDBizException(opResultSubmit.getMessage());
            }
        }
        OperationResult opResultAudit = opImpl.localInvokeOperation("audit", dataArr, operate);
        if (!opResultAudit.isSuccess()) {
            throw new KDBizException(opResultAudit.getMessage());
        }
    }
}
