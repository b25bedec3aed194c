/*
 * When files are deleted, the code collects the files that were in status A and their employees.
 * For each related-entity configuration it then deletes that entity's status-A records, joined by
 * file id or by employee id. For employee-joined entities, any employee who still has another
 * status-A file of the same type is first removed from the employee list, so records they still
 * share are kept. onPreparePropertys makes sure status and employee are loaded, because
 * endOperationTransaction reads them.
 */
package kd.swc.hsbp.opplugin.file;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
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
 * 档案删除时，联动删除关联实体中状态为 A 的数据
 */
public final class FileBlockBaseDataCommDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        // Adding these keys makes the loaded entities carry status, empposorgrel and employee,
        // which later steps read as "status" and "employee.id".
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("status");
        fieldKeys.add("empposorgrel");
        fieldKeys.add("employee");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        super.endOperationTransaction(args);

        DynamicObject[] objs = args.getDataEntities();
        if (objs == null) {
            return;
        }
        // 只收集状态为 A 的档案 id 与员工 id
        List<Long> fileIds = new ArrayList<>(10);
        List<Long> employeeIds = new ArrayList<>(10);
        // Only files in status A are gathered; both lists stay in the same order, one pair per
        // such file.
        for (DynamicObject selectedRow : objs) {
            if ("A".equals(selectedRow.getString("status"))) {
                fileIds.add(selectedRow.getLong("id"));
                employeeIds.add(selectedRow.getLong("employee.id"));
            }
        }

        // The configuration is still looked up when no file was in status A, so each entry is then
        // processed with empty id lists.
        String fileEntityName = objs[0].getDataEntityType().getName();
        // 根据主实体动态获取配置表信息
        List<Map<String, Object>> relateEntitys = FileDetailViewHelper.findFileDetailRelateEntity(fileEntityName);
        if (CollectionUtils.isEmpty(relateEntitys)) {
            return;
        }

        // 仅删除关联实体中状态为 A 的数据
        for (Map<String, Object> conf : relateEntitys) {
            // The status is always A here, so the delete branch in the called method always runs.
            deleteFileRelateData(fileIds, employeeIds, conf, "A", fileEntityName);
        }
    }

    /**
     * Deletes the records of the configured entity that are in the given status and joined to the
     * collected file ids or to the employees still eligible; a failed delete throws with the
     * result message.
     */
    private void deleteFileRelateData(List<Long> fileIds, List<Long> employeeIds, Map<String, Object> conf, String status, String fileEntityName) {
        String pageNumber = String.valueOf(conf.get("entityNumber"));
        String mainPropKey = String.valueOf(conf.get("rightJoinField")).replace(".id", "");
        String dataQueryType = mainPropKey.contains("employee") ? "2" : "1";
        if (SWCStringUtils.isEmpty(mainPropKey)) {
            mainPropKey = SWCBaseDataHelper.getEntityPropKey(pageNumber, fileEntityName);
        }
        if (SWCStringUtils.isEmpty(mainPropKey)) {
            return;
        }

        SWCDataServiceHelper tmpSerHelper = new SWCDataServiceHelper(pageNumber);
        QFilter tmpFilter = new QFilter("status", "=", status);
        if ("1".equals(dataQueryType)) {
            tmpFilter.and(mainPropKey, "in", fileIds);
        } else if ("2".equals(dataQueryType)) {
            // 排除仍有其他档案的员工，其关联数据不能删除
            this.checkIsExistsOtherFileCanNotDelte(fileIds, employeeIds, fileEntityName, "employee.id", status);
            // The list is pruned in place before it is added to the filter, and because the same
            // list is passed for every configuration, an employee removed once stays removed for
            // the later ones.
            tmpFilter.and(mainPropKey, "in", employeeIds);
        }

        DynamicObject[] dataArr = tmpSerHelper.query(SWCEntityServiceHelper.getSelectProperties(tmpSerHelper.getEntityName()),
                new QFilter[]{tmpFilter});

        if (SWCArrayUtils.isEmpty(dataArr)) {
            return;
        }

        OperationServiceImpl opImpl = new OperationServiceImpl();
        OperateOption operate = OperateOption.create();
        operate.setVariableValue("ishasright", String.valueOf(true));
        operate.setVariableValue("skipCheckDataPermission", Boolean.toString(true));
        if ("A".equals(status)) {
            OperationResult opResultDelete = opImpl.localInvokeOperation("delete", dataArr, operate);
            if (!opResultDelete.isSuccess()) {
                throw new KDBizException(opResultDelete.getMessage());
            }
        }
    }

    /**
     * 如果存在其他档案 - 无法删除该 任职信息 & 人员信息
     */
    private void checkIsExistsOtherFileCanNotDelte(List<Long> fileIds, List<Long> employeeIds, String fileEntityName, String prop, String status) {
        SWCDataServiceHelper fileSerHelper = new SWCDataServiceHelper(fileEntityName);
        QFilter fileFilter = new QFilter(prop, "in", employeeIds);
        fileFilter.and("id", "not in", fileIds);
        fileFilter.and("status", "=", status);
        // Only the employee reference is selected, because only those ids are needed.
        DynamicObject[] fileArr = fileSerHelper.query(prop, fileFilter.toArray());
        if (fileArr == null || fileArr.length == 0) {
            return;
        }

        List<Long> canNotDelEmpIds = Arrays.stream(fileArr).map(dy -> dy.getLong(prop)).collect(Collectors.toList());
        // removeAll drops every occurrence, so an employee listed twice in the batch is removed
        // completely.
        employeeIds.removeAll(canNotDelEmpIds);
    }

}
