/*
 * Seeds the DataStore with one activity, its performance workflow and two two-node flows, plus
 * evaluation objects with their flow processes, for operations on epa_actevalobj. evalObj() rows
 * refer to the ACTIVITY and flow ids that activity() stores; run(), query() and load() then
 * execute operations and read rows back. Rows get fixed ids so callers can name them, and load()
 * finds a row by id alone, so the ids must not meet across entities.
 */
package kd.opmc.epa.opplugin.web.activitymanage;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** An activity whose workflow shows the formulate and evaluation nodes, each flow with two nodes. */
public final class FlowFixture {
    public static final long MANAGER = 3_000_000_001L;
    public static final long ACTIVITY = 3_000_000_101L;
    public static final long PERF_WORKFLOW = 3_000_000_401L;
    public static final long FORMULATE_FLOW = 3_000_000_501L;
    public static final long EVAL_FLOW = 3_000_000_502L;

    private FlowFixture() {
    }

    /**
     * Saves at once with the given id, so other rows can refer to it by that number.
     */
    public static DynamicObject row(String entity, long id, Object... fieldValues) {
        DynamicObject row = DynamicObject.of(entity);
        row.set("id", id);
        for (int i = 0; i < fieldValues.length; i += 2) {
            row.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        DataStore.get().save(row);
        return row;
    }

    /**
     * Each shown node gets a workflow entry marked visible with settingmode "20"; with no
     * arguments the workflow has no entries.
     */
    public static void activity(long... shownNodes) {
        row("bos_user", MANAGER, "name", "Ann");
        DynamicObject perfWorkflow = DynamicObject.of("epa_perfworkflow");
        perfWorkflow.set("id", PERF_WORKFLOW);
        for (long node : shownNodes) {
            DynamicObject nodeRow = perfWorkflow.getDynamicObjectCollection("entryentity").addNew();
            nodeRow.set("node", node);
            nodeRow.set("isshow", true);
            nodeRow.set("settingmode", "20");
        }
        DataStore.get().save(perfWorkflow);
        flow(FORMULATE_FLOW, "1");
        flow(EVAL_FLOW, "2");
        row("epa_assessform", 3_000_000_801L, "scorecalcway", "1");
        row("epa_activity", ACTIVITY, "perfworkflow", PERF_WORKFLOW, "assessform", 3_000_000_801L);
    }

    /**
     * Node 1's role is "self" with handlertype "1", node 2's is "manager" with handlertype "2";
     * both name MANAGER as handler.
     */
    private static void flow(long id, String type) {
        DynamicObject flow = DynamicObject.of("pbs_workflow");
        flow.set("id", id);
        flow.set("workflowtype", type);
        for (int seq = 1; seq <= 2; seq++) {
            DynamicObject node = flow.getDynamicObjectCollection("nodeentry").addNew();
            node.set("name", "node" + seq);
            node.set("seq", seq);
            DynamicObject role = node.getDynamicObjectCollection("roleentry").addNew();
            role.set("name", seq == 1 ? "self" : "manager");
            role.set("handlertype", seq == 1 ? "1" : "2");
            role.set("handler", MANAGER);
        }
        DataStore.get().save(flow);
    }

    /** An evaluation object of employee n (with a user unless withUser is false) and its pre-created processes. */
    public static DynamicObject evalObj(int n, boolean withUser, String assessStatus, long node, String nodeStatus, int nodeIndex) {
        // For n = 3: object 3_000_001_003, user 3_000_000_013, employee 3_000_000_023, processes
        // 3_000_001_103 and 3_000_001_203. For n from 0 to 9 these ids meet neither each other nor
        // the fixed ids, which load() needs.
        long id = 3_000_001_000L + n;
        if (withUser) {
            row("bos_user", 3_000_000_010L + n, "name", "user" + n);
        }
        // Without a user the employee's user field is null.
        row("hrpi_employee", 3_000_000_020L + n, "name", "emp" + n, "empnumber", "E" + n, "user", withUser ? 3_000_000_010L + n : null);
        // Both processes start at procstatus "10" and are wired to the object as formulateflowins
        // and evalflowins.
        row("epa_flowruproc", id + 100, "actevalobj", id, "flowv", FORMULATE_FLOW, "workflowtype", "1", "procstatus", "10");
        row("epa_flowruproc", id + 200, "actevalobj", id, "flowv", EVAL_FLOW, "workflowtype", "2", "procstatus", "10");
        return row("epa_actevalobj", id, "activity", ACTIVITY, "employee", 3_000_000_020L + n, "assessstaus", assessStatus,
                "assessnode", node, "nodestatus", nodeStatus, "nodeindex", nodeIndex, "formulateflow", FORMULATE_FLOW,
                "formulateflowins", id + 100, "evalflow", EVAL_FLOW, "evalflowins", id + 200);
    }

    public static OperationResult run(String opKey, OperateOption option, DynamicObject... objs) {
        return OperationServiceHelper.executeOperate(opKey, "epa_actevalobj", objs, option);
    }

    public static DynamicObject[] query(String entity, String field, Object value) {
        return DataStore.get().query(entity, new QFilter[]{new QFilter(field, "=", value)});
    }

    public static DynamicObject load(long id) {
        return DataStore.get().loadById(id);
    }
}
