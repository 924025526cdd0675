/*
 * Exercises the operations that manage formulate-process tasks of evaluation objects: adding,
 * adjusting and deleting formulators, setting, adding, adjusting and deleting cooperators,
 * presetting a role's handler, reminders, reset and return. Each test starts from setUp, which
 * clears the shared DataStore, builds an activity and two objects through FlowFixture, and starts
 * their formulate processes. setUp then keeps the reloaded objects and the first task of each
 * process. Handler choices reach the operations through option, which packs selected ids and
 * handler ids into the Base64 "return_str" variable. Results are checked through roleTasks, which
 * renders every task of a role as a short string.
 */
package kd.opmc.epa.opplugin.web.activitymanage.formulateschedule;

import static kd.opmc.epa.opplugin.web.activitymanage.FlowFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuProcStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;

public class FormulateScheduleOpTest {
    private static final String TASK = "epa_formulateflowrutask";
    /**
     * User id seeded in setUp with name "Bob" and number "U15"; the number shows up in the
     * duplicate-cooperator message as "Bob U15".
     */
    private static final long BOB = 3_000_000_015L;
    /**
     * Objects read back after the start, so their formulateflowins.id points at the started
     * process.
     */
    private DynamicObject[] objs;
    /**
     * tasks[i] is the first task of objs[i]'s formulate process, kept in the same order as objs.
     */
    private DynamicObject[] tasks;

    /** Two objects formulating, each with one waiting task of its employee's user. */
    @Before
    public void setUp() {
        // The store is shared by all tests, so it is emptied first; otherwise rows of an earlier
        // test would show up in the queries below.
        DataStore.get().clear();
        activity(1L, 4L);
        row("bos_user", BOB, "name", "Bob", "number", "U15");
        DynamicObject first = evalObj(1, true, "10", 0L, "", 0);
        DynamicObject second = evalObj(2, true, "10", 0L, "", 0);
        // Both objects are started in one call; the later tests need each object to have a running
        // process with a task.
        assertTrue(run("startformulate", OperateOption.create(), first, second).isSuccess());
        // The objects are read back from the store so that formulateflowins.id below refers to the
        // process the start created.
        this.objs = new DynamicObject[]{load(first.getLong("id")), load(second.getLong("id"))};
        // Only element 0 of each query is kept, so a test that needs other tasks of a process
        // queries for them again.
        this.tasks = Arrays.stream(this.objs).map(obj -> query(TASK, "flowruproc", obj.getLong("formulateflowins.id"))[0])
                .toArray(DynamicObject[]::new);
    }

    /**
     * Builds the option that the handler-choosing operations read. "return_str" is a
     * Base64-serialized map of the selected row ids and the chosen user ids. "select_size" repeats
     * the count of selected ids as a string, e.g. option([t0], BOB) gives "1".
     */
    private static OperateOption option(List<Long> selectIds, Long... handlers) {
        Map<String, List<Long>> map = new HashMap<>();
        map.put("selectIds", selectIds);
        map.put("handlers", Arrays.asList(handlers));
        OperateOption option = OperateOption.create();
        option.setVariableValue("return_str", SerializationUtils.serializeToBase64(map));
        option.setVariableValue("select_size", String.valueOf(selectIds.size()));
        return option;
    }

    /**
     * Runs opKey on the formulate task entity with the rows as passed, not reloaded, so tests that
     * change a task save it before calling.
     */
    private OperationResult onTasks(String opKey, OperateOption option, DynamicObject... rows) {
        return OperationServiceHelper.executeOperate(opKey, TASK, rows, option);
    }

    /**
     * Casts each primary key to Long; a key of another type would throw ClassCastException here.
     */
    private static List<Long> ids(DynamicObject... rows) {
        return Arrays.stream(rows).map(row -> (Long) row.getPkValue()).collect(Collectors.toList());
    }

