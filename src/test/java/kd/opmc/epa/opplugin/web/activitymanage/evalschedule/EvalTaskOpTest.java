/*
 * Provides the shared fixture and helpers that EvalCrossOpTest and ResetEvalOpTest import
 * statically, and tests the operations on whole evaluation tasks. startEvaluation builds an
 * activity and two objects, runs "startevaluated", and stores the first task of each new process
 * in the static fields task1 and task2. Every setUp clears the store before calling it, so the
 * fields always point at tasks of the current test. Each test sets up a passing task next to a
 * refused one, then checks the messages in order and the stored state.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evalschedule;

import static kd.opmc.epa.opplugin.web.activitymanage.FlowFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuntime;

/** The jobs on evaluation tasks, on processes made by starting the evaluation of two objects. */
public class EvalTaskOpTest {
    static final String TASK = "epa_evalflowrutask";

    /**
     * These are static so other test classes can use them after calling startEvaluation; each call
     * overwrites them.
     */
    static DynamicObject task1;
    static DynamicObject task2;

    @Before
    public void setUp() {
        DataStore.get().clear();
        startEvaluation();
    }

    /**
     * Element [0] of each query is taken after a successful start. An empty result would throw
     * ArrayIndexOutOfBoundsException rather than fail an assertion.
     */
    static void startEvaluation() {
        activity(1L, 4L);
        DynamicObject first = evalObj(1, true, "20", 1L, "30", 1);
        DynamicObject second = evalObj(2, true, "20", 1L, "30", 1);
        assertTrue(run("startevaluated", OperateOption.create(), first, second).isSuccess());
        task1 = query(TASK, "flowruproc", first.getLong("evalflowins.id"))[0];
        task2 = query(TASK, "flowruproc", second.getLong("evalflowins.id"))[0];
    }

    /**
     * Takes the entity before the operation key, which is the reverse of executeOperate's argument
     * order.
     */
    static OperationResult runOn(String entity, String opKey, OperateOption option, DynamicObject... rows) {
        return OperationServiceHelper.executeOperate(opKey, entity, rows, option);
    }

    /**
     * Sets a single variable; callers that need more variables add them to the returned option, as
     * ResetEvalOpTest does with nodeindex.
     */
    static OperateOption option(String name, String value) {
        OperateOption option = OperateOption.create();
        option.setVariableValue(name, value);
        return option;
    }

    /**
     * Saves and then reloads, so callers work with the stored copy and later operations see the
     * new value.
     */
    static DynamicObject set(DynamicObject row, String field, Object value) {
        row.set(field, value);
        DataStore.get().save(row);
        return DataStore.get().load(row.getDataEntityType().getName(), row.getPkValue());
    }

    /**
     * Keeps the order of the result's error list, which lets tests compare whole lists with
     * Arrays.asList.
     */
    static List<String> messages(OperationResult result) {
        return result.getAllErrorInfo().stream().map(info -> info.getMessage()).collect(Collectors.toList());
    }

    @Test
    public void deleteEvalTaskKeepsTheLastOpenEvaluatorOfARole() {
        // The copy gives task1's role a second open evaluator, so deleting task1 is allowed. task2
        // is alone in its role and is refused.
        DynamicObject second = FlowRuntime.copyTask(task1, MANAGER, false);
        OperationResult result = runOn(TASK, "deleteevaltask", OperateOption.create(), task1, task2);
        assertEquals(Arrays.asList("emp2（E2）：评估人“user2”是该评估角色最后一位未完成评估的评估人，不支持删除。"), messages(result));
        assertNull(load(task1.getLong("id")));
        assertEquals(MANAGER, load(second.getLong("id")).getLong("handler.id"));
    }

    @Test
    public void modifyEvalPersonHandsTheTaskToTheFirstUserAndAddsTheOthers() {
        DynamicObject processed = set(task2, "taskstatus", "30");
        // The list holds two user ids. task1 is handed to the first id, MANAGER, and a task is
        // added for the second, which leaves two live tasks in the role. The processed task2 is
        // refused.
        OperationResult result = runOn(TASK, "modifyevalperson", option("evaluaties", "[" + MANAGER + ",3000000012]"), task1, processed);
        assertEquals(Arrays.asList("emp2（E2）：评估人“user2”在当前节点的评估任务状态为“已处理”，不支持调整。"), messages(result));
        assertEquals(MANAGER, load(task1.getLong("id")).getLong("handler.id"));
        assertEquals(2, FlowRuntime.liveTasksOfRole(TASK, task1.getLong("flowrurole.id")).size());
    }

