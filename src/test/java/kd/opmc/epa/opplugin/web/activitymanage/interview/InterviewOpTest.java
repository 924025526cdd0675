/*
 * Runs the interview operations for setting handlers, adjusting, returning and pushing tasks
 * against data from InterviewFixture. The tests check both the per-row error text and the stored
 * task rows afterwards. Each test starts from a cleared store with the three fixture users and
 * builds interview objects with given interview and process statuses and handler/status pairs. It
 * runs an operation through InterviewFixture.run and compares messages(result) as full text.
 */
package kd.opmc.epa.opplugin.web.activitymanage.interview;

import static kd.opmc.epa.opplugin.web.activitymanage.FlowFixture.row;
import static kd.opmc.epa.opplugin.web.activitymanage.interview.InterviewFixture.ANN;
import static kd.opmc.epa.opplugin.web.activitymanage.interview.InterviewFixture.BOB;
import static kd.opmc.epa.opplugin.web.activitymanage.interview.InterviewFixture.CID;
import static kd.opmc.epa.opplugin.web.activitymanage.interview.InterviewFixture.interview;
import static kd.opmc.epa.opplugin.web.activitymanage.interview.InterviewFixture.messages;
import static kd.opmc.epa.opplugin.web.activitymanage.interview.InterviewFixture.returnStr;
import static kd.opmc.epa.opplugin.web.activitymanage.interview.InterviewFixture.roleId;
import static kd.opmc.epa.opplugin.web.activitymanage.interview.InterviewFixture.run;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;

public class InterviewOpTest {
    private static final String TASK = "epa_interflowrutask";

    @Before
    public void setUp() {
        DataStore.get().clear();
        InterviewFixture.users();
    }

    /**
     * Re-reads a task from the store, since the arrays from interview hold the rows as first
     * saved.
     */
    private static DynamicObject task(DynamicObject row) {
        return DataStore.get().load(TASK, row.getPkValue());
    }

    @Test
    public void setHandlerAssignsInterviewersOnlyOnANotStartedProcess() {
        // Object 1 has interview status "10", process status "10" and Ann's task at "50"; object 2
        // differs in its interview status "20".
        interview(1, "10", "10", ANN, "50");
        interview(2, "20", "10", ANN, "10");
        OperationResult result = run("epa_flowrurole", "interviewsethandler",
                returnStr(Arrays.asList(roleId(1), roleId(2)), BOB, CID), roleId(1), roleId(2));
        // Only role 2 is refused, keyed by its role id.
        assertEquals(roleId(2) + ": emp2（E2）：该对象已不在待面谈列表，无法设置，请刷新。\n", messages(result));
        DynamicObject[] tasks = DataStore.get().query(TASK, new QFilter[] {new QFilter("flowrurole", "=", roleId(1))});
        // Role 1 ends with exactly Bob's and Cid's tasks; Ann's task is no longer on it.
        assertEquals(2, tasks.length);
        assertEquals(BOB, tasks[0].getLong("handler.id"));
        assertEquals(CID, tasks[1].getLong("handler.id"));
        // The task of Cid, the disabled user, carries status "50".
        assertEquals("50", tasks[1].getString("taskstatus"));
        OperateOption option = returnStr(Arrays.asList(roleId(1), roleId(2)), BOB);
        option.setVariableValue("OP_SOURCE", "epa_interviewobj");
        // Running from the interview object list with only Bob gives the same error text, and role
        // 2 keeps Ann's task.
        assertEquals(messages(result), messages(run("epa_flowrurole", "interviewsethandler", option, roleId(1), roleId(2))));
        assertEquals(ANN, DataStore.get().query(TASK, new QFilter[] {new QFilter("flowrurole", "=", roleId(2))})[0].getLong("handler.id"));
    }

