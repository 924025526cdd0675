/*
 * Tests the save, audit, confirmchange and activityaudit operations of epa_perfworkflow against
 * the in-memory DataStore and the common distributed cache. flow builds a workflow row with three
 * flow entries and one shown node entry per argument. activityWithObjects ties such a workflow to
 * an activity, published processes, evaluation objects in three assessment states, an assessment
 * form and a dynamic permission. activityaudit reads the permission's area layout from the cache
 * key named in the dynamic_permission_cache_key option, so each test that expects success first
 * stores a JSON layout with cache. The tests then reload rows to check status, flow entries,
 * object processes and the permission's area entries.
 */
package kd.opmc.epa.opplugin.web.perfworkflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;

public class PerfWorkFlowOpTest {
    /**
     * Activity id shared by the workflow, the activity row and every evaluation object seeded
     * below.
     */
    private static final long ACTIVITY = 3000000101L;
    /**
     * Area page id the activity audit is expected to add or remove as the summary area; the form's
     * second area row uses it.
     */
    private static final long SUMMARY = 1960097310314606592L;

    @Before
    public void clearStore() {
        DataStore.get().clear();
    }

    private static DynamicObject save(String entity, Object... fields) {
        DynamicObject row = DynamicObject.of(entity);
        for (int i = 0; i < fields.length; i += 2) {
            row.set((String) fields[i], fields[i + 1]);
        }
        DataStore.get().save(row);
        return row;
    }

    /**
     * Each call appends one entry row and saves the whole parent again, so entries reach the store
     * one at a time.
     */
    private static void entry(DynamicObject parent, String entry, Object... fields) {
        DynamicObject row = parent.getDynamicObjectCollection(entry).addNew();
        for (int i = 0; i < fields.length; i += 2) {
            row.set((String) fields[i], fields[i + 1]);
        }
        DataStore.get().save(parent);
    }

    private static DynamicObject flow(long activityId, long... shownNodes) {
        DynamicObject flow = save("epa_perfworkflow", "status", "A", "activityid", activityId);
        // Entry 301 sits on node 1, 302 on node 4, and 303, also on node 4, is marked deleted.
        // activityaudit is expected to drop 303 and leave two entries.
        entry(flow, "flowentry", "flowid", 301L, "passnode", 1L, "isdefaultflow", true, "isenable", true, "ischange", true);
        entry(flow, "flowentry", "flowid", 302L, "passnode", 4L, "isdefaultflow", true, "isenable", true);
        entry(flow, "flowentry", "flowid", 303L, "passnode", 4L, "isdelete", true);
        for (long node : shownNodes) {
            entry(flow, "entryentity", "node", node, "isshow", true);
        }
        // Returns the row reloaded from the store, carrying every entry added above.
        return DataStore.get().load("epa_perfworkflow", flow.getPkValue());
    }

    private static OperationResult run(String opKey, DynamicObject[] rows, String... variables) {
        OperateOption option = OperateOption.create();
        // Variables come as name/value pairs.
        for (int i = 0; i < variables.length; i += 2) {
            option.setVariableValue(variables[i], variables[i + 1]);
        }
        return OperationServiceHelper.executeOperate(opKey, "epa_perfworkflow", rows, option);
    }

    private static String status(DynamicObject row) {
        return DataStore.get().load("epa_perfworkflow", row.getPkValue()).getString("status");
    }

    @Test
    public void saveApprovesAtOnceOnlyWhenTheConfigNeedsNoAudit() {
        DynamicObject first = flow(0L, 1L);
        DynamicObject second = flow(0L, 4L);
        assertTrue(run("save", new DynamicObject[] {first, second}).isSuccess());
        // With no hbp_basedataconfig row for this entity, save moves both rows from status A to C.
        assertEquals("C", status(first));
        assertEquals("C", status(second));
        // Once the config asks for an audit check, a later save leaves the new row at A.
        save("hbp_basedataconfig", "entitynumber", "epa_perfworkflow", "auditcheck", true);
        DynamicObject third = flow(0L, 1L);
        assertTrue(run("save", new DynamicObject[] {third}).isSuccess());
        assertEquals("A", status(third));
    }

    @Test
    public void auditApprovesAndConfirmChangeApprovesOnlyWhenAsked() {
        DynamicObject first = flow(0L, 1L);
        DynamicObject second = flow(0L, 4L);
        assertTrue(run("audit", new DynamicObject[] {first, second}).isSuccess());
        assertEquals("C", status(first));
        assertEquals("C", status(second));
        DynamicObject third = flow(0L, 1L);
        assertTrue(run("confirmchange", new DynamicObject[] {third}).isSuccess());
        // confirmchange on its own keeps status A; only with operateType set to audit does it move
        // the row to C.
        assertEquals("A", status(third));
        assertTrue(run("confirmchange", new DynamicObject[] {third}, "operateType", "audit").isSuccess());
        assertEquals("C", status(third));
    }

