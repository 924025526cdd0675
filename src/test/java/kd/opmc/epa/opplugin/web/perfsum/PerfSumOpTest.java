/*
 * Exercises the result-summary operations on epa_actevalobj and the import of epa_mpcalcitem rows
 * through OperationServiceHelper against the in-memory DataStore. setUp stores an activity whose
 * rule is activityRule, and the obj helper ties every evaluation object to that activity and to a
 * new employee. Tests seed calculation items per object and run one operation over several rows at
 * once. They then reload each object to check its group, rule, source flag and summed score, while
 * the error list shows which rows were refused.
 */
package kd.opmc.epa.opplugin.web.perfsum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;

public class PerfSumOpTest {
    /**
     * Ids of the rule and activity stored in setUp. Every object built by obj belongs to activity,
     * and the last resetsumrule case replaces that activity to drop its rule.
     */
    private long activityRule;
    private long activity;

    @Before
    public void setUp() {
        DataStore.get().clear();
        activityRule = save(row("epa_mprule", "name", "activity rule"));
        activity = save(row("epa_activity", "mprule", activityRule));
    }

    /**
     * Fields come as name/value pairs; an odd count runs off the end of the array on the last
     * value.
     */
    private static DynamicObject row(String entity, Object... fields) {
        DynamicObject row = DynamicObject.of(entity);
        for (int i = 0; i < fields.length; i += 2) {
            row.set((String) fields[i], fields[i + 1]);
        }
        return row;
    }

    /**
     * Reads the key after saving, relying on the store to assign one to a new row.
     */
    private static long save(DynamicObject row) {
        DataStore.get().save(row);
        return (Long) row.getPkValue();
    }

    private DynamicObject obj(String name, long node, String nodeStatus, int nodeIndex) {
        DynamicObject employee = row("hrpi_employee", "name", name, "empnumber", "E-" + name);
        save(employee);
        // Every object gets perffile 71 and perffilev 72, which the import test later expects to
        // see copied onto its item.
        DynamicObject obj = row("epa_actevalobj", "employee", employee, "activity", activity, "assessnode", node, "nodestatus", nodeStatus,
                "nodeindex", nodeIndex, "assessstaus", "20", "perffile", 71L, "perffilev", 72L);
        save(obj);
        return obj;
    }

    private static void item(DynamicObject obj, String score, String weight) {
        // A null weight is stored as null rather than zero; the summing object's single unweighted
        // item of 70 is expected to sum to 70.
        save(row("epa_mpcalcitem", "evaobj", obj.getPkValue(), "score", new BigDecimal(score), "weight", weight == null ? null : new BigDecimal(weight)));
    }

    private static DynamicObject stored(DynamicObject obj) {
        return DataStore.get().load("epa_actevalobj", obj.getPkValue());
    }

    private static List<String> run(String opKey, String entity, OperateOption option, DynamicObject... rows) {
        OperationResult result = OperationServiceHelper.executeOperate(opKey, entity, rows, option);
        // Asserts that the result reports success exactly when there are no errors, so every
        // caller also checks that flag before reading the messages.
        assertEquals(result.getAllErrorInfo().isEmpty(), result.isSuccess());
        return result.getAllErrorInfo().stream().map(OperateErrorInfo::getMessage).collect(Collectors.toList());
    }

    @Test
    public void groupSettingTakesTheGroupRuleAndRecalculates() {
        long groupRule = save(row("epa_mprule", "name", "group rule"));
        long group = save(row("epa_mpgroup", "mprule", groupRule));
        // Only waiting and summing are expected to be accepted. evaluating sits on another node
        // and summed carries a different status, which gives the two errors.
        DynamicObject waiting = obj("a", 7L, AssessNodeStatusEnum.TO_BE_MP.getStatus(), 3);
        DynamicObject summing = obj("b", 7L, "120", 3);
        DynamicObject evaluating = obj("c", 4L, "50", 1);
        DynamicObject summed = obj("d", 7L, "130", 3);
        item(waiting, "80", "60");
        item(waiting, "90", "40");
        item(summing, "70", null);
        OperateOption option = OperateOption.create();
        option.setVariableValue("mpgroup", String.valueOf(group));
        List<String> errors = run("groupsetting", "epa_actevalobj", option, waiting, summing, evaluating, summed);
        assertEquals(2, errors.size());
        assertEquals("评估对象不在“结果汇总>待汇总”列表中，不能设置或取消分组。", errors.get(0));
        DynamicObject first = stored(waiting);
        assertEquals(group, first.getLong("mpgroup.id"));
        assertEquals(groupRule, first.getLong("mprealrule.id"));
        assertTrue(first.getBoolean("ismprmodify"));
        assertEquals("3", first.getString("mprsource"));
        // The two weighted items give 80 × 60% + 90 × 40% = 48 + 36 = 84, so weights are applied
        // as percentages.
        assertEquals(0, new BigDecimal("84").compareTo(first.getBigDecimal("sumscore")));
        assertEquals(0, new BigDecimal("70").compareTo(stored(summing).getBigDecimal("sumscore")));
        // The first stored item is expected to be marked as used after the recalculation.
        assertTrue(DataStore.get().query("epa_mpcalcitem", null)[0].getBoolean("isused"));
        // The refused object keeps no group.
        assertEquals(0L, stored(evaluating).getLong("mpgroup.id"));
    }

