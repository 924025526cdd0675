/*
 * Checks the save, enable, disable and delete operations on epa_scheme, and the save operations of
 * epa_executescheme and epa_assessgroup, through OperationServiceHelper against the in-memory
 * DataStore. Rows built with the row helper are saved at once, so the operations find them already
 * stored; the first test instead passes unsaved schemes to save. One test also calls the delete
 * validator of SchemeBaseInfoDeleteOp directly, to show that validating alone removes nothing
 * before the full delete runs.
 */
package kd.opmc.epa.opplugin.web.scheme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class SchemeOpTest {
    @Before
    public void clearStore() {
        DataStore.get().clear();
    }

    /**
     * Fields come as name/value pairs, and the row is saved immediately, unlike a row made with
     * DynamicObject.of alone.
     */
    private static DynamicObject row(String entity, Object... fields) {
        DynamicObject row = DynamicObject.of(entity);
        for (int i = 0; i < fields.length; i += 2) {
            row.set((String) fields[i], fields[i + 1]);
        }
        DataStore.get().save(row);
        return row;
    }

    private static OperationResult run(String opKey, String entity, DynamicObject... rows) {
        // Each call gets a fresh option, so no variables carry over between operations.
        return OperationServiceHelper.executeOperate(opKey, entity, rows, OperateOption.create());
    }

    @Test
    public void saveCopiesTheOrgEndsTheYearAndGivesANewSchemeItsDefaultScope() throws Exception {
        DynamicObject org = row("bos_org", "name", "HQ");
        DynamicObject scheme = DynamicObject.of("epa_scheme");
        scheme.set("createorg", org);
        // A mid-year end date, which save is expected to move to the last day of the same year.
        scheme.set("endyear", new SimpleDateFormat("yyyy-MM-dd").parse("2026-05-10"));
        assertTrue(run("save", "epa_scheme", scheme).isSuccess());
        DynamicObject stored = DataStore.get().load("epa_scheme", scheme.getPkValue());
        // Save copies createorg into both useorg and org.
        assertEquals(org.getPkValue(), stored.getLong("useorg.id"));
        assertEquals(org.getPkValue(), stored.getLong("org.id"));
        assertEquals("2026-12-31", new SimpleDateFormat("yyyy-MM-dd").format(stored.getDate("endyear")));
        // The new scheme gets exactly one object scope and one default assess group pointing at
        // that scope, with isdefault 1.
        DynamicObject[] scopes = DataStore.get().query("epa_objectscope", new QFilter[]{new QFilter("scheme", "=", scheme.getPkValue())});
        assertEquals(1, scopes.length);
        DynamicObject[] groups = DataStore.get().query("epa_assessgroup", null);
        assertEquals(1, groups.length);
        assertEquals(scopes[0].getPkValue(), groups[0].getLong("objectscope.id"));
        assertEquals("1", groups[0].getString("isdefault"));
        // Saving the same scheme again adds no second scope, so only a new scheme receives the
        // default.
        assertTrue(run("save", "epa_scheme", scheme).isSuccess());
        assertEquals(1, DataStore.get().query("epa_objectscope", null).length);
        // Two fresh schemes in one call each get their own scope, making three in total, and their
        // default groups get different numbers.
        assertTrue(run("save", "epa_scheme", DynamicObject.of("epa_scheme"), DynamicObject.of("epa_scheme")).isSuccess());
        assertEquals(3, DataStore.get().query("epa_objectscope", null).length);
        groups = DataStore.get().query("epa_assessgroup", null);
        assertNotEquals(groups[0].getString("number"), groups[1].getString("number"));
    }

    @Test
    public void enableAndDisableSetTheStatus() {
        DynamicObject first = row("epa_scheme", "schstatus", "20");
        DynamicObject second = row("epa_scheme", "schstatus", "20");
        // enable sets schstatus 10 on every row passed; disable then sets 20 only on the row it is
        // given.
        assertTrue(run("enable", "epa_scheme", first, second).isSuccess());
        assertEquals("10", DataStore.get().load("epa_scheme", second.getPkValue()).getString("schstatus"));
        assertTrue(run("disable", "epa_scheme", first).isSuccess());
        assertEquals("20", DataStore.get().load("epa_scheme", first.getPkValue()).getString("schstatus"));
        assertEquals("10", DataStore.get().load("epa_scheme", second.getPkValue()).getString("schstatus"));
    }

    @Test
    public void deleteKeepsASchemeAnExecuteSchemeUsesAndRemovesTheOthersWithTheirRows() {
        DynamicObject used = row("epa_scheme", "name", "used");
        DynamicObject free = row("epa_scheme", "name", "free");
        // An execute scheme refers to used, which is expected to block its delete.
        row("epa_executescheme", "scheme", used);
        DynamicObject scope = row("epa_objectscope", "scheme", free);
        DynamicObject group = row("epa_assessgroup", "objectscope", scope);
        DynamicObject object = row("epa_assessobject", "scheme", free);
        DynamicObject usedScope = row("epa_objectscope", "scheme", used);
        // Runs the first validator of SchemeBaseInfoDeleteOp by hand over free only. The free
        // scope is still stored afterward, which shows the validator deletes nothing.
        AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
        new SchemeBaseInfoDeleteOp().onAddValidators(validators);
        validators.getValidators().get(0).setContext("epa_scheme", OperateOption.create(), new ValidateContext(),
                new ExtendedDataEntity[]{new ExtendedDataEntity(free)}, new HashSet<>());
        validators.getValidators().get(0).validate();
        assertNotNull(DataStore.get().load("epa_objectscope", scope.getPkValue()));
        // Deleting both rows gives one error, keyed to used, while free is still deleted, so a
        // refused row does not block the others.
        OperationResult result = run("delete", "epa_scheme", used, free);
        assertFalse(result.isSuccess());
        assertEquals(1, result.getAllErrorInfo().size());
        assertEquals(used.getPkValue(), result.getAllErrorInfo().get(0).getPkValue());
        assertEquals("已创建考核周期执行计划，不支持删除。", result.getAllErrorInfo().get(0).getMessage());
        assertNotNull(DataStore.get().load("epa_scheme", used.getPkValue()));
        // The refused scheme keeps its scope, while free loses its scope, the group under that
        // scope and its assess object.
        assertNotNull(DataStore.get().load("epa_objectscope", usedScope.getPkValue()));
        for (DynamicObject gone : new DynamicObject[]{free, scope, group, object}) {
            assertNull(DataStore.get().load(gone.getDataEntityType().getName(), gone.getPkValue()));
        }
    }

    @Test
    public void executeSchemeSaveDeletesTheBoundPermissionsThatNoLongerMatch() {
        DynamicObject form = row("epa_assessform");
        DynamicObject flow = row("epa_perfworkflow");
        DynamicObject otherFlow = row("epa_perfworkflow");
        DynamicObject exec = row("epa_executescheme", "assessform", form, "perfworkflow", flow);
        // Four permissions bound to the execute scheme: one with the same form and flow, one with
        // another flow, one with no flow, and one with bindtype 2.
        DynamicObject matching = row("epa_dynamicpermission", "excutescheme", exec, "bindtype", "1", "assessform", form, "perfworkflow", flow);
        DynamicObject otherWorkflow = row("epa_dynamicpermission", "excutescheme", exec, "bindtype", "1", "assessform", form, "perfworkflow", otherFlow);
        DynamicObject noWorkflow = row("epa_dynamicpermission", "excutescheme", exec, "bindtype", "1", "assessform", form);
        DynamicObject unbound = row("epa_dynamicpermission", "excutescheme", exec, "bindtype", "2");
        // Save keeps the bindtype 1 permission that matches both form and flow, and the bindtype 2
        // one; it deletes the other two.
        assertTrue(run("save", "epa_executescheme", exec).isSuccess());
        assertNotNull(DataStore.get().load("epa_dynamicpermission", matching.getPkValue()));
        assertNotNull(DataStore.get().load("epa_dynamicpermission", unbound.getPkValue()));
        assertNull(DataStore.get().load("epa_dynamicpermission", otherWorkflow.getPkValue()));
        assertNull(DataStore.get().load("epa_dynamicpermission", noWorkflow.getPkValue()));
    }

    @Test
    public void groupSaveStoresTheGroups() {
        DynamicObject first = DynamicObject.of("epa_assessgroup");
        first.set("name", "G1");
        DynamicObject second = DynamicObject.of("epa_assessgroup");
        second.set("name", "G2");
        // Both new groups are expected in the store with their names.
        assertTrue(run("save", "epa_assessgroup", first, second).isSuccess());
        assertEquals("G2", DataStore.get().load("epa_assessgroup", second.getPkValue()).getString("name"));
        assertEquals(2, DataStore.get().query("epa_assessgroup", null).length);
    }
}
