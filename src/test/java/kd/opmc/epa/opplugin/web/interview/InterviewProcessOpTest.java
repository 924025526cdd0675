/*
 * Drives interview operations through InterviewFixture.run against the in-memory DataStore and
 * checks the joined error text and the stored rows afterward. Fixture helpers seed interview
 * objects with their tasks and handlers. Each error line is expected as the row's primary key, a
 * colon, the message and a newline. Lines come in input order, so a row that passes adds nothing
 * to the text.
 */
package kd.opmc.epa.opplugin.web.interview;

import static kd.opmc.epa.opplugin.web.activitymanage.interview.InterviewFixture.ANN;
import static kd.opmc.epa.opplugin.web.activitymanage.interview.InterviewFixture.BOB;
import static kd.opmc.epa.opplugin.web.activitymanage.interview.InterviewFixture.CID;
import static kd.opmc.epa.opplugin.web.activitymanage.interview.InterviewFixture.interview;
import static kd.opmc.epa.opplugin.web.activitymanage.interview.InterviewFixture.messages;
import static kd.opmc.epa.opplugin.web.activitymanage.interview.InterviewFixture.objId;
import static kd.opmc.epa.opplugin.web.activitymanage.interview.InterviewFixture.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.opmc.epa.opplugin.web.activitymanage.interview.InterviewFixture;

public class InterviewProcessOpTest {
    private static final String TASK = "epa_interflowrutask";
    private static final String OBJ = "epa_interviewobj";

    @Before
    public void setUp() {
        // Each test starts from an empty store, so fixed ids such as objId(1) never meet rows left
        // by another test.
        DataStore.get().clear();
        InterviewFixture.users();
    }

    @Test
    public void delHandlerExpiresOpenTasksButKeepsTheLastHandler() {
        DynamicObject[] tasks = interview(1, "20", "20", ANN, "10", BOB, "10", CID, "30");
        DynamicObject[] single = interview(2, "20", "20", ANN, "10");
        // Removes the handlers of the first and third tasks. The third task, Cid's, was seeded
        // with status 30 and is expected to be refused. The first task is set to 90, and the
        // untouched second task stays at 10.
        OperationResult result = run(TASK, "interviewdelhandler", OperateOption.create(), (Long) tasks[0].getPkValue(),
                (Long) tasks[2].getPkValue());
        assertEquals(tasks[2].getPkValue() + ": emp1（E1）：处理人“Cid U3”的面谈任务状态为“已处理”，不支持删除处理人。\n", messages(result));
        assertEquals("90", DataStore.get().load(TASK, tasks[0].getPkValue()).getString("taskstatus"));
        assertEquals("10", DataStore.get().load(TASK, tasks[1].getPkValue()).getString("taskstatus"));
        // A second single-handler interview shows that each row is checked on its own, with both
        // refusals returned in input order.
        DynamicObject[] other = interview(3, "20", "20", BOB, "10");
        result = run(TASK, "interviewdelhandler", OperateOption.create(), (Long) single[0].getPkValue(), (Long) other[0].getPkValue());
        assertEquals(single[0].getPkValue() + ": emp2（E2）：处理人“Ann U1”为当前角色上的唯一有效处理人，不支持删除处理人。\n"
                + other[0].getPkValue() + ": emp3（E3）：处理人“Bob U2”为当前角色上的唯一有效处理人，不支持删除处理人。\n", messages(result));
    }

    @Test
    public void resetFromTheInterviewingListPreCreatesTheProcessAgain() {
        DynamicObject[] tasks = interview(1, "20", "20", ANN, "10");
        interview(2, "10", "10");
        OperateOption option = OperateOption.create();
        // OP_SOURCE names the list the reset is started from; objId(2), seeded with status 10, is
        // refused as absent from that list.
        option.setVariableValue("OP_SOURCE", "epa_interviewingobj");
        OperationResult result = run(OBJ, "resetinterviewprocess", option, objId(1), objId(2));
        assertEquals(objId(2) + ": emp2（E2）：“面谈中”列表找不到该数据，请检查后再执行。\n", messages(result));
        // The accepted object is expected back at interview status 10, with its old task deleted
        // and the process row stored at objId(1) + 100 gone. It also gets a fresh process with
        // status 10 that points back at the object.
        DynamicObject obj = DataStore.get().load(OBJ, objId(1));
        assertEquals("10", obj.getString("interstatus"));
        assertNull(DataStore.get().load(TASK, tasks[0].getPkValue()));
        assertNull(DataStore.get().load("epa_flowruproc", objId(1) + 100));
        DynamicObject proc = obj.getDynamicObject("interflowins");
        assertEquals("10", proc.getString("procstatus"));
        assertEquals(objId(1), proc.getLong("actevalobj"));
    }

    @Test
    public void resetFromTheInterviewedListNeedsAnEndedProcess() {
        // Object 2 is expected to be refused for a process that has not ended and to keep
        // interview status 50, while object 1 is reset to 10.
        interview(1, "30", "30", ANN, "30");
        interview(2, "50", "20", ANN, "10");
        OperateOption option = OperateOption.create();
        option.setVariableValue("OP_SOURCE", "epa_interviewedobj");
        OperationResult result = run(OBJ, "resetinterviewprocess", option, objId(1), objId(2));
        assertEquals(objId(2) + ": emp2（E2）：流程状态为“已结束”的数据才能重置。\n", messages(result));
        assertEquals("10", DataStore.get().load(OBJ, objId(1)).getString("interstatus"));
        assertEquals("50", DataStore.get().load(OBJ, objId(2)).getString("interstatus"));
    }
}
