/*
 * Tests the operations that put evaluation objects back before evaluation, and the two
 * notification operations. After a reset, an object is again on node 1 at index 1 with node status
 * "30" and no soat. Its old evaluation process and that process's tasks are gone, and it points at
 * a process whose status is "10". Rows outside the state each operation expects are refused with a
 * message, while the others are still reset.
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
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;

/** Resetting evaluations, and the notifications on evaluation objects. */
public class ResetEvalOpTest {
    @Before
    public void setUp() {
        DataStore.get().clear();
        startEvaluation();
    }

    /**
     * oldProcId must be read before the reset, because afterwards evalflowins refers to the new
     * process.
     */
    private static void assertReset(long objId, long oldProcId) {
        DynamicObject obj = load(objId);
        assertEquals(1L, obj.getLong("assessnode.id"));
        assertEquals("30", obj.getString("nodestatus"));
        assertEquals(1, obj.getInt("nodeindex"));
        assertNull(obj.get("soat"));
        assertNull(load(oldProcId));
        assertEquals("10", obj.getString("evalflowins.procstatus"));
        assertEquals(0, query(TASK, "flowruproc", oldProcId).length);
    }

    @Test
    public void resetEvalPutsEvaluatingObjectsBackBeforeTheEvaluation() {
        long procId = load(3_000_001_001L).getLong("evalflowins.id");
        // Setting soat lets the check prove that the reset clears it.
        DynamicObject evaluating = set(load(3_000_001_001L), "soat", java.math.BigDecimal.TEN);
        DynamicObject evaluated = set(load(3_000_001_002L), "nodestatus", AssessNodeStatusEnum.EVALUATED.getStatus());
        // The evaluated object is not in the evaluating list and is refused, while the evaluating
        // one is reset.
        OperationResult result = run("reseteval", OperateOption.create(), evaluating, evaluated);
        assertEquals(Arrays.asList("emp2（E2）：“绩效评估>评估中”列表中找不到该评估对象，请检查后再执行。"), messages(result));
        assertReset(3_000_001_001L, procId);
        // A reset object can go through startevaluated again.
        assertTrue("the object can be evaluated again", run("startevaluated", OperateOption.create(), load(3_000_001_001L)).isSuccess());
    }

    @Test
    public void resetEvalCompleteResetsEvaluatedObjectsOfTheNodeUnlessArchived() {
        long procId = load(3_000_001_001L).getLong("evalflowins.id");
        DynamicObject evaluated = set(load(3_000_001_001L), "nodestatus", AssessNodeStatusEnum.EVALUATED.getStatus());
        DynamicObject archived = load(3_000_001_002L);
        archived.set("nodestatus", AssessNodeStatusEnum.EVALUATED.getStatus());
        archived = set(archived, "ressyncstatus", "20");
        // The activity and nodeindex variables pick the node whose evaluated objects are reset.
        // The archived object (ressyncstatus "20") is refused.
        OperateOption option = option("activity", String.valueOf(ACTIVITY));
        option.setVariableValue("nodeindex", "2");
        OperationResult result = run("resetevalcomplete", option, evaluated, archived);
        assertEquals(Arrays.asList("emp2（E2）：考核结果已归档，不支持重置。"), messages(result));
        assertReset(3_000_001_001L, procId);
    }

    @Test
    public void evalObjPushAndEvalingPushRun() {
        // Only the success flag of the two notification operations is checked; their effects are
        // not inspected.
        assertTrue(run("evalobjpush", OperateOption.create(), load(3_000_001_001L)).isSuccess());
        assertTrue(run("evalingpush", OperateOption.create(), load(3_000_001_001L), load(3_000_001_002L)).isSuccess());
    }
}
