/*
 * Tests the operations on indicator rows of cross-evaluation tasks. It builds on the started
 * evaluation from EvalTaskOpTest and adds a MANAGER copy of task1. Task1 then carries indicators A
 * and B, task2 carries A, and the manager task carries A. Each operation receives a mix of rows
 * that pass and rows that are refused. The tests check the error messages and the stored rows and
 * tasks afterwards.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evalschedule;

import static kd.opmc.epa.opplugin.web.activitymanage.FlowFixture.*;
import static kd.opmc.epa.opplugin.web.activitymanage.evalschedule.EvalTaskOpTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuntime;

/** The jobs on the indicator rows (epa_evaltaskentry) of cross-evaluation tasks. */
public class EvalCrossOpTest {
    static final String ENTRY = "epa_evaltaskentry";
    /**
     * Two indicator ids; IND_A is shared by three tasks, while IND_B exists only on task1.
     */
    static final long IND_A = 3_000_000_901L;
    static final long IND_B = 3_000_000_902L;

    private DynamicObject managerTask;
    private DynamicObject a1;
    private DynamicObject b1;
    private DynamicObject a2;
    private DynamicObject aManager;

    /**
     * The order matters: startEvaluation must fill task1 and task2 before the copy and the entry
     * rows refer to their primary keys.
     */
    @Before
    public void setUp() {
        DataStore.get().clear();
        startEvaluation();
        // Passing false makes this an ordinary evaluator task; the cooperator test below passes
        // true instead.
        managerTask = FlowRuntime.copyTask(task1, MANAGER, false);
        a1 = row(ENTRY, 3_000_003_001L, "rutask", task1.getPkValue(), "indicator", IND_A);
        b1 = row(ENTRY, 3_000_003_002L, "rutask", task1.getPkValue(), "indicator", IND_B);
        a2 = row(ENTRY, 3_000_003_003L, "rutask", task2.getPkValue(), "indicator", IND_A);
        aManager = row(ENTRY, 3_000_003_004L, "rutask", managerTask.getPkValue(), "indicator", IND_A);
    }

    @Test
    public void deleteEvalCrossKeepsTheLastOpenEvaluatorOfAnIndicator() {
        // b1 is refused because task1 is the only task carrying IND_B. aManager is deleted because
        // task1 and task2 still cover IND_A.
        OperationResult result = runOn(ENTRY, "deleteevalcross", OperateOption.create(), aManager, b1);
        assertEquals(Arrays.asList("emp1（E1）：评估人“user1”是该指标最后一位未完成评估的评估人，不支持删除。"), messages(result));
        assertNull(load(aManager.getLong("id")));
        // After losing its only row, the manager task itself is gone.
        assertNull("a task left without indicators is removed", load(managerTask.getLong("id")));
    }

    @Test
    public void modifyEvalCrossMovesTheIndicatorToTheUsersTaskInTheRole() {
        // b1 moves to the manager task that already exists in task1's role. a2 lies in the other
        // process, so it gets a new task handled by MANAGER, and the emptied task2 is deleted.
        OperationResult result = runOn(ENTRY, "modifyevalcross", option("evaluaties", "[" + MANAGER + "]"), b1, a2);
        assertTrue(result.isSuccess());
        assertEquals(managerTask.getPkValue(), load(b1.getLong("id")).getLong("rutask.id"));
        DynamicObject newTask = load(a2.getLong("id")).getDynamicObject("rutask");
        assertEquals(MANAGER, newTask.getLong("handler.id"));
        assertNull(load(task2.getLong("id")));
        // Without the evaluaties variable, the operation is refused before any row is touched.
        assertEquals(Arrays.asList("请选择评估人。"), messages(runOn(ENTRY, "modifyevalcross", OperateOption.create(), a1)));
    }

    @Test
    public void returnEvalCrossNeedsAReasonAndReopensTheSubmittedTask() {
        set(task1, "taskstatus", "30");
        assertEquals(Arrays.asList("emp1（E1）：请填写退回原因。"), messages(runOn(ENTRY, "returnevalcross", OperateOption.create(), a1)));
        // With a reason, a1's task is reopened to "10". Only the returned row is flagged, and b1
        // on the same task stays unflagged.
        assertTrue(runOn(ENTRY, "returnevalcross", option("reason", "redo A"), a1).isSuccess());
        assertEquals("10", load(task1.getLong("id")).getString("taskstatus"));
        assertTrue(load(a1.getLong("id")).getBoolean("isreturn"));
        assertEquals(false, load(b1.getLong("id")).getBoolean("isreturn"));
    }

    @Test
    public void evalIndicatorTaskPushRemindsOnlyOpenTasks() {
        set(task2, "taskstatus", "30");
        // a1 and b1 share task1, yet its remindcount ends at 1, so reminders are counted per task,
        // not per row; a2 is refused because task2 is "30".
        OperationResult result = runOn(ENTRY, "evalindicatortaskpush", OperateOption.create(), a1, b1, a2);
        assertEquals(Arrays.asList("emp2（E2）：评估人“user2”在当前节点的评估任务状态为“已处理”，不支持催办。"), messages(result));
        assertEquals(1, load(task1.getLong("id")).getInt("remindcount"));
    }

    @Test
    public void evalCrossDelCooperatorRemovesTheCooperatorsOfTheRowsTasks() {
        // The cooperator task on task1 is the only cooperator; a2's task has none, which gives one
        // message that names no one.
        DynamicObject cooperator = FlowRuntime.copyTask(task1, 3_000_000_012L, true);
        OperationResult result = runOn(ENTRY, "evalcrossdelcooperator", OperateOption.create(), a1, a2);
        assertEquals(Arrays.asList("选中了没有协办人的数据，请重新选择。"), messages(result));
        assertEquals(FlowRuTaskStatusEnum.EXPIRED.getCode(), load(cooperator.getLong("id")).getString("taskstatus"));
    }
}