    private static DynamicObject activityWithObjects() {
        // Nodes 1, 4, 5, 7 and 8 are shown; some tests hide nodes by flipping isshow on this
        // returned row before running the audit.
        DynamicObject flow = flow(ACTIVITY, 1L, 4L, 5L, 7L, 8L);
        save("epa_activity", "id", ACTIVITY, "perfworkflow", flow.getPkValue());
        // 301 has type 1 and later becomes an object's formulateflow. 302 and 303 have type 2 and
        // serve as evalflow. All three are published.
        for (Object[] workflow : new Object[][] {{301L, "1"}, {302L, "2"}, {303L, "2"}}) {
            save("pbs_workflow", "id", workflow[0], "workflowtype", workflow[1], "ispublished", true);
        }
        // Process 901 runs on flow 303, the entry marked deleted, and is shared by the objects
        // below.
        save("epa_flowruproc", "id", 901L, "flowv", 303L);
        // 801 has status 10 and no process. 802 has status 20 at node 1 on flow 303 with process
        // 901. 803 has status 30 and only a formulation process.
        save("epa_actevalobj", "id", 801L, "activity", ACTIVITY, "assessstaus", "10", "nodestatus", "10");
        save("epa_actevalobj", "id", 802L, "activity", ACTIVITY, "assessstaus", "20", "assessnode", 1L,
                "nodestatus", "30", "evalflow", 303L, "evalflowins", 901L, "formulateflowins", 901L);
        save("epa_actevalobj", "id", 803L, "activity", ACTIVITY, "assessstaus", "30", "formulateflowins", 901L);
        DynamicObject form = save("epa_assessform", "id", 501L);
        // The form's two area rows are 701, named Indicators, and SUMMARY; permission 601 points
        // at this form.
        entry(form, "areaconfentry", "areareg", 701L, "areacustname", "Indicators");
        entry(form, "areaconfentry", "areareg", SUMMARY);
        save("epa_dynamicpermission", "id", 601L, "assessform", 501L);
        return flow;
    }

    private static void cache(String json) {
        // Stores the layout JSON under dpkey in the commonRegion cache; an option variable tells
        // the operation which key to read.
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("commonRegion").put("dpkey", json);
    }

    @Test
    public void activityAuditRePreCreatesProcessesAndAddsTheSummaryArea() {
        DynamicObject flow = activityWithObjects();
        // Workflow 304 is not published, and object 805 runs on it; the audit is expected to move
        // that object to a new process on 302.
        save("pbs_workflow", "id", 304L, "workflowtype", "2");
        save("epa_actevalobj", "id", 805L, "activity", ACTIVITY, "assessstaus", "20", "assessnode", 1L,
                "nodestatus", "30", "evalflow", 304L, "evalflowins", 901L, "formulateflowins", 901L);
        // Node 8 already lists areas 701 and 702; the other node key lists none.
        cache("{\"permissionId\":601,\"contentAreaEntriesMap\":{\"8\":[{\"areapageId\":701,\"seq\":1},{\"areapageId\":702,\"seq\":2}],"
                + "\"1500000000000000000\":[]}}");
        // oldPerfWorkflowEntryMapStr lists nodes 1 and 4 as previously shown.
        OperationResult result = run("activityaudit", new DynamicObject[] {flow}, "dynamic_permission_cache_key", "dpkey",
                "oldPerfWorkflowEntryMapStr", "{\"1\":true,\"4\":true}");
        assertTrue(result.getMessage(), result.isSuccess());
        DynamicObject stored = DataStore.get().load("epa_perfworkflow", flow.getPkValue());
        assertEquals("C", stored.getString("status"));
        // The entry marked deleted is gone, leaving 301 and 302.
        assertEquals(2, stored.getDynamicObjectCollection("flowentry").size());
        DynamicObject first = DataStore.get().load("epa_actevalobj", 801L);
        // 801 gets the node-1 entry's flow 301 as formulateflow, with a new process on it. 802
        // moves off the deleted 303 onto 302, also with a new process.
        assertEquals(301L, first.getLong("formulateflow.id"));
        assertEquals(301L, DataStore.get().load("epa_flowruproc", first.getLong("formulateflowins.id")).getLong("flowv.id"));
        DynamicObject second = DataStore.get().load("epa_actevalobj", 802L);
        assertEquals(302L, second.getLong("evalflow.id"));
        assertEquals(302L, DataStore.get().load("epa_flowruproc", second.getLong("evalflowins.id")).getLong("flowv.id"));
        DynamicObject stale = DataStore.get().load("epa_actevalobj", 805L);
        assertEquals(302L, DataStore.get().load("epa_flowruproc", stale.getLong("evalflowins.id")).getLong("flowv.id"));
        DynamicObject completed = DataStore.get().load("epa_actevalobj", 803L);
        // 803 is put back to assessstaus 20 at node 7.
        assertEquals("20", completed.getString("assessstaus"));
        assertEquals(7L, completed.getLong("assessnode.id"));
        // On node 8 the summary area is inserted at seq 2 and 702 shifts from 2 to 3. The other
        // node, empty in the cache, gets 701 at seq 1 and the summary at seq 2.
        assertEquals("[8:701:1, 8:702:3, 8:" + SUMMARY + ":2, 1500000000000000000:" + SUMMARY + ":2, 1500000000000000000:701:1]",
                areas());
        // The cached layout is rewritten to include the summary area.
        assertTrue(String.valueOf(CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("commonRegion").get("dpkey"))
                .contains(String.valueOf(SUMMARY)));
    }