    @Test
    public void groupRemoveFallsBackToTheActivityRule() {
        DynamicObject grouped = obj("a", 7L, AssessNodeStatusEnum.TO_BE_MP.getStatus(), 3);
        grouped.set("mpgroup", 5L);
        grouped.set("mprealrule", 6L);
        grouped.set("ismprmodify", true);
        item(grouped, "60", null);
        DynamicObject exited = obj("b", 7L, AssessNodeStatusEnum.TO_BE_MP.getStatus(), 3);
        // An assessstaus of 40 is expected to produce the one error, while the grouped object is
        // still processed.
        exited.set("assessstaus", "40");
        assertEquals(1, run("groupremove", "epa_actevalobj", OperateOption.create(), grouped, exited).size());
        DynamicObject first = stored(grouped);
        // Removing the group clears the group, the real rule and the modify flag, sets source 2
        // and still recalculates: the single unweighted item of 60 gives 60.
        assertEquals(0L, first.getLong("mpgroup.id"));
        assertEquals(0L, first.getLong("mprealrule.id"));
        assertFalse(first.getBoolean("ismprmodify"));
        assertEquals("2", first.getString("mprsource"));
        assertEquals(0, new BigDecimal("60").compareTo(first.getBigDecimal("sumscore")));
    }

    @Test
    public void resetSumRuleResetsEligibleObjectsAndReportsTheOthers() {
        DynamicObject confirmed = obj("a", 6L, "100", 2);
        confirmed.set("mprule", 9L);
        confirmed.set("mprealrule", 9L);
        DynamicObject waiting = obj("b", 7L, AssessNodeStatusEnum.TO_BE_MP.getStatus(), 3);
        DynamicObject confirming = obj("c", 6L, "90", 2);
        // Saves again so that the stored copy also carries rule 9, which was set after obj first
        // saved the row.
        save(confirmed);
        OperateOption option = OperateOption.create();
        // prenode 6 matches the node of confirmed and confirming. Only confirming, with node
        // status 90, is expected to be refused; waiting passes without an error.
        option.setVariableValue("prenode", "6");
        List<String> errors = run("resetsumrule", "epa_actevalobj", option, confirmed, waiting, confirming);
        assertEquals("[c（E-c）： “结果汇总>待汇总”列表中找不到该评估对象，请检查后再执行。]", errors.toString());
        DynamicObject first = stored(confirmed);
        // Reset clears both rule references, sets source 2 and recomputes the score as zero, since
        // confirmed has no calculation items.
        assertEquals(0L, first.getLong("mprealrule.id"));
        assertEquals(0L, first.getLong("mprule.id"));
        assertEquals("2", first.getString("mprsource"));
        assertEquals(0, BigDecimal.ZERO.compareTo(first.getBigDecimal("sumscore")));
        // The refused object is left without any source flag.
        assertNull(stored(confirming).get("mprsource"));

        // Saving a row with the activity's id replaces it with one whose rule is 0.
        DataStore.get().save(row("epa_activity", "id", activity, "mprule", 0L));
        option.setVariableValue("prenode", "0");
        // fresh has no node, node status or rule of its own, so with the activity rule gone it is
        // refused for having no summary rule.
        DynamicObject fresh = obj("d", 0L, "", 0);
        assertEquals("[d（E-d）：未设置汇总规则，无法计算汇总结果。]", run("resetsumrule", "epa_actevalobj", option, fresh).toString());
    }

    @Test
    public void importSaveLinksNumbersAndSavesTheItems() {
        DynamicObject obj = obj("a", 7L, AssessNodeStatusEnum.TO_BE_MP.getStatus(), 3);
        // An existing item numbered 00007 makes the new items continue at 00008 and 00009, in the
        // order they are passed.
        save(row("epa_mpcalcitem", "number", "epa_mpcalcitem-00007"));
        // boid points the score item at the object; the level item uses 0, so it links to nothing.
        DynamicObject scoreItem = row("epa_mpcalcitem", "boid", obj.getPkValue(), "category", "score", "scoresystem", 3L, "perfleve", 4L);
        DynamicObject levelItem = row("epa_mpcalcitem", "boid", 0L, "category", "level", "scoresystem", 3L, "perfleve", 4L);
        assertTrue(run("importsave", "epa_mpcalcitem", OperateOption.create(), scoreItem, levelItem).isEmpty());
        DynamicObject first = DataStore.get().load("epa_mpcalcitem", scoreItem.getPkValue());
        assertEquals("epa_mpcalcitem-00008", first.getString("number"));
        // The score item is linked to the object through evaobj. It copies the object's perffile
        // and perffilev, gets category 1, starts unused and drops its scoresystem.
        assertEquals(obj.getPkValue(), first.getLong("evaobj.id"));
        assertEquals(71L, first.getLong("perffile.id"));
        assertEquals(72L, first.getLong("perffilev.id"));
        assertEquals("1", first.getString("category"));
        assertFalse(first.getBoolean("isused"));
        assertNull(first.get("scoresystem"));
        DynamicObject second = DataStore.get().load("epa_mpcalcitem", levelItem.getPkValue());
        assertEquals("epa_mpcalcitem-00009", second.getString("number"));
        // The level item keeps scoresystem but drops perfleve, and with no linked object its
        // perffile stays 0.
        assertEquals(3L, second.getLong("scoresystem.id"));
        assertNull(second.get("perfleve"));
        assertEquals(0L, second.getLong("perffile.id"));
    }
}