    /**
     * Lists every task sharing the given task's role as "handler:status", with ":co" appended for
     * cooperating tasks, e.g. "Bob:90:co"; the assertions compare these lists in query order.
     */
    private static List<String> roleTasks(DynamicObject task) {
        return Arrays.stream(query(TASK, "flowrurole", task.getLong("flowrurole.id")))
                .map(row -> row.getString("handler.name") + ":" + row.getString("taskstatus") + (row.getBoolean("iscotask") ? ":co" : ""))
                .collect(Collectors.toList());
    }

    /**
     * Returns only the first error's message; on a result without errors get(0) throws
     * IndexOutOfBoundsException and the test fails.
     */
    private static String firstError(OperationResult result) {
        return result.getAllErrorInfo().get(0).getMessage();
    }

    @Test
    public void addFormulatorAddsATaskOnTheRoleButNotTwice() {
        // After one addformulator with Bob, the role holds the original task of user1 and a new
        // task for Bob at the same status 10.
        assertTrue(onTasks("addformulator", option(ids(this.tasks[0]), BOB), this.tasks[0]).isSuccess());
        assertEquals(Arrays.asList("user1:10", "Bob:10"), roleTasks(this.tasks[0]));
        // A second identical call is refused with the duplicate-handler message naming Bob.
        OperationResult again = onTasks("addformulator", option(ids(this.tasks[0]), BOB), this.tasks[0]);
        assertFalse(again.isSuccess());
        assertEquals("“Bob”已是该任务角色的处理人，不能重复设置。", firstError(again));
    }

    @Test
    public void adjustFormulatorReplacesTheHandlerButNotOfTwoTasksOfOneRole() {
        // Both tasks are reassigned to Bob in one call; the check on tasks[1]'s role shows that
        // the old handler's task is gone rather than kept beside Bob's.
        assertTrue(onTasks("adjustformulator", option(ids(this.tasks), BOB), this.tasks).isSuccess());
        assertEquals(Arrays.asList("Bob:10"), roleTasks(this.tasks[1]));
        // 3_000_000_011L is the user the messages show as "user1"; adding that user back gives
        // tasks[0]'s role two tasks, Bob's and user1's.
        onTasks("addformulator", option(ids(this.tasks[0]), 3_000_000_011L), this.tasks[0]);
        // Both tasks of that role are queried fresh, since the tasks array still holds the rows as
        // they were before the adjustments.
        DynamicObject[] sameRole = query(TASK, "flowrurole", this.tasks[0].getLong("flowrurole.id"));
        // Moving two tasks of one role to the same user (3_000_000_001L, shown as "Ann" further
        // on) is refused once per task, hence two errors.
        OperationResult result = onTasks("adjustformulator", option(ids(sameRole), 3_000_000_001L), sameRole);
        assertEquals(2, result.getAllErrorInfo().size());
        assertEquals("emp1（E1）：不能将同一个制定对象下同一个角色的多个制定任务的制定人调整为同一个制定人。", firstError(result));
    }

    @Test
    public void delFormulatorExpiresTheTaskButKeepsTheLastOfTheRole() {
        // Deleting the only task of each role is refused; the first message names user1 of emp1.
        OperationResult twoRoles = onTasks("delformulator", OperateOption.create(), this.tasks);
        assertEquals("emp1（E1）：制定人“user1”的任务所对应角色至少要有一个制定任务，不支持删除。", firstError(twoRoles));
        onTasks("addformulator", option(ids(this.tasks[0]), BOB), this.tasks[0]);
        // Only the task added just before has Bob as handler, so element 0 is that task.
        DynamicObject added = query(TASK, "handler", BOB)[0];
        // The added task comes first. Its deletion moves it to status 90 beside user1's task,
        // while the deletion of user1's task is refused with the at-least-one-task message.
        OperationResult last = onTasks("delformulator", OperateOption.create(), added, this.tasks[0]);
        assertEquals(Arrays.asList("user1:10", "Bob:90"), roleTasks(this.tasks[0]));
        assertEquals("emp1（E1）：制定人“user1”的任务所对应角色至少要有一个制定任务，不支持删除。", firstError(last));
    }

