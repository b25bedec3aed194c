/*
 * Stand-in of the host platform's operation service. It runs an operation of the first record's
 * entity the way the host does, on the plug-ins and validators that the entity's metadata binds to
 * the operation key (see DynamicObjectType), passing the caller's option to them:
 * onPreparePropertys, onAddValidators, the validators (records with an error drop out; none left:
 * stop), beforeExecuteOperationTransaction, beginOperationTransaction (which may replace the
 * records), the operation's own effect, endOperationTransaction, afterExecuteOperationTransaction.
 * Effects: save stores; submit turns status A into B; audit turns B into C; delete removes; any
 * other key does nothing. A plug-in's exception propagates, and the store is put back as it was
 * before the outermost operation.
 */
package kd.bos.service.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.DataStore;

public class OperationServiceImpl {

    private static final Log LOG = LogFactory.getLog(OperationServiceImpl.class);
    private static final ThreadLocal<int[]> DEPTH = ThreadLocal.withInitial(() -> new int[1]);

    public OperationResult localInvokeOperation(String operationKey, DynamicObject[] dataEntities, OperateOption option) {
        OperationResult result = new OperationResult();
        if (dataEntities == null || dataEntities.length == 0) {
            return result;
        }
        int[] depth = DEPTH.get();
        Map<String, Map<Long, DynamicObject>> snapshot = depth[0]++ == 0 ? DataStore.snapshot() : null;
        try {
            run(operationKey, dataEntities, option, result);
            return result;
        } catch (RuntimeException e) {
            if (snapshot != null) {
                DataStore.restore(snapshot);
            }
            throw e;
        } finally {
            depth[0]--;
        }
    }

    private void run(String key, DynamicObject[] records, OperateOption option, OperationResult result) {
        DynamicObjectType type = records[0].getDataEntityType();
        List<AbstractOperationServicePlugIn> plugIns = new ArrayList<>();
        for (String name : type.getBound("plugins." + key)) {
            AbstractOperationServicePlugIn plugIn = newInstance(name);
            plugIn.initialize(option, result);
            plugIns.add(plugIn);
        }
        List<AbstractValidator> validators = new ArrayList<>();
        for (String name : type.getBound("validators." + key)) {
            validators.add(newInstance(name));
        }
        PreparePropertysEventArgs prepareArgs = new PreparePropertysEventArgs(new ArrayList<>());
        plugIns.forEach(p -> p.onPreparePropertys(prepareArgs));
        AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs(validators);
        plugIns.forEach(p -> p.onAddValidators(validatorArgs));

        if ("save".equals(key)) {
            // new records get their ids first, so that a validator's error names its record
            Arrays.stream(records).forEach(DataStore::assignId);
        }
        ExtendedDataEntity[] extended = Arrays.stream(records).map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new);
        for (AbstractValidator validator : validators) {
            validator.initialize(extended, option, result);
            validator.validate();
        }
        checkStatus(key, extended, option, result);
        Set<String> refused = result.getAllErrorOrValidateInfo().stream()
                .map(info -> String.valueOf(((ValidationErrorInfo) info).getPkValue())).collect(Collectors.toSet());
        records = Arrays.stream(records).filter(r -> !refused.contains(r.getString("id"))).toArray(DynamicObject[]::new);
        String ran = validators.stream().map(v -> v.getClass().getSimpleName()).collect(Collectors.joining(",", "[", "]"));
        if (records.length == 0) {
            result.setMessage("数据校验发现错误。");
            LOG.info("operation {} of {}: validators {}, ids [], success false", key, type.getName(), ran);
            return;
        }

        BeforeOperationArgs beforeArgs = new BeforeOperationArgs(records);
        plugIns.forEach(p -> p.beforeExecuteOperationTransaction(beforeArgs));
        BeginOperationTransactionArgs beginArgs = new BeginOperationTransactionArgs(records);
        plugIns.forEach(p -> p.beginOperationTransaction(beginArgs));
        records = beginArgs.getDataEntities();
        for (DynamicObject record : records) {
            effect(key, record);
        }
        EndOperationTransactionArgs endArgs = new EndOperationTransactionArgs(records);
        plugIns.forEach(p -> p.endOperationTransaction(endArgs));
        AfterOperationArgs afterArgs = new AfterOperationArgs();
        plugIns.forEach(p -> p.afterExecuteOperationTransaction(afterArgs));

        for (DynamicObject record : records) {
            result.getSuccessPkIds().add(record.get("id"));
        }
        LOG.info("operation {} of {}: validators {}, ids {}, success {}", key, type.getName(), ran,
                result.getSuccessPkIds(), result.isSuccess());
    }

    /** The operation's own check: submit takes records in status A only, audit records in status B only. */
    private static void checkStatus(String key, ExtendedDataEntity[] records, OperateOption option, OperationResult result) {
        String from = "submit".equals(key) ? "A" : "audit".equals(key) ? "B" : null;
        if (from == null) {
            return;
        }
        AbstractValidator statusCheck = new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity record : getDataEntities()) {
                    if (!from.equals(record.getDataEntity().getString("status"))) {
                        addErrorMessage(record, "数据状态不是 " + from + "，不能执行该操作。");
                    }
                }
            }
        };
        statusCheck.initialize(records, option, result);
        statusCheck.validate();
    }

    private static void effect(String key, DynamicObject record) {
        String entityName = record.getDataEntityType().getName();
        if ("save".equals(key)) {
            DataStore.save(record);
        } else if ("delete".equals(key)) {
            DataStore.delete(entityName, record.get("id"));
        } else if ("submit".equals(key) || "audit".equals(key)) {
            String status = "submit".equals(key) ? "B" : "C";
            record.set("status", status);
            for (DynamicObject stored : DataStore.load(entityName, new Object[]{record.get("id")})) {
                stored.set("status", status);
                DataStore.save(stored);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T newInstance(String className) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }
}
