/*
 * Checks startevaluated: objects move to node 4 with node status "50" and a running evaluation
 * process holding one task for the employee's user, in batches sized by the START_EVALUATE config;
 * objects still being formulated or already starting are refused and get no task.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evaluated;

import static kd.opmc.epa.opplugin.web.activitymanage.FlowFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public class StartEvaluatedOpTest {
    @Before
    public void setUp() {
        DataStore.get().clear();
        activity(1L, 4L);
    }

    @Test
    public void startEvaluatedStartsEvalProcessesInBatchesOfTheConfiguredSize() {
        // A batch size of 1 puts the two objects into two batch tasks with different batch
        // numbers.
        row("pbs_batchdataconfig", 3_000_000_701L, "number", "START_EVALUATE", "num", 1);
        DynamicObject first = evalObj(1, true, "20", 1L, "30", 1);
        DynamicObject second = evalObj(2, true, "20", 1L, "30", 1);
        OperationResult result = run("startevaluated", OperateOption.create(), first, second);
        assertEquals(0, result.getAllErrorInfo().size());
        for (DynamicObject old : new DynamicObject[]{first, second}) {
            DynamicObject obj = load(old.getLong("id"));
            assertEquals(4L, obj.getLong("assessnode.id"));
            assertEquals("50", obj.getString("nodestatus"));
            assertEquals(2, obj.getInt("nodeindex"));
            assertEquals("10", obj.getString("startstatus"));
            DynamicObject proc = obj.getDynamicObject("evalflowins");
            assertEquals("20", proc.getString("procstatus"));
            DynamicObject[] tasks = query("epa_evalflowrutask", "flowruproc", proc.getPkValue());
            assertEquals(1, tasks.length);
            // The only task goes to the user linked to the object's employee.
            assertEquals(obj.getLong("employee.user.id"), tasks[0].getLong("handler.id"));
        }
        DynamicObject[] batches = DataStore.get().query("pbs_batchflowtask", null);
        assertEquals(2, batches.length);
        assertNotEquals(batches[0].getString("batchno"), batches[1].getString("batchno"));
    }

    @Test
    public void startEvaluatedRefusesUnformulatedAndStartingObjects() {
        DynamicObject formulating = evalObj(1, true, "20", 1L, "20", 1);
        DynamicObject starting = evalObj(2, true, "20", 1L, "30", 1);
        // A batch task of type "20" with status "10" already points at this object, so it is
        // refused as still starting.
        row("pbs_batchflowtask", 3_000_000_702L, "tasktype", "20", "taskstatus", "10", "actevalobj", starting.getPkValue());
        OperationResult result = run("startevaluated", OperateOption.create(), formulating, starting);
        assertEquals(2, result.getAllErrorInfo().size());
        assertEquals("emp1（E1）：“绩效评估>评估中”列表找不到该数据。", result.getAllErrorInfo().get(0).getMessage());
        assertEquals("emp2（E2）：绩效评估流程正在启动，请稍后再试。", result.getAllErrorInfo().get(1).getMessage());
        assertEquals(0, DataStore.get().query("epa_evalflowrutask", null).length);
    }
}