    @Test
    public void setAndDelCooperatorChangeTheCooperatingTasks() {
        // Making a task's own formulator (user1, 3_000_000_011L) its cooperator is refused.
        OperationResult own = onTasks("setcooperator", option(ids(this.tasks[0]), 3_000_000_011L), this.tasks[0]);
        assertEquals("emp1（E1）：“user1”已是该任务的制定人，不支持“制定人”与“协办人”相一致。", firstError(own));
        // Bob becomes cooperator on both tasks; the role of tasks[1] then carries user2's task and
        // a cooperating task for Bob.
        assertTrue(onTasks("setcooperator", option(ids(this.tasks), BOB), this.tasks).isSuccess());
        assertEquals(Arrays.asList("user2:10", "Bob:10:co"), roleTasks(this.tasks[1]));
        // Deleting the cooperator keeps Bob's cooperating task on the role but moves it to status
        // 90.
        assertTrue(onTasks("delcooperator", OperateOption.create(), this.tasks[1]).isSuccess());
        assertEquals(Arrays.asList("user2:10", "Bob:90:co"), roleTasks(this.tasks[1]));
        // With the cooperating task already at 90, a second deletion is refused as having no
        // cooperator.
        OperationResult none = onTasks("delcooperator", OperateOption.create(), this.tasks[1]);
        assertEquals("emp2（E2）：“user2”的任务当前没有协办人，不支持删除协办人。", firstError(none));
    }

    @Test
    public void addAndAdjustCooperatorAddToOrReplaceTheCooperators() {
        assertTrue(onTasks("addcooperator", option(ids(this.tasks[0]), BOB), this.tasks[0]).isSuccess());
        OperationResult twice = onTasks("addcooperator", option(ids(this.tasks[0]), BOB), this.tasks[0]);
        assertEquals("Bob U15:已是该任务的协办人，不能重复添加。", firstError(twice));
        // Adjusting to Ann moves Bob's cooperating task to 90 and adds a new cooperating task for
        // Ann, so the role ends with three rows.
        assertTrue(onTasks("adjustcooperator", option(ids(this.tasks[0]), 3_000_000_001L), this.tasks[0]).isSuccess());
        assertEquals(Arrays.asList("user1:10", "Bob:90:co", "Ann:10:co"), roleTasks(this.tasks[0]));
        // The role of tasks[1] is marked finished directly in the store, outside any operation.
        DynamicObject role = DataStore.get().load("epa_flowrurole", this.tasks[1].getLong("flowrurole.id"));
        role.set("rolestatus", FlowRuRoleStatusEnum.FINISHED.getCode());
        DataStore.get().save(role);
        // With one of the two roles finished the call as a whole fails, and tasks[1]'s role gains
        // no cooperating task.
        assertFalse(onTasks("addcooperator", option(ids(this.tasks), BOB), this.tasks).isSuccess());
        assertEquals(Arrays.asList("user2:10"), roleTasks(this.tasks[1]));
        // tasks[1] is set to PROCESSED and saved; the later "user2:30" shows that code stored as
        // 30.
        this.tasks[1].set("taskstatus", FlowRuTaskStatusEnum.PROCESSED.getCode());
        DataStore.get().save(this.tasks[1]);
        // adjustcooperator is refused as well and leaves user2's processed task as the only row of
        // the role.
        assertFalse(onTasks("adjustcooperator", option(ids(this.tasks), BOB), this.tasks).isSuccess());
        assertEquals(Arrays.asList("user2:30"), roleTasks(this.tasks[1]));
    }

