/*
 * Tests the "fileresult" operation on evaluation-object rows held in the in-memory DataStore.
 * Completed rows (assess status "30") that are not yet synced ("10") are archived: their sync
 * status becomes "20" and one performance-result row is written. Rows that are already archived or
 * still being assessed each add one error. The activity moves from "30" to "40" only after its
 * last object has been archived.
 */
package kd.opmc.epa.opplugin.web.activitymanage.complete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class EvalObjectFileOpTest {
    @Before
    public void clearStore() {
        // Each test starts with an empty store, so the query counts below see only rows saved by
        // that test.
        DataStore.get().clear();
    }

    /**
     * Saves the row before returning it, so the operation receives rows that already have primary
     * keys; the score values are the same for every row.
     */
    private static DynamicObject evalObj(DynamicObject activity, String assessStatus, String syncStatus) {
        DynamicObject row = DynamicObject.of("epa_actevalobj");
        row.set("activity", activity);
        row.set("assessstaus", assessStatus);
        row.set("ressyncstatus", syncStatus);
        row.set("fsop", new BigDecimal("88"));
        row.set("flop", "A");
        DataStore.get().save(row);
        return row;
    }

    @Test
    public void archivesCompletedObjectsAndCompletesTheActivity() {
        DynamicObject activity = DynamicObject.of("epa_activity");
        activity.set("activitystatus", "30");
        DataStore.get().save(activity);
        DynamicObject done = evalObj(activity, "30", "10");
        DynamicObject archived = evalObj(activity, "30", "20");
        DynamicObject running = evalObj(activity, "20", "10");
        OperationResult result = OperationServiceHelper.executeOperate("fileresult", "epa_actevalobj",
                new DynamicObject[] {done, archived, running}, OperateOption.create());
        // Only "done" can be archived: "archived" is already synced and "running" is not
        // completed, which gives the two errors.
        assertFalse(result.isSuccess());
        assertEquals(2, result.getAllErrorInfo().size());
        assertEquals("20", DataStore.get().load("epa_actevalobj", done.getPkValue()).getString("ressyncstatus"));
        // Exactly one result row is written, for "done", even though the batch as a whole failed.
        assertEquals(1, DataStore.get().query("epa_perfresult", null).length);
        // The activity stays at "30" because "running" is still open.
        assertEquals("30", DataStore.get().load("epa_activity", activity.getPkValue()).getString("activitystatus"));

        // Once the last object is marked completed and saved, archiving it on its own succeeds and
        // completes the activity.
        running.set("assessstaus", "30");
        DataStore.get().save(running);
        assertEquals(true, OperationServiceHelper.executeOperate("fileresult", "epa_actevalobj",
                new DynamicObject[] {running}, OperateOption.create()).isSuccess());
        assertEquals("40", DataStore.get().load("epa_activity", activity.getPkValue()).getString("activitystatus"));
    }
}
