/*
 * Checks nopartevaluate, which records score 80 and level "B" for objects skipped by evaluation:
 * on the last node they are completed and their evaluation processes and tasks removed, otherwise
 * they move on to the next node. The node list comes from activity(...), which the second test
 * calls with one node more.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evaluated;

import static kd.opmc.epa.opplugin.web.activitymanage.FlowFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;

public class NoPartEvalOpTest {
    @Before
    public void setUp() {
        DataStore.get().clear();
    }

    private static OperationResult noPart(DynamicObject... objs) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("activityId", String.valueOf(ACTIVITY));
        option.setVariableValue("score", "80");
        option.setVariableValue("level", "B");
        return run("nopartevaluate", option, objs);
    }

    @Test
    public void noPartOnTheLastNodeCompletesTheObjectsAndDeletesTheirEvalProcess() {
        activity(1L, 4L);
        DynamicObject first = evalObj(1, true, "20", 1L, "30", 1);
        DynamicObject second = evalObj(2, true, "20", 1L, "30", 1);
        // Object 3 is started so it has an evaluation process, then put back at node 1 with node
        // status "30" like the other two, so objects with and without a process are handled
        // together.
        run("startevaluated", OperateOption.create(), evalObj(3, true, "20", 1L, "30", 1));
        DynamicObject running = load(3_000_001_003L);
        running.set("nodestatus", "30");
        running.set("assessnode", 1L);
        running.set("nodeindex", 1);
        DataStore.get().save(running);
        OperationResult result = noPart(first, second, running);
        assertTrue(result.isSuccess());
        // Ids 3_000_001_001 to 003 are the objects made by evalObj(1..3). BigDecimal equals also
        // compares scale, so fsop must come back as exactly "80".
        for (long id = 3_000_001_001L; id <= 3_000_001_003L; id++) {
            DynamicObject obj = load(id);
            assertEquals("30", obj.getString("assessstaus"));
            assertEquals(0L, obj.getLong("assessnode.id"));
            assertEquals(0L, obj.getLong("evalflowins.id"));
            assertEquals(new BigDecimal("80"), obj.getBigDecimal("fsop"));
            assertEquals("B", obj.getString("satcl"));
        }
        // No evaluation task or type "2" process remains, and each of the three objects gets a
        // score record at node 4.
        assertEquals(0, DataStore.get().query("epa_evalflowrutask", null).length);
        assertEquals(0, query("epa_flowruproc", "workflowtype", "2").length);
        assertEquals(3, query("epa_objscorerecord", "assessnode", 4L).length);
    }

    @Test
    public void noPartMovesOnToTheNextNodeOrRefusesAnUnformulatedObject() {
        // With node 5 after 4, the object at node status "30" moves to node 4 as evaluated with
        // index 2 and keeps status "20"; the one at "20" is refused, and its error carries its own
        // key.
        activity(1L, 4L, 5L);
        DynamicObject formulated = evalObj(1, true, "20", 1L, "30", 1);
        DynamicObject formulating = evalObj(2, true, "20", 1L, "20", 1);
        OperationResult result = noPart(formulated, formulating);
        assertEquals(1, result.getAllErrorInfo().size());
        assertEquals(formulating.getPkValue(), result.getAllErrorInfo().get(0).getPkValue());
        DynamicObject obj = load(formulated.getLong("id"));
        assertEquals("20", obj.getString("assessstaus"));
        assertEquals(4L, obj.getLong("assessnode.id"));
        assertEquals(AssessNodeStatusEnum.EVALUATED.getStatus(), obj.getString("nodestatus"));
        assertEquals(2, obj.getInt("nodeindex"));
        assertNull(load(3_000_001_201L));
        assertEquals("20", load(formulating.getLong("id")).getString("nodestatus"));
    }
}