    @Test
    public void setFormulatorPresetsTheRoleThatTheStartUses() {
        // Object 3 is created here, after setUp, and the start further down is its first.
        DynamicObject third = evalObj(3, false, "10", 0L, "", 0);
        // Preset role on object 3's formulate process, tied through defrole to the first role
        // entry of the first node of the workflow FORMULATE_FLOW.
        DynamicObject role = row("epa_flowrurole", 3_000_000_901L, "flowruproc", third.getLong("formulateflowins.id"),
                "defrole", DataStore.get().load("pbs_workflow", FORMULATE_FLOW).getDynamicObjectCollection("nodeentry")
                        .get(0).getDynamicObjectCollection("roleentry").get(0).getPkValue());
        // A role on objs[0]'s process, which setUp already started.
        DynamicObject started = row("epa_flowrurole", 3_000_000_902L, "flowruproc", this.objs[0].getLong("formulateflowins.id"));
        // A role on object 3's evalflowins process rather than its formulate process.
        DynamicObject moved = row("epa_flowrurole", 3_000_000_903L, "flowruproc", third.getLong("evalflowins.id"));
        OperationResult result = OperationServiceHelper.executeOperate("setformulator", "epa_flowrurole",
                new DynamicObject[]{role, started, moved}, option(ids(role, started, moved), BOB));
        // Two of the three roles are refused: the first error names emp1 because its process is
        // started, and the role on the evaluation process gets no evaluation task.
        assertEquals(2, result.getAllErrorInfo().size());
        assertEquals("emp1（E1）：制定对象已启动指标制定流程，不支持设置处理人。", firstError(result));
        assertEquals(0, query("epa_evalflowrutask", "flowrurole", moved.getPkValue()).length);
        // Bill numbers are keyed by row pk; the accepted preset role carries object 3's
        // "emp3（E3）".
        assertEquals("emp3（E3）", result.getBillNos().get(role.getPkValue()));
        // Starting object 3 afterwards gives its first formulate task to Bob, the handler preset
        // on the role.
        assertTrue(run("startformulate", OperateOption.create(), third).isSuccess());
        assertEquals(Arrays.asList("Bob:10"), roleTasks(query(TASK, "flowruproc", third.getLong("formulateflowins.id"))[0]));
        OperateOption reset = OperateOption.create();
        reset.setVariableValue("OP_SOURCE", "epa_targetformulating");
        assertTrue(run("resetformulate", reset, this.objs[1]).isSuccess());
        // The role is looked up on the process id read back after the reset, not on the one still
        // held in objs[1].
        DynamicObject resetRole = query("epa_flowrurole", "flowruproc", load(this.objs[1].getLong("id")).getLong("formulateflowins.id"))[0];
        // setformulator on the reset process succeeds and writes a task whose handler is Bob.
        assertTrue(OperationServiceHelper.executeOperate("setformulator", "epa_flowrurole", new DynamicObject[]{resetRole},
                option(ids(resetRole), BOB)).isSuccess());
        assertEquals(BOB, query(TASK, "flowrurole", resetRole.getPkValue())[0].getLong("handler"));
    }

    @Test
    public void taskPushRemindsTheOpenTasksOfFormulatingObjects() {
        // Object 3 is created after setUp and never started, and the push refuses it as not found
        // in the formulating list.
        DynamicObject joined = evalObj(3, true, "10", 0L, "", 0);
        OperationResult result = run("formulatetaskpush", OperateOption.create(), this.objs[0], joined);
        assertEquals("emp3（E3）：“指标制定>制定中”列表找不到该制定对象，请检查后再执行。", firstError(result));
        // objs[0]'s task is reminded once.
        assertEquals(1, load((Long) this.tasks[0].getPkValue()).getInt("remindcount"));
        // Saves user 3_000_000_012L, named user2 like objs[1]'s formulator, with enable "0"; the
        // next push refuses objs[1] because that account is disabled.
        row("bos_user", 3_000_000_012L, "name", "user2", "enable", "0");
        OperationResult disabled = run("formulatetaskpush", OperateOption.create(), this.objs[1]);
        assertEquals("emp2（E2）：制定人“user2”的系统账号已被禁用，其任务状态为“已挂起”，不支持催办。", firstError(disabled));
    }

