/*
 * Runs operations on epa_activity and epa_perfresult through OperationServiceHelper against the
 * in-memory DataStore and checks what the save, start, end, delete and confirm/appeal keys write.
 * Each test seeds rows with stored(), builds unsaved ones with row(), runs an operation key with
 * run() and reads results back with load(), so assertions see the stored state rather than the
 * objects passed in. The store is cleared before every test, so seeded rows never carry over.
 */
package kd.opmc.epa.opplugin.web.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class ActivityOpTest {
    @Before
    public void clearStore() {
        DataStore.get().clear();
    }

    /**
     * Arguments come as name/value pairs, names first; the row is not saved.
     */
    private static DynamicObject row(String entity, Object... fields) {
        DynamicObject row = DynamicObject.of(entity);
        for (int i = 0; i < fields.length; i += 2) {
            row.set((String) fields[i], fields[i + 1]);
        }
        return row;
    }

    private static DynamicObject stored(String entity, Object... fields) {
        DynamicObject row = row(entity, fields);
        DataStore.get().save(row);
        return row;
    }

    /**
     * Reloads by entity name and primary key; it yields null once the row is deleted, which the
     * delete test relies on.
     */
    private static DynamicObject load(DynamicObject row) {
        return DataStore.get().load(row.getDataEntityType().getName(), row.getPkValue());
    }

    /**
     * Runs one operation key over all given rows in a single call with default options.
     */
    private static OperationResult run(String entity, String opKey, DynamicObject... rows) {
        return OperationServiceHelper.executeOperate(opKey, entity, rows, OperateOption.create());
    }

    @Test
    public void saveFillsGroupsFlowAndOrgAndRefusesASecondActivityOfTheSchemeYear() {
        // The scheme supplies org 11 and adminorg 12, and the execute scheme supplies the scope,
        // flow and assess form 51 that save copies onto the activity.
        DynamicObject scheme = stored("epa_scheme", "org", 11L, "adminorg", 12L);
        DynamicObject scope = stored("epa_objectscope", "number", "S01");
        DynamicObject group1 = stored("epa_assessgroup", "objectscope", scope, "enable", "1");
        DynamicObject group2 = stored("epa_assessgroup", "objectscope", scope, "enable", "1");
        // A third group of the same scope is disabled ("0") and must not appear in the saved group
        // entries.
        stored("epa_assessgroup", "objectscope", scope, "enable", "0");
        DynamicObject flow = stored("epa_perfworkflow", "number", "WF");
        DynamicObject executeScheme = stored("epa_executescheme", "name", "Plan", "assessscope", scope, "perfworkflow", flow, "assessform", 51L);
        // An activity of this execute scheme already exists; next falls in a later year while
        // again falls in the same year, so only again is refused.
        stored("epa_activity", "executescheme", executeScheme, "year", "2026-01-01");
        DynamicObject next = row("epa_activity", "scheme", scheme, "executescheme", executeScheme, "year", "2027-01-01");
        DynamicObject again = row("epa_activity", "scheme", scheme, "executescheme", executeScheme, "year", "2026-05-01");
        OperationResult result = run("epa_activity", "save", next, again);
        assertFalse(result.isSuccess());
        assertEquals("考核执行计划“Plan”已生成当前“考核周期”的考核活动，请检查后重试。", result.getAllErrorInfo().get(0).getMessage());
        // Two rows remain, the seeded activity and next: the refused row is not saved while the
        // other row of the same call is.
        assertEquals(2, DataStore.get().query("epa_activity", null).length);
        DynamicObject saved = load(next);
        assertEquals("20", saved.getString("activitystatus"));
        // Only the two enabled groups are entered, in the order they were stored.
        assertEquals(group1.getPkValue(), saved.getDynamicObjectCollection("assgroupentry").get(0).getLong("assgroup"));
        assertEquals(group2.getPkValue(), saved.getDynamicObjectCollection("assgroupentry").get(1).getLong("assgroup"));
        assertEquals(2, saved.getDynamicObjectCollection("assgroupentry").size());
        assertEquals(51L, saved.getLong("assessform"));
        // Save links the workflow back to the new activity id and gives the dynamic permission the
        // same workflow.
        assertEquals(saved.getLong("id"), saved.getLong("perfworkflow.activityid"));
        assertEquals(saved.getLong("perfworkflow"), saved.getLong("dynamicpermission.perfworkflow"));
        assertEquals(11L, saved.getLong("org"));
        assertEquals(12L, saved.getLong("adminorg"));
    }

    @Test
    public void saveWithoutSchemeCreatesTheDefaultScopeAndGroup() {
        // With no scheme, save creates a default group (isdefault "1") in a new scope and copies
        // assess form 51 onto the dynamic permission.
        DynamicObject activity = row("epa_activity", "name", "Own", "assessform", 51L);
        assertTrue(run("epa_activity", "save", activity).isSuccess());
        DynamicObject group = load(activity).getDynamicObjectCollection("assgroupentry").get(0).getDynamicObject("assgroup");
        assertEquals("1", group.getString("isdefault"));
        assertEquals("epa_assessgroup-00001", group.getString("number"));
        assertEquals("1010_S", group.getString("objectscope.number"));
        assertEquals(51L, load(activity).getLong("dynamicpermission.assessform"));
    }

    @Test
    public void saveOfACopyTakesTheSourcePermissionAndStoresTheRule() {
        DynamicObject scheme = stored("epa_scheme", "org", 11L);
        DynamicObject flow = stored("epa_perfworkflow", "number", "WF");
        DynamicObject permission = row("epa_dynamicpermission", "perfworkflow", flow, "assessform", 52L);
        permission.getDynamicObjectCollection("entryentity").addNew().set("area", "sum");
        DataStore.get().save(permission);
        DynamicObject source = stored("epa_activity", "dynamicpermission", permission);
        DynamicObject copy = row("epa_activity", "scheme", scheme);
        // The activity variable names the source activity by primary key, whose permission entries
        // and assess form 52 are carried over; mpRuleSetVO is JSON whose name ends up on the saved
        // mprule.
        OperateOption option = OperateOption.create();
        option.setVariableValue("activity", String.valueOf(source.getPkValue()));
        option.setVariableValue("mpRuleSetVO", "{\"name\":\"Rule\"}");
        assertTrue(OperationServiceHelper.executeOperate("save", "epa_activity", new DynamicObject[] {copy}, option).isSuccess());
        DynamicObject saved = load(copy);
        assertEquals("sum", saved.getDynamicObject("dynamicpermission").getDynamicObjectCollection("entryentity").get(0).getString("area"));
        assertEquals(52L, saved.getLong("assessform"));
        assertEquals(saved.getLong("id"), saved.getLong("perfworkflow.activityid"));
        assertEquals("Rule", saved.getString("mprule.name"));
    }

    @Test
    public void startThenEndAndRefuseEndingOneNeverStarted() {
        DynamicObject first = stored("epa_activity", "activitystatus", "20");
        DynamicObject second = stored("epa_activity", "activitystatus", "20");
        DynamicObject idle = stored("epa_activity", "activitystatus", "20");
        // Start moves both rows from "20" to "30" and stamps startupdate.
        assertTrue(run("epa_activity", "startactivity", first, second).isSuccess());
        assertEquals("30", load(second).getString("activitystatus"));
        assertNotNull(load(second).getDate("startupdate"));
        // End takes reloaded rows: first, now at "30", ends at "40", while idle, never started, is
        // refused under its own primary key and keeps "20".
        OperationResult result = run("epa_activity", "endactivity", load(first), load(idle));
        assertFalse(result.isSuccess());
        assertEquals(idle.getPkValue(), result.getAllErrorInfo().get(0).getPkValue());
        assertEquals("40", load(first).getString("activitystatus"));
        assertEquals("20", load(idle).getString("activitystatus"));
    }

    @Test
    public void deleteRemovesTheActivitiesAndTheRowsReferringToThem() {
        DynamicObject gone = stored("epa_activity", "name", "A");
        DynamicObject kept = stored("epa_activity", "name", "B");
        DynamicObject evalObj = stored("epa_actevalobj", "activity", gone);
        // The result row refers to the activity by primary key instead of by row, and delete
        // removes it as well.
        DynamicObject result = stored("epa_perfresult", "activity", gone.getPkValue());
        // A row of the kept activity shows delete touches only rows of the deleted activity.
        DynamicObject otherObj = stored("epa_actevalobj", "activity", kept);
        assertTrue(run("epa_activity", "deleteactivity", gone).isSuccess());
        assertNull(load(gone));
        assertNull(load(evalObj));
        assertNull(load(result));
        assertNotNull(load(kept));
        assertNotNull(load(otherObj));
    }

    @Test
    public void eachConfirmAndAppealKeyWritesItsCode() {
        // Each case is operation key, field written, expected code; the key doubles as the
        // assertion message so a failure names its case.
        String[][] cases = {{"appealReject", "appealstatus", "G"}, {"appealPass", "appealstatus", "C"},
            {"appealAgree", "appealstatus", "D"}, {"confirmAgree", "confirmstatus", "D"},
            {"confirmPass", "confirmstatus", "C"}, {"confirmReject", "confirmstatus", "G"}};
        for (String[] c : cases) {
            // The store is cleared per case so each key acts on two fresh results.
            DataStore.get().clear();
            DynamicObject first = stored("epa_perfresult", "number", "R1");
            DynamicObject second = stored("epa_perfresult", "number", "R2");
            assertTrue(run("epa_perfresult", c[0], load(first), load(second)).isSuccess());
            assertEquals(c[0], c[2], load(first).getString(c[1]));
            assertEquals(c[0], c[2], load(second).getString(c[1]));
        }
    }
}
