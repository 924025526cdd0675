/*
 * Tests rollbackhandler, which reopens the formulate task named by the "ruTaskId" option and
 * stores the "backReason" text on it. setUp starts an object's formulate process, sets its node
 * status to "30" and attaches a performance file whose bill number "F1" appears in the messages.
 * It keeps the first task, and each test then sets the task and process state it needs.
 */
package kd.opmc.epa.opplugin.web.activitymanage.targetformulate;

import static kd.opmc.epa.opplugin.web.activitymanage.FlowFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public class RollbackHandlerOpTest {
    private DynamicObject obj;
    private DynamicObject task;

    /** A formulated object whose formulate process finished with its first task handled. */
    @Before
    public void setUp() {
        DataStore.get().clear();
        activity(1L, 4L);
        this.obj = evalObj(1, true, "10", 0L, "", 0);
        run("startformulate", OperateOption.create(), this.obj);
        // Reloaded so formulateflowins refers to the started process before the changes below are
        // saved.
        this.obj = load(this.obj.getLong("id"));
        this.obj.set("nodestatus", "30");
        // perffile takes the pk of the saved file row; error text shows it as "emp1（F1）".
        this.obj.set("perffile", row("hrpm_perffile", 3_000_000_031L, "name", "emp1", "billno", "F1").getPkValue());
        DataStore.get().save(this.obj);
        this.task = query("epa_formulateflowrutask", "flowruproc", this.obj.getLong("formulateflowins.id"))[0];
    }

    private OperationResult rollback(String reason) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("ruTaskId", String.valueOf(this.task.getPkValue()));
        option.setVariableValue("backReason", reason);
        return run("rollbackhandler", option, this.obj);
    }

    @Test
    public void rollbackReopensTheChosenTask() {
        this.task.set("taskstatus", "30");
        DataStore.get().save(this.task);
        // The process is reached through the object and saved at "30" together with the task at
        // "30".
        DynamicObject proc = this.obj.getDynamicObject("formulateflowins");
        proc.set("procstatus", "30");
        DataStore.get().save(proc);
        OperationResult result = rollback("too low");
        assertTrue(result.isSuccess());
        // The summary counts the one object: one returned, none failed.
        assertEquals("共1条数据，退回成功1条，失败0条", result.getMessage());
        DynamicObject reopened = load((Long) this.task.getPkValue());
        assertEquals("10", reopened.getString("taskstatus"));
        assertEquals("too low", reopened.getString("reason"));
        // The process goes back to "20" and the object's node status to "20".
        assertEquals("20", load((Long) proc.getPkValue()).getString("procstatus"));
        assertEquals("20", load(this.obj.getLong("id")).getString("nodestatus"));
    }

    @Test
    public void rollbackNeedsAReasonAndAHandledTask() {
        // An empty reason is refused with a plain message, without the count summary.
        OperationResult noReason = rollback("");
        assertFalse(noReason.isSuccess());
        assertEquals("退回原因不能为空。", noReason.getMessage());
        // The task keeps its status from the start, which the message calls pending, so the
        // summary counts one failure and adds the object's line.
        OperationResult openTask = rollback("too low");
        assertFalse(openTask.isSuccess());
        assertEquals("共1条数据，退回成功0条，失败1条\nemp1（F1）：任务状态为“待处理”，不能退回。", openTask.getMessage());
        // The object's node status stays at "30".
        assertEquals("30", load(this.obj.getLong("id")).getString("nodestatus"));
    }
}
