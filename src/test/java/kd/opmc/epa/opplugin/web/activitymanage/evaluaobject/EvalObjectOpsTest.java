/*
 * Drives the evaluation-object operations of one performance activity through
 * OperationServiceHelper and checks what each leaves in the DataStore: exiting, output from
 * performance files, re-adding, deleting, replacing evaluators, and pushing or removing
 * responsible persons before a join. setUp builds the chain every object needs (time tag, scheme,
 * object scope, default assess group, execute scheme, and an activity with an assess-group entry)
 * and keeps the activity and scheme ids. obj then adds an employee, a current performance file, an
 * assess object and an evaluation object, and proc hangs a running process with one waiting task
 * on that object. Each test builds its rows, runs one operation, then reloads rows to compare
 * statuses and error messages.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evaluaobject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class EvalObjectOpsTest {
    /**
     * Ids of the activity and scheme made by setUp; obj ties every new evaluation object and
     * assess object to them, so setUp must run first.
     */
    private long activity;
    private long scheme;

    /**
     * Creates a row of the entity with fields given as alternating name and value, saves it and
     * returns the same instance, so id() can read its key straight away. An odd number of
     * arguments makes fields[i + 1] run past the array, and a non-String name fails the cast.
     */
    static DynamicObject saved(String entity, Object... fields) {
        DynamicObject row = DynamicObject.of(entity);
        for (int i = 0; i < fields.length; i += 2) {
            row.set((String) fields[i], fields[i + 1]);
        }
        DataStore.get().save(row);
        return row;
    }

    /**
     * Unboxes the key as Long, so a row with no key throws a NullPointerException here and a key
     * of another type a ClassCastException.
     */
    static long id(DynamicObject row) {
        return (Long) row.getPkValue();
    }

    /**
     * Loads by id alone, without an entity name; tests read back deleted rows through it and
     * expect null.
     */
    static DynamicObject load(long id) {
        return DataStore.get().loadById(id);
    }

    @Before
    public void setUp() {
        // Empties the shared store so that queries and counts in one test never see rows left by
        // another.
        DataStore.get().clear();
        long year = id(saved("epa_timetag", "name", "Year"));
        scheme = id(saved("epa_scheme", "starttimetag", year));
        long scope = id(saved("epa_objectscope", "scheme", scheme));
        // The group is marked default and enabled, and the activity refers to it only through its
        // assess-group entry.
        long group = id(saved("epa_assessgroup", "objectscope", scope, "isdefault", true, "enable", "1"));
        long execute = id(saved("epa_executescheme", "assessscope", scope, "starttimetag", year));
        // Period "2026" is the same text as the cycles obj writes on each assess object.
        DynamicObject act = saved("epa_activity", "name", "2026", "period", "2026", "scheme", scheme, "executescheme", execute);
        // The entry is added after the first save, so the activity is saved again to keep the
        // group link.
        act.getDynamicObjectCollection("assgroupentry").addNew().set("assgroup", group);
        DataStore.get().save(act);
        activity = id(act);
    }

    /** An evaluation object of a new current performance file, at a node with a status. */
    private DynamicObject obj(String name, String assessStatus, long node, String nodeStatus) {
        // Employee numbers are the name plus "01", which is why refusals name e.g. "Cat（Cat01）".
        long employee = id(saved("hrpi_employee", "name", name, "empnumber", name + "01", "number", name + "01"));
        DynamicObject file = saved("pmd_perffile", "employee", employee, "archivesstatus", "1", "iscurrentversion", true);
        // boid can point at the file's own key only once the first save has given it one, hence
        // the second save; the recentoutput test reaches an object through a different file row
        // carrying this boid.
        file.set("boid", id(file));
        DataStore.get().save(file);
        // Start and end cycle "2026" let tests see what each operation does to them: exit empties
        // startcycle, delete empties endcycle, and after re-adding startcycle reads "2026".
        saved("epa_assessobject", "perfile", id(file), "scheme", scheme, "startcycle", "2026", "endcycle", "2026");
        // A node of 0 is stored as no node at all, while nodeindex takes the node number as an
        // int, so node 4L gives nodeindex 4.
        return saved("epa_actevalobj", "activity", activity, "perffile", id(file), "employee", employee, "assessstaus", assessStatus,
                "assessnode", node == 0L ? null : node, "nodestatus", nodeStatus, "nodeindex", (int) node);
    }

    /** A running process of the object with one waiting task of a role, linked through insField. */
    private DynamicObject proc(DynamicObject obj, String insField, String workflowType, String taskEntity) {
        // Process, node, role and task are chained by id; the task waits with status "10" for
        // handler 2, which setevaluator later replaces.
        DynamicObject proc = saved("epa_flowruproc", "actevalobj", id(obj), "workflowtype", workflowType, "procstatus", "20");
        DynamicObject node = saved("epa_flowrunode", "flowruproc", id(proc), "nodeindex", 1, "nodestatus", "20");
        DynamicObject role = saved("epa_flowrurole", "flowruproc", id(proc), "flowrunode", id(node), "rolestatus", "10");
        saved(taskEntity, "flowruproc", id(proc), "flowrunode", id(node), "flowrurole", id(role), "handler", 2L, "taskstatus", "10");
        // The process id goes into the given field of the object (evalflowins or formulateflowins)
        // and is saved, so the operation can reach the process from the object; the role is
        // returned because setevaluator runs on roles.
        obj.set(insField, id(proc));
        DataStore.get().save(obj);
        return role;
    }

    private static OperationResult run(String opKey, String entity, OperateOption option, DynamicObject... rows) {
        return OperationServiceHelper.executeOperate(opKey, entity, rows, option);
    }

    private static DynamicObject[] query(String entity, String field, Object value) {
        return DataStore.get().query(entity, new QFilter[] {new QFilter(field, "=", value)});
    }

    /**
     * Checks every effect of an exit on one object: status "40", a quit time, the node reset to 0,
     * its process at "30", its first task at "90" and the assess object's start cycle emptied.
     * query(...)[0] throws if no task or assess object matches.
     */
    private void assertExitedWithProcessEnded(DynamicObject obj, String insField, String taskEntity) {
        DynamicObject stored = load(id(obj));
        assertEquals("40", stored.getString("assessstaus"));
        assertNotNull(stored.getDate("quittime"));
        assertEquals(0L, stored.getLong("assessnode"));
        long proc = stored.getLong(insField);
        assertEquals("30", load(proc).getString("procstatus"));
        assertEquals("90", query(taskEntity, "flowruproc", proc)[0].getString("taskstatus"));
        assertEquals("", query("epa_assessobject", "perfile", stored.getLong("perffile"))[0].getString("startcycle"));
    }

    @Test
    public void exitAssessEndsTheProcessesAndRefusesAnObjectNotStarted() {
        // Ann runs an evaluation process at node 4, Bob a formulation process at node 1, and Cat
        // has status "10" with no node; only Cat is refused, with a message pointing to delete
        // instead, and keeps status "10".
        DynamicObject evaluating = obj("Ann", "20", 4L, "50");
        proc(evaluating, "evalflowins", "2", "epa_evalflowrutask");
        DynamicObject formulating = obj("Bob", "20", 1L, "20");
        proc(formulating, "formulateflowins", "1", "epa_formulateflowrutask");
        DynamicObject notStarted = obj("Cat", "10", 0L, null);
        OperationResult result = run("exitassess", "epa_actevalobj", OperateOption.create(), evaluating, formulating, notStarted);
        assertEquals("Cat（Cat01）：未开始考核，不支持退出考核，可使用“删除”功能。", result.getAllErrorInfo().get(0).getMessage());
        assertExitedWithProcessEnded(evaluating, "evalflowins", "epa_evalflowrutask");
        assertExitedWithProcessEnded(formulating, "formulateflowins", "epa_formulateflowrutask");
        assertEquals("10", load(id(notStarted)).getString("assessstaus"));
    }

    @Test
    public void recentOutPutAbandonsTheConfirmingWorkflowAndRefusesAnObjectInCalibration() {
        DynamicObject confirming = obj("Ann", "20", 6L, "90");
        DynamicObject evaluating = obj("Bob", "20", 4L, "50");
        proc(evaluating, "evalflowins", "2", "epa_evalflowrutask");
        DynamicObject calibrating = obj("Cat", "20", 5L, "70");
        // The calibration group with datastatus "20" holds Cat, so Cat is refused; Bob has only an
        // epa_calibactobj row, which the output deletes instead of refusing him.
        long group = id(saved("epa_calibgroup", "datastatus", "20"));
        saved("epa_calibgroupobj", "calibgroup", group, "actevalobj", id(calibrating));
        saved("epa_calibactobj", "actevalobj", id(evaluating));
        // Ann has no flow-run process, only a workflow instance keyed by her object id as text;
        // the operation sets that instance to "abandoned" and still gives her status "40".
        DynamicObject workflow = saved("wf_processinstance", "businesskey", String.valueOf(id(confirming)), "state", "running");
        OperateOption option = OperateOption.create();
        // recentoutput runs on performance files, so the activity id arrives through an option
        // variable instead of the rows.
        option.setVariableValue("activity", String.valueOf(activity));
        // Ann's and Bob's stored files are passed as they are, but Cat is reached only through a
        // fresh file row whose boid is her file id.
        DynamicObject[] files = {load(confirming.getLong("perffile")), load(evaluating.getLong("perffile")), saved("pmd_perffile", "boid", calibrating.getLong("perffile"))};
        OperationResult result = run("recentoutput", "pmd_perffile", option, files);
        assertEquals(1, result.getAllErrorInfo().size());
        assertEquals("Cat（Cat01）：评估对象正在绩效校准，不支持退出考核。", result.getAllErrorInfo().get(0).getMessage());
        assertEquals("abandoned", load(id(workflow)).getString("state"));
        assertEquals("40", load(id(confirming)).getString("assessstaus"));
        assertExitedWithProcessEnded(evaluating, "evalflowins", "epa_evalflowrutask");
        assertEquals(0, query("epa_calibactobj", "actevalobj", id(evaluating)).length);
        assertEquals("20", load(id(calibrating)).getString("assessstaus"));
    }

    @Test
    public void readdRebuildsExitedObjectsFromTheirFiles() {
        DynamicObject exited = obj("Ann", "40", 0L, null);
        long file = exited.getLong("perffile");
        // The interview object and its process of workflow type "3" hang off the exited object;
        // re-adding deletes all three and creates one new evaluation object for the same file with
        // status "10".
        DynamicObject interview = saved("epa_interviewobj", "evalobj", id(exited));
        DynamicObject proc = saved("epa_flowruproc", "actevalobj", id(interview), "workflowtype", "3");
        interview.set("interflowins", id(proc));
        DataStore.get().save(interview);
        assertTrue(run("readdevalobj", "epa_actevalobj", OperateOption.create(), exited).isSuccess());
        assertNull(load(id(exited)));
        assertNull(load(id(interview)));
        assertNull(load(id(proc)));
        DynamicObject[] rebuilt = query("epa_actevalobj", "perffile", file);
        assertEquals(1, rebuilt.length);
        assertEquals("10", rebuilt[0].getString("assessstaus"));
        assertEquals("2026", query("epa_assessobject", "perfile", file)[0].getString("startcycle"));
    }

    @Test
    public void deleteRemovesNotStartedObjectsWithTheirReferencesAndRefusesStartedOnes() {
        DynamicObject joined = obj("Ann", "10", 0L, null);
        // The record row pointing at Ann is deleted together with her; Bob, with status "20", is
        // refused and kept.
        DynamicObject record = saved("epa_actobjrecord", "actevalobj", id(joined));
        DynamicObject started = obj("Bob", "20", 4L, "50");
        OperationResult result = run("deleteevalobj", "epa_actevalobj", OperateOption.create(), joined, started);
        assertEquals("Bob（Bob01）：考核进度为“未开始”的评估对象才能删除。", result.getAllErrorInfo().get(0).getMessage());
        assertNull(load(id(joined)));
        assertNull(load(id(record)));
        assertEquals("", query("epa_assessobject", "perfile", joined.getLong("perffile"))[0].getString("endcycle"));
        assertNotNull(load(id(started)));
    }

    @Test
    public void setEvaluatorReplacesTheHandlersOfPendingObjectsOnly() {
        // The activity gets a workflow whose single entry is node 1, where the pending object
        // sits.
        DynamicObject flow = DynamicObject.of("epa_perfworkflow");
        DynamicObject formulateNode = flow.getDynamicObjectCollection("entryentity").addNew();
        formulateNode.set("node", 1L);
        formulateNode.set("isshow", true);
        DataStore.get().save(flow);
        DynamicObject act = load(activity);
        act.set("perfworkflow", id(flow));
        DataStore.get().save(act);
        DynamicObject pendingRole = proc(obj("Ann", "20", 1L, "30"), "evalflowins", "2", "epa_evalflowrutask");
        DynamicObject runningRole = proc(obj("Bob", "20", 4L, "50"), "evalflowins", "2", "epa_evalflowrutask");
        // Setting the pending object's process back to "10" is what lets its role be changed;
        // Bob's process stays at "20" and he is refused because the activity is not waiting to
        // start.
        DynamicObject preCreated = DataStore.get().load("epa_flowruproc", pendingRole.getLong("flowruproc"));
        preCreated.set("procstatus", "10");
        DataStore.get().save(preCreated);
        saved("bos_user", "id", 1L);
        saved("bos_user", "id", 3L);
        OperateOption option = OperateOption.create();
        // The new evaluators 1 and 3 are passed as a JSON-style list, and both exist as bos_user
        // rows.
        option.setVariableValue("evaluaties", "[1,3]");
        OperationResult result = run("setevaluator", "epa_flowrurole", option, pendingRole, runningRole);
        assertEquals("Bob（Bob01）：评估活动状态不为“待启动”，修改失败。", result.getAllErrorInfo().get(0).getMessage());
        // Each task of the pending role is written as handler id followed by task status: handler
        // 1 with "50" gives "150", handler 3 gives "350", and the old task for handler 2 no longer
        // matches the role.
        StringBuilder handlers = new StringBuilder();
        for (DynamicObject task : query("epa_evalflowrutask", "flowrurole", id(pendingRole))) {
            handlers.append(task.getLong("handler")).append(task.getString("taskstatus")).append(' ');
        }
        assertEquals("150 350 ", handlers.toString());
        assertEquals("10", query("epa_evalflowrutask", "flowrurole", id(runningRole))[0].getString("taskstatus"));
    }

    @Test
    public void responsiblePersonIsPushedToTheProcessAndRemovedFromObjectsAndAssessObjects() {
        DynamicObject evalObj = obj("Ann", "20", 4L, "50");
        proc(evalObj, "evalflowins", "2", "epa_evalflowrutask");
        evalObj = load(id(evalObj));
        evalObj.getDynamicObjectCollection("resperson").addNew().set("fbasedataid", 3L);
        // Saving with responsible person 3 copies that person onto the object's evaluation
        // process.
        assertTrue(run("save", "epa_actevalobj", OperateOption.create(), evalObj).isSuccess());
        long proc = evalObj.getLong("evalflowins");
        assertEquals(3L, load(proc).getDynamicObjectCollection("resperson").get(0).getLong("fbasedataid"));
        // User 4 is disabled, so a save that adds it fails with the message that the chosen
        // handler's account is disabled or invalid.
        saved("bos_user", "id", 4L, "enable", false);
        DynamicObject disabled = load(id(evalObj));
        disabled.getDynamicObjectCollection("resperson").addNew().set("fbasedataid", 4L);
        assertEquals("所选处理人的系统账号已禁用或已失效，请重新选择。",
                run("save", "epa_actevalobj", OperateOption.create(), disabled).getAllErrorInfo().get(0).getMessage());
        // Removing on the evaluation object empties the list on both the object and its process;
        // the assess object is emptied by the same operation key on its own entity.
        assertTrue(run("removeresperson", "epa_actevalobj", OperateOption.create(), evalObj).isSuccess());
        assertEquals(0, load(id(evalObj)).getDynamicObjectCollection("resperson").size());
        assertEquals(0, load(proc).getDynamicObjectCollection("resperson").size());
        DynamicObject assessObject = query("epa_assessobject", "perfile", evalObj.getLong("perffile"))[0];
        assessObject.getDynamicObjectCollection("resperson").addNew().set("fbasedataid", 3L);
        DataStore.get().save(assessObject);
        assertTrue(run("removeresperson", "epa_assessobject", OperateOption.create(), assessObject).isSuccess());
        assertEquals(0, load(id(assessObject)).getDynamicObjectCollection("resperson").size());
        // The activity period becomes "2026Y" to match the cycle of the second assess object
        // below.
        DynamicObject act = load(activity);
        act.set("period", "2026Y");
        DataStore.get().save(act);
        long group = act.getDynamicObjectCollection("assgroupentry").get(0).getLong("assgroup");
        // These changes to Ann's assess object are passed in memory without being saved.
        assessObject.set("assgroup", group);
        assessObject.set("employee", evalObj.getLong("employee"));
        assessObject.set("endcycle", "");
        DynamicObject notJoined = saved("epa_assessobject", "perfile", id(saved("pmd_perffile")), "assgroup", group, "startcycle", "2026Y");
        OperateOption option = OperateOption.create();
        option.setVariableValue("activity", String.valueOf(activity));
        // Only Ann is refused, as not found in the list or already joined, since she already has
        // an evaluation object; the second assess object gives no error.
        OperationResult join = run("joinevalobj", "epa_assessobject", option, assessObject, notJoined);
        assertEquals(1, join.getAllErrorInfo().size());
        assertEquals("Ann（Ann01）：当前列表未找到该数据，或已加入考核活动。", join.getAllErrorInfo().get(0).getMessage());
    }
}