    private static String areas() {
        // Formats each area entry as node:page:seq in stored order, so the assertions also fix the
        // order of the entries.
        List<String> areas = DataStore.get().load("epa_dynamicpermission", 601L).getDynamicObjectCollection("areaentry").stream()
                .map(a -> a.getLong("activitynode") + ":" + a.getLong("areapageid") + ":" + a.getInt("seq")).collect(Collectors.toList());
        return areas.toString();
    }

    @Test
    public void activityAuditWithoutTheTargetSettingNodeGivesJoinedObjectsTheirEvaluationProcess() {
        DynamicObject flow = activityWithObjects();
        // Hides node 1 on the row passed to the audit, and no old-node map is given.
        flow.getDynamicObjectCollection("entryentity").get(0).set("isshow", false);
        cache("{\"permissionId\":601,\"contentAreaEntriesMap\":{\"8\":[],\"1500000000000000000\":[]}}");
        assertTrue(run("activityaudit", new DynamicObject[] {flow}, "dynamic_permission_cache_key", "dpkey").isSuccess());
        DynamicObject joined = DataStore.get().load("epa_actevalobj", 801L);
        // With node 1 hidden, object 801 is expected to receive evaluation flow 302 and a process
        // on it.
        assertEquals(302L, joined.getLong("evalflow.id"));
        assertEquals(302L, DataStore.get().load("epa_flowruproc", joined.getLong("evalflowins.id")).getLong("flowv.id"));
    }

    @Test
    public void activityAuditWithoutItsCacheEntryFailsAndChangesNothing() {
        DynamicObject flow = activityWithObjects();
        // The key missing was never cached.
        OperationResult result = run("activityaudit", new DynamicObject[] {flow}, "dynamic_permission_cache_key", "missing");
        assertFalse(result.isSuccess());
        // The audit fails with this message and writes nothing: all three flow entries, 802's flow
        // 303 and the single process 901 remain.
        assertEquals("系统繁忙，请稍后重试。", result.getMessage());
        assertEquals(3, DataStore.get().load("epa_perfworkflow", flow.getPkValue()).getDynamicObjectCollection("flowentry").size());
        assertEquals(303L, DataStore.get().load("epa_actevalobj", 802L).getLong("evalflow.id"));
        assertEquals(1, DataStore.get().query("epa_flowruproc", null).length);
    }

    @Test
    public void hidingTheCalibrationAndSummaryNodesRemovesTheSummaryAreaAndCompletesTheObjects() {
        DynamicObject flow = activityWithObjects();
        // Indexes 2 and 3 are nodes 5 and 7, following the order passed to flow.
        flow.getDynamicObjectCollection("entryentity").get(2).set("isshow", false);
        flow.getDynamicObjectCollection("entryentity").get(3).set("isshow", false);
        // Object 804 waits at node 7 in group 5, with one calculation item.
        save("epa_actevalobj", "id", 804L, "activity", ACTIVITY, "assessstaus", "20", "assessnode", 7L,
                "nodestatus", AssessNodeStatusEnum.TO_BE_MP.getStatus(), "mpgroup", 5L);
        save("epa_mpcalcitem", "evaobj", 804L);
        cache("{\"permissionId\":601,\"contentAreaEntriesMap\":{\"8\":[{\"areapageId\":701,\"seq\":1},{\"areapageId\":"
                + SUMMARY + ",\"seq\":2},{\"areapageId\":702,\"seq\":3}],\"1500000000000000000\":[{\"areapageId\":" + SUMMARY + ",\"seq\":1}]}}");
        // The old map lists node 7 as shown, and haveChange is true.
        assertTrue(run("activityaudit", new DynamicObject[] {flow}, "dynamic_permission_cache_key", "dpkey",
                "oldPerfWorkflowEntryMapStr", "{\"7\":true}", "haveChange", "true").isSuccess());
        // The summary area leaves both nodes, and 702 moves down to seq 2; the other node ends
        // with area 701 at seq 1.
        assertEquals("[8:701:1, 8:702:2, 1500000000000000000:701:1]", areas());
        DynamicObject waiting = DataStore.get().load("epa_actevalobj", 804L);
        // 804 is completed: it gets assessstaus 30, no node and no group, and its calculation
        // items are deleted. 803 keeps 30.
        assertEquals("30", waiting.getString("assessstaus"));
        assertEquals(0L, waiting.getLong("assessnode.id"));
        assertEquals(0L, waiting.getLong("mpgroup"));
        assertEquals(0, DataStore.get().query("epa_mpcalcitem", null).length);
        assertEquals("30", DataStore.get().load("epa_actevalobj", 803L).getString("assessstaus"));
    }
}
