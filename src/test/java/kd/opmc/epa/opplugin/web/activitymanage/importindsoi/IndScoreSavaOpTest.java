/*
 * Checks that saving an imported indicator score copies the evaluation object's administrative org
 * and employee onto the score. It also checks that the save writes the score into the matching
 * entry of the object's evaluation record. It then feeds a JSON data file to the RunOperation
 * entry point and checks that a row naming the object only by id gets the employee the same way.
 */
package kd.opmc.epa.opplugin.web.activitymanage.importindsoi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class IndScoreSavaOpTest {
    @Before
    public void clearStore() {
        // Emptied so that the index used in the last assertion counts only rows of this test.
        DataStore.get().clear();
    }

    @Test
    public void savedScoresCarryTheObjectsOrgAndEmployeeAndReachItsRecord() throws Exception {
        DynamicObject evalObj = DynamicObject.of("epa_actevalobj");
        evalObj.set("affiliateadminorg", 5_000_000_001L);
        evalObj.set("employee", 5_000_000_002L);
        DataStore.get().save(evalObj);
        DynamicObject record = DynamicObject.of("epa_evalrecord");
        record.set("actevalobj", evalObj);
        // The record's single entry uses the same indicator id as the score, which is where the
        // assertion below finds 77.
        record.getDynamicObjectCollection("entryentity").addNew().set("indicator", 5_000_000_003L);
        DataStore.get().save(record);
        DynamicObject score = DynamicObject.of("epa_importindsoi");
        score.set("actevalobj", evalObj);
        score.set("indicator", 5_000_000_003L);
        score.set("score", new BigDecimal("77"));
        assertTrue(OperationServiceHelper.executeOperate("save", "epa_importindsoi", new DynamicObject[] {score}, OperateOption.create()).isSuccess());
        DynamicObject saved = DataStore.get().load("epa_importindsoi", score.getPkValue());
        assertEquals(5_000_000_001L, saved.getLong("affiliateadminorg.id"));
        assertEquals(5_000_000_002L, saved.getLong("employee.id"));
        DynamicObject stored = DataStore.get().load("epa_evalrecord", record.getPkValue());
        // BigDecimal equals also compares scale, so this needs the stored value to keep the scale
        // of "77".
        assertEquals(new BigDecimal("77"), stored.getDynamicObjectCollection("entryentity").get(0).getBigDecimal("soe"));
        // a new score row of the start's data file refers to the object by id
        Path data = Files.createTempFile("indsoi", ".json");
        // The row has id 0 and names the object only by its id.
        Files.write(data, ("{\"epa_importindsoi\": [{\"id\": 0, \"actevalobj\": {\"id\": " + evalObj.getPkValue() + "}}]}").getBytes(StandardCharsets.UTF_8));
        // RunOperation is in the default package, which a named package cannot import, so it is
        // loaded by reflection; its arguments are file path, entity and operation key. The cast to
        // Object passes the array as the single varargs argument.
        Class.forName("RunOperation").getMethod("main", String[].class).invoke(null, (Object) new String[] {data.toString(), "epa_importindsoi", "save"});
        // Index 1 expects the query to return the row saved by RunOperation after the score saved
        // earlier in this test.
        assertEquals(5_000_000_002L, DataStore.get().query("epa_importindsoi", null)[1].getLong("employee.id"));
    }
}
