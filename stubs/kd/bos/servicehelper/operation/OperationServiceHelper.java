/*
 * Stand-in of the host platform's operation engine, not this project's code. The plug-ins and
 * business-rule validators of an operation are read from operations.properties
 * (<entity>.<opKey>=<class>[,<class>]); each run makes fresh instances and runs their hooks and
 * validators in the host's order, then the standard save or delete of the key. An entity declared on
 * another entity's entry (<entity>.entryof=<parent entity>.<entry>) is saved into that entry.
 */
package kd.bos.servicehelper.operation;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.entity.validate.ValidateResult;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

public final class OperationServiceHelper {
    private static final Properties REGISTRATIONS = new Properties();

    static {
        try (InputStream in = OperationServiceHelper.class.getClassLoader().getResourceAsStream("operations.properties")) {
            if (in != null) {
                REGISTRATIONS.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String opKey, String entity, DynamicObject[] rows, OperateOption option) {
        OperationResult result = new OperationResult();
        List<HRDataBaseOp> plugins = new ArrayList<>();
        List<AbstractValidator> ruleValidators = new ArrayList<>();
        for (String className : REGISTRATIONS.getProperty(entity + "." + opKey, "").split(",")) {
            if (!className.trim().isEmpty()) {
                Object instance = newInstance(className.trim());
                if (instance instanceof HRDataBaseOp) {
                    ((HRDataBaseOp) instance).setContext(option, result);
                    plugins.add((HRDataBaseOp) instance);
                } else {
                    ruleValidators.add((AbstractValidator) instance);
                }
            }
        }
        try {
            PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
            plugins.forEach(p -> p.onPreparePropertys(prepare));
            AddValidatorsEventArgs addValidators = new AddValidatorsEventArgs();
            plugins.forEach(p -> p.onAddValidators(addValidators));
            addValidators.getValidators().addAll(ruleValidators);
            DynamicObject[] valid = validate(entity, rows, option, addValidators.getValidators(), result);
            if (rows.length > 0 && valid.length == 0) {
                return result;
            }
            BeforeOperationArgs before = new BeforeOperationArgs(opKey, valid);
            for (HRDataBaseOp plugin : plugins) {
                plugin.beforeExecuteOperationTransaction(before);
                if (before.isCancel()) {
                    fail(result, before.getCancelMessage());
                    return result;
                }
            }
            TXHandle tx = TX.requiresNew();
            try {
                BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(opKey, valid);
                plugins.forEach(p -> p.beginOperationTransaction(begin));
                standardAction(REGISTRATIONS.getProperty(entity + "." + opKey + ".type", opKey), entity, valid);
                EndOperationTransactionArgs end = new EndOperationTransactionArgs(opKey, valid);
                plugins.forEach(p -> p.endOperationTransaction(end));
            } catch (RuntimeException e) {
                tx.markRollback();
                fail(result, e.getMessage() == null ? e.toString() : e.getMessage());
                return result;
            } finally {
                tx.close();
            }
            if (tx.isRollback()) {
                fail(result, "rolled back");
                return result;
            }
            AfterOperationArgs after = new AfterOperationArgs(opKey, valid);
            plugins.forEach(p -> p.afterExecuteOperationTransaction(after));
        } catch (RuntimeException e) {
            fail(result, e.getMessage() == null ? e.toString() : e.getMessage());
        }
        return result;
    }

    private static DynamicObject[] validate(String entity, DynamicObject[] rows, OperateOption option, List<AbstractValidator> validators, OperationResult result) {
        List<ExtendedDataEntity> valid = new ArrayList<>();
        Arrays.stream(rows).forEach(row -> valid.add(new ExtendedDataEntity(row)));
        ValidateContext context = new ValidateContext();
        Set<ExtendedDataEntity> failed = new HashSet<>();
        for (AbstractValidator validator : validators) {
            if (valid.isEmpty()) {
                break;
            }
            validator.setContext(entity, option, context, valid.toArray(new ExtendedDataEntity[0]), failed);
            validator.validate();
            valid.removeAll(failed);
        }
        List<ValidateResult> messages = new ArrayList<>(context.getValidateResults().getValidateErrors());
        messages.addAll(context.getValidateResults().getValidateWarnings());
        for (ValidateResult error : messages) {
            OperateErrorInfo info = new OperateErrorInfo();
            info.setPkValue(error.getDataEntity() == null ? null : error.getDataEntity().getBillPkId());
            info.setMessage(error.getMessage());
            info.setLevel(error.getLevel());
            result.addErrorInfo(info);
        }
        return valid.stream().map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
    }

    private static void standardAction(String opKey, String entity, DynamicObject[] rows) {
        String entryOf = REGISTRATIONS.getProperty(entity + ".entryof");
        for (DynamicObject row : rows) {
            if ("save".equals(opKey) && entryOf != null) {
                saveIntoParent(entryOf.split("\\."), row);
            } else if ("save".equals(opKey)) {
                DataStore.get().save(row);
            } else if ("delete".equals(opKey)) {
                DataStore.get().delete(entity, row.getPkValue());
            }
        }
    }

    /** A row of an entity declared on an entry: written into that entry of the row its field parent names, by id, and the parent saved. */
    private static void saveIntoParent(String[] entryOf, DynamicObject row) {
        DynamicObject parent = DataStore.get().load(entryOf[0], row.getLong("parent"));
        if (parent == null) {
            throw new IllegalStateException(entryOf[0] + " " + row.getLong("parent") + " not found");
        }
        if ((Long) row.getPkValue() == 0L) {
            row.set("id", DataStore.get().nextId());
        }
        DynamicObjectCollection entry = parent.getDynamicObjectCollection(entryOf[1]);
        DynamicObject target = entry.stream().filter(r -> r.getPkValue().equals(row.getPkValue())).findFirst().orElseGet(entry::addNew);
        target.values().putAll(row.values());
        target.values().remove("parent");
        DataStore.get().save(parent);
    }

    private static void fail(OperationResult result, String message) {
        result.setSuccess(false);
        result.setMessage(message);
    }

    private static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }
}
