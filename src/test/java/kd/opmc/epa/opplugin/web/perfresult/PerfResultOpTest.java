/*
 * Runs the save and delete operations of epa_perfresult through OperationServiceHelper against the
 * in-memory DataStore, which is cleared before each test. Save is expected to check each row on
 * its own, storing the valid ones and reporting the rest. Delete removes only the rows passed in
 * and records their numbers in the option.
 */
package kd.opmc.epa.opplugin.web.perfresult;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class PerfResultOpTest {
    @Before
    public void clearStore() {
        DataStore.get().clear();
    }

    /**
     * Builds an unsaved result row; a null score or an empty level text stands for a field left
     * blank.
     */
    private static DynamicObject result(String number, BigDecimal score, String levelText) {
        DynamicObject row = DynamicObject.of("epa_perfresult");
        row.set("number", number);
        row.set("score", score);
        row.set("assessleveltext", levelText);
        return row;
    }

    @Test
    public void saveRefusesAResultWithNeitherScoreNorLevel() {
        // A zero score still counts as filled, so only the row with neither a score nor a level is
        // expected to fail, giving exactly one error.
        DynamicObject zeroScore = result("R1", BigDecimal.ZERO, "");
        DynamicObject levelOnly = result("R2", null, "A");
        DynamicObject neither = result("R3", null, "");
        OperationResult result = OperationServiceHelper.executeOperate("save", "epa_perfresult",
                new DynamicObject[] {zeroScore, levelOnly, neither}, OperateOption.create());
        assertFalse(result.isSuccess());
        assertEquals(1, result.getAllErrorInfo().size());
        assertEquals("请填写”综合绩效得分“或“综合绩效等级”。", result.getAllErrorInfo().get(0).getMessage());
        // The failed row does not stop the others: both valid rows are expected in the store, so
        // the save is not all-or-nothing.
        assertEquals(2, DataStore.get().query("epa_perfresult", null).length);
        assertNotNull(DataStore.get().load("epa_perfresult", zeroScore.getPkValue()));
        assertNotNull(DataStore.get().load("epa_perfresult", levelOnly.getPkValue()));
    }

    @Test
    public void deleteRemovesTheRowsAndListsTheirNumbers() {
        DynamicObject first = result("R1", BigDecimal.TEN, "A");
        DynamicObject second = result("R2", BigDecimal.ONE, "B");
        DynamicObject kept = result("R3", BigDecimal.ONE, "C");
        for (DynamicObject row : new DynamicObject[] {first, second, kept}) {
            DataStore.get().save(row);
        }
        OperateOption option = OperateOption.create();
        OperationResult result = OperationServiceHelper.executeOperate("delete", "epa_perfresult", new DynamicObject[] {first, second}, option);
        assertTrue(result.isSuccess());
        // The deleted rows' numbers come back in the numberList option variable as a JSON array,
        // in the order the rows were passed.
        assertEquals("[\"R1\",\"R2\"]", option.getVariableValue("numberList"));
        assertNull(DataStore.get().load("epa_perfresult", first.getPkValue()));
        assertNull(DataStore.get().load("epa_perfresult", second.getPkValue()));
        assertNotNull(DataStore.get().load("epa_perfresult", kept.getPkValue()));
    }
}
