/*
 * Checks the "startformulate" operation on the evaluated objects of one activity, building rows
 * through FlowFixture helpers over the shared DataStore. One test mixes two objects that can start
 * with one already in progress. The refused row is reported while the other two each get a running
 * process, one open task, a record and a batch task. The other test shows that a role with no
 * handler, and indicator weights summing above 100, each block their own object, and no task is
 * created.
 */
package kd.opmc.epa.opplugin.web.activitymanage.targetformulate;

import static kd.opmc.epa.opplugin.web.activitymanage.FlowFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public class StartFormulateOpTest {
    @Before
    public void setUp() {
        // DataStore.get() is one shared store, so clearing it keeps rows left by an earlier test
        // out of the queries and counts below.
        DataStore.get().clear();
        activity(1L, 4L);
    }

    @Test
    public void startFormulateStartsAProcessWithAnOpenTaskPerObject() {
        DynamicObject first = evalObj(1, true, "10", 0L, "", 0);
        DynamicObject second = evalObj(2, true, "10", 0L, "", 0);
        DynamicObject started = evalObj(3, true, "20", 1L, "20", 1);
        // The run must end unsuccessful because of the third object yet still start the other two;
        // the single error points at that row by primary key.
        OperationResult result = run("startformulate", OperateOption.create(), first, second, started);
        assertFalse(result.isSuccess());
        assertEquals(1, result.getAllErrorInfo().size());
        assertEquals(started.getPkValue(), result.getAllErrorInfo().get(0).getPkValue());
        for (int n = 1; n <= 2; n++) {
            // Reads the first two objects back by a fixed base id plus n, so the loop depends on
            // the fixture giving them those ids.
            DynamicObject obj = load(3_000_001_000L + n);
            assertEquals("20", obj.getString("nodestatus"));
            assertEquals(1L, obj.getLong("assessnode.id"));
            assertEquals(1, obj.getInt("nodeindex"));
            assertEquals("10", obj.getString("startstatus"));
            DynamicObject proc = obj.getDynamicObject("formulateflowins");
            assertEquals("20", proc.getString("procstatus"));
            DynamicObject[] tasks = query("epa_formulateflowrutask", "flowruproc", proc.getPkValue());
            assertEquals(1, tasks.length);
            assertEquals("10", tasks[0].getString("taskstatus"));
            assertEquals(3_000_000_010L + n, tasks[0].getLong("handler.id"));
            // The open task is placed on the node the process currently stands at.
            assertEquals(proc.getLong("currentnode.id"), tasks[0].getLong("flowrunode.id"));
        }
        assertEquals(2, query("epa_actobjrecord", "nodestatus", "20").length);
        assertEquals(2, query("pbs_batchflowtask", "taskstatus", "20").length);
        // The refused object is stored with an empty start status.
        assertEquals("", load(started.getLong("id")).getString("startstatus"));
    }

    @Test
    public void startFormulateRefusesARoleWithoutHandlerAndIndicatorWeightsAbove100() {
        DynamicObject noUser = evalObj(1, false, "10", 0L, "", 0);
        DynamicObject heavy = evalObj(2, true, "10", 0L, "", 0);
        DynamicObject area = row("epa_genareains", 3_000_000_601L, "areaweight", new BigDecimal(100));
        // The two indicator weights add to 70 + 40 = 110, which is above 100 and gives the second
        // error.
        area.getDynamicObjectCollection("entryentity").addNew().set("weight", new BigDecimal(70));
        area.getDynamicObjectCollection("entryentity").addNew().set("weight", new BigDecimal(40));
        DataStore.get().save(area);
        // The area was saved first so that its key exists before the object's area entry refers to
        // it.
        heavy.getDynamicObjectCollection("areaentry").addNew().set("areains", area.getPkValue());
        DataStore.get().save(heavy);
        OperationResult result = run("startformulate", OperateOption.create(), noUser, heavy);
        // Errors follow the input order: the missing-handler message for noUser comes first and
        // the weight message for heavy second.
        assertEquals(2, result.getAllErrorInfo().size());
        assertEquals("emp1（E1）：节点“node1”的角色“self”找不到处理人。", result.getAllErrorInfo().get(0).getMessage());
        assertTrue(result.getAllErrorInfo().get(1).getMessage().contains("权重”之和须小于或等于100%"));
        // Both objects are refused, so no task exists at all and noUser keeps assessment status
        // "10".
        assertEquals(0, DataStore.get().query("epa_formulateflowrutask", null).length);
        assertEquals("10", load(noUser.getLong("id")).getString("assessstaus"));
    }
}