    @Test
    public void resetFormulateGivesANewProcessAndRefusesObjectsNotInTheList() {
        OperateOption option = OperateOption.create();
        // OP_SOURCE names the formulating list; it is switched to "epa_targetformulated" further
        // down for the completed-object check.
        option.setVariableValue("OP_SOURCE", "epa_targetformulating");
        DynamicObject joined = evalObj(3, true, "10", 0L, "", 0);
        OperationResult result = run("resetformulate", option, this.objs[0], joined);
        // Only the joined object is refused; objs[0] is reset.
        assertEquals(1, result.getAllErrorInfo().size());
        assertEquals("emp3（E3）：“指标制定>制定中”列表找不到该制定对象，不支持重置流程。", firstError(result));
        DynamicObject reset = load(this.objs[0].getLong("id"));
        // Assessment, node and process status all return to "10".
        assertEquals("10", reset.getString("assessstaus"));
        assertEquals("10", reset.getString("nodestatus"));
        assertEquals("10", reset.getString("formulateflowins.procstatus"));
        // The query uses the process id held before the reset, and no task remains on it.
        assertEquals(0, query(TASK, "flowruproc", this.objs[0].getLong("formulateflowins.id")).length);
        // The reset object can be started again, giving a running process with a task at WAITING.
        assertTrue(run("startformulate", OperateOption.create(), reset).isSuccess());
        DynamicObject restarted = load(this.objs[0].getLong("id"));
        assertEquals(FlowRuProcStatusEnum.RUNNING.getCode(), restarted.getString("formulateflowins.procstatus"));
        assertEquals(FlowRuTaskStatusEnum.WAITING.getCode(),
                query(TASK, "flowruproc", restarted.getLong("formulateflowins.id"))[0].getString("taskstatus"));
        // Object 4's formulateflow is cleared and saved, so the reset finds no default formulate
        // flow.
        DynamicObject noFlow = evalObj(4, true, "20", 1L, "20", 1);
        noFlow.set("formulateflow", null);
        DataStore.get().save(noFlow);
        assertEquals("emp4（E4）：评估活动没有默认的指标制定流程，不支持重置。", firstError(run("resetformulate", option, noFlow)));
        option.setVariableValue("OP_SOURCE", "epa_targetformulated");
        DynamicObject done = load(this.objs[1].getLong("id"));
        // done is changed only in memory and never saved; with node and assessment status 30 the
        // reset refuses it as already assessed.
        done.set("nodestatus", "30");
        done.set("assessstaus", "30");
        assertEquals("emp2（E2）：制定对象已经完成考核，不支持重置。", firstError(run("resetformulate", option, done)));
    }

    @Test
    public void returnFormulateReopensAHandledTaskOnly() {
        // Area instance whose sumweight is checked to stay null after the returns below.
        row("epa_genareains", 3_000_000_601L);
        // objs[1] is linked to that area through a new area entry and saved.
        this.objs[1].getDynamicObjectCollection("areaentry").addNew().set("areains", 3_000_000_601L);
        DataStore.get().save(this.objs[1]);
        // View lock on tasks[1] held by user 3_000_000_012L (user2).
        row("epa_taskviewlock", 3_000_000_602L, "task", this.tasks[1].getPkValue(), "user", 3_000_000_012L);
        // tasks[0] is moved to 30 and saved; tasks[1] keeps its status from the start.
        this.tasks[0].set("taskstatus", "30");
        DataStore.get().save(this.tasks[0]);
        OperateOption option = OperateOption.create();
        option.setVariableValue("reason", "too low");
        // One error only: tasks[1] is refused because its status is pending, while tasks[0] is
        // reopened.
        OperationResult result = onTasks("returnformulate", option, this.tasks);
        assertEquals(1, result.getAllErrorInfo().size());
        assertEquals("emp2（E2）：“user2”的任务状态为“待处理”，不支持退回。", firstError(result));
        DynamicObject reopened = load((Long) this.tasks[0].getPkValue());
        assertEquals("10", reopened.getString("taskstatus"));
        assertEquals("too low", reopened.getString("reason"));
        // The refused task keeps its lock row.
        assertEquals(1, query("epa_taskviewlock", "task", this.tasks[1].getPkValue()).length);
        assertNull(load(3_000_000_601L).getBigDecimal("sumweight"));
        this.tasks[0].set("taskstatus", "70"); // a status the return service blocks
        DataStore.get().save(this.tasks[0]);
        // With tasks[0] at 70 both tasks are refused, and the area's sumweight stays null.
        assertEquals(2, onTasks("returnformulate", option, this.tasks).getAllErrorInfo().size());
        assertNull(load(3_000_000_601L).getBigDecimal("sumweight"));
    }
}