    @Test
    public void sendEvalTaskDispatchesOnlyWaitingToBeSentTasks() {
        // "40" is the waiting-to-be-sent state; sending turns it into "10", while task2 has
        // already left that state and is refused.
        DynamicObject notSent = set(task1, "taskstatus", "40");
        OperationResult result = runOn(TASK, "sendevaltask", OperateOption.create(), notSent, task2);
        assertEquals(Arrays.asList("emp2（E2）：评估人“user2”在当前节点的评估任务已不在“等待中”。"), messages(result));
        assertEquals("10", load(task1.getLong("id")).getString("taskstatus"));
    }

    @Test
    public void sendAndPushFormulateTasksOnlyOfObjectsInTargetFormulating() {
        // This moves object 1 into target formulating (node 1, index 1, node status "20"), so only
        // its formulate task may be sent.
        DynamicObject formulating = load(3_000_001_001L);
        formulating.set("assessnode", 1L);
        formulating.set("nodeindex", 1);
        formulating = set(formulating, "nodestatus", "20");
        DynamicObject sendable = row("epa_formulateflowrutask", 3_000_002_001L, "flowruproc", formulating.getLong("formulateflowins.id"),
                "handler", 3_000_000_011L, "taskstatus", "40");
        // This task points at a different process, whose object is not in formulating, and it
        // produces the emp2 refusal.
        DynamicObject formulated = row("epa_formulateflowrutask", 3_000_002_002L, "flowruproc", 3_000_001_102L,
                "handler", 3_000_000_012L, "taskstatus", "40");
        // OP_SOURCE "formulate" sends the same operation keys against formulate tasks instead of
        // evaluation tasks.
        OperationResult sent = runOn("epa_formulateflowrutask", "sendevaltask", option("OP_SOURCE", "formulate"), sendable, formulated);
        assertEquals(Arrays.asList("emp2（E2）：制定对象的考核进度已不在“指标制定-制定中”，不支持发送制定任务。"), messages(sent));
        assertEquals("10", load(sendable.getLong("id")).getString("taskstatus"));
        // The task is reloaded so that the push sees the "10" status written by the send.
        assertTrue(runOn("epa_formulateflowrutask", "evaltaskpush", option("OP_SOURCE", "formulate"), load(sendable.getLong("id"))).isSuccess());
        assertEquals(1, load(sendable.getLong("id")).getInt("remindcount"));
    }

    @Test
    public void evalTaskPushRemindsOpenTasksAndRefusesFinishedOrSuspendedOnes() {
        // Disabling user2's account makes task2 count as suspended, so its reminder is refused
        // with the suspended message.
        row("bos_user", 3_000_000_012L, "name", "user2", "enable", false);
        DynamicObject processed = FlowRuntime.copyTask(task1, MANAGER, false);
        processed = set(processed, "taskstatus", "30");
        // Only task1 is both open and active; the suspended task2 and the processed manager copy
        // each give one message, in input order.
        OperationResult result = runOn(TASK, "evaltaskpush", OperateOption.create(), task1, task2, processed);
        assertEquals(Arrays.asList("emp2（E2）：评估人“user2”的系统账号已被禁用，其任务状态为“已挂起”，不支持催办。",
                "emp1（E1）：评估人“Ann”在当前节点的评估任务状态为“已处理”，不支持催办。"), messages(result));
        assertEquals(1, load(task1.getLong("id")).getInt("remindcount"));
    }

    @Test
    public void evalDelCooperatorRemovesTheCooperatorsOfTasksThatHaveSome() {
        // Passing true creates a cooperator on task1 only; task2 has none and produces the single
        // message.
        DynamicObject cooperator = FlowRuntime.copyTask(task1, MANAGER, true);
        OperationResult result = runOn(TASK, "evaldelcooperator", OperateOption.create(), task1, task2);
        assertEquals(Arrays.asList("选中了没有协办人的数据，请重新选择。"), messages(result));
        assertEquals(FlowRuTaskStatusEnum.EXPIRED.getCode(), load(cooperator.getLong("id")).getString("taskstatus"));
    }

    @Test
    public void returnEvalReopensSubmittedTasksOrNoneAtAll() {
        DynamicObject submitted = set(task1, "taskstatus", "30");
        // Mixing the submitted task1 with the still open task2 refuses the whole batch: task1
        // keeps "30", so no row is returned.
        OperationResult refused = runOn(TASK, "returneval", option("reason", "redo"), submitted, task2);
        assertFalse(refused.isSuccess());
        assertEquals("30", load(task1.getLong("id")).getString("taskstatus"));
        // Alone, the submitted task is reopened to "10" and the reason is stored on it.
        assertTrue(runOn(TASK, "returneval", option("reason", "redo"), submitted).isSuccess());
        assertEquals("10", load(task1.getLong("id")).getString("taskstatus"));
        assertEquals("redo", load(task1.getLong("id")).getString("reason"));
    }
}