    @Test
    public void adjustGivesOpenTasksToTheNewHandlerAndReleasesTheLock() {
        DynamicObject[] tasks = interview(1, "20", "20", ANN, "10");
        DynamicObject[] handled = interview(2, "20", "20", BOB, "30");
        row("epa_taskviewlock", 3_000_009_001L, "task", tasks[0].getPkValue(), "user", ANN);
        // selectIds is left empty while select_size gives 2, the number of rows passed.
        OperateOption option = returnStr(Collections.emptyList(), CID);
        option.setVariableValue("select_size", "2");
        // Ann's open task and Bob's task at "30".
        OperationResult result = run(TASK, "interviewadjust", option, (Long) tasks[0].getPkValue(), (Long) handled[0].getPkValue());
        assertEquals(handled[0].getPkValue() + ": emp2（E2）：“Bob”的任务状态为“已处理”，不支持调整处理人。\n", messages(result));
        assertEquals(CID, task(tasks[0]).getLong("handler.id"));
        assertEquals(BOB, task(handled[0]).getLong("handler.id"));
        // The lock on Ann's task is gone after the task moves to Cid; no lock rows remain.
        assertEquals(0, DataStore.get().query("epa_taskviewlock", null).length);
    }

    @Test
    public void adjustRefusesTasksOfOneRoleAndAHandlerAlreadyOnTheRole() {
        // Two open tasks on the same role of one object.
        DynamicObject[] tasks = interview(1, "20", "20", ANN, "10", BOB, "10");
        OperateOption option = returnStr(Collections.emptyList(), CID);
        option.setVariableValue("select_size", "2");
        OperationResult result = run(TASK, "interviewadjust", option, (Long) tasks[0].getPkValue(), (Long) tasks[1].getPkValue());
        // Both tasks are refused, one error each, since they share object and role.
        assertEquals(2, result.getAllErrorInfo().size());
        assertEquals("emp1（E1）：不支持对“面谈对象”、“角色”均一致的面谈任务调整为同一个处理人。", result.getAllErrorInfo().get(0).getMessage());
        option = returnStr(Collections.emptyList(), BOB);
        option.setVariableValue("select_size", "1");
        // Bob already holds a task on that role; this message carries no employee prefix.
        result = run(TASK, "interviewadjust", option, (Long) tasks[0].getPkValue());
        assertEquals(tasks[0].getPkValue() + ": “Bob”已是当前角色的处理人。\n", messages(result));
        assertEquals(ANN, task(tasks[0]).getLong("handler.id"));
    }

    @Test
    public void returnReopensHandledTasksOnly() {
        // Object 1 has Ann's task at "30" and Bob's at "10"; object 2 has interview status "30".
        DynamicObject[] tasks = interview(1, "20", "20", ANN, "30", BOB, "10");
        DynamicObject[] done = interview(2, "30", "30", ANN, "30");
        OperateOption option = OperateOption.create();
        option.setVariableValue("reason", "again");
        OperationResult result = run(TASK, "interviewreturn", option, (Long) tasks[0].getPkValue(), (Long) tasks[1].getPkValue(),
                (Long) done[0].getPkValue());
        // Bob's pending task and the task of the object no longer in interviewing are refused.
        assertEquals(tasks[1].getPkValue() + ": emp1（E1）：面谈人“Bob”的任务状态为“待处理”，不支持退回。\n"
                + done[0].getPkValue() + ": emp2（E2）：已不在“面谈中”，不支持退回。\n", messages(result));
        // Ann's task reopens to "10" and stores the reason.
        assertEquals("10", task(tasks[0]).getString("taskstatus"));
        assertEquals("again", task(tasks[0]).getString("reason"));
        assertEquals("30", task(done[0]).getString("taskstatus"));
    }

    @Test
    public void taskPushRemindsOpenTasksOfEnabledHandlers() {
        // Ann open, Bob at "30", and Cid open but disabled.
        DynamicObject[] tasks = interview(1, "20", "20", ANN, "10", BOB, "30", CID, "10");
        OperationResult result = run(TASK, "interviewtaskpush", OperateOption.create(), (Long) tasks[0].getPkValue(),
                (Long) tasks[1].getPkValue(), (Long) tasks[2].getPkValue());
        assertEquals(tasks[1].getPkValue() + ": emp1（E1）：处理人“Bob”在当前节点的面谈任务状态为“已处理”，不支持催办。\n"
                + tasks[2].getPkValue() + ": emp1（E1）：处理人“Cid”已经被禁用，任务状态为“已挂起”，不支持催办。\n", messages(result));
        // Only Ann's task is reminded; Cid's count stays 0.
        assertEquals(1, task(tasks[0]).getInt("remindcount"));
        assertEquals(0, task(tasks[2]).getInt("remindcount"));
    }
}
