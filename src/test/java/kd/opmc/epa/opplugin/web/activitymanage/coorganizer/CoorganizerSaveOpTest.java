/*
 * Tests the "save" operation on co-organizer records. A new record whose comma-separated business
 * field names several businesses is stored as one record per non-blank name, and every record
 * keeps the attachment. A record that names no business is refused, and nothing is stored.
 */
package kd.opmc.epa.opplugin.web.activitymanage.coorganizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class CoorganizerSaveOpTest {
    @Before
    public void clearStore() {
        DataStore.get().clear();
    }

    private static boolean save(String business) {
        DynamicObject row = DynamicObject.of("epa_coorganizer");
        row.set("business", business);
        row.set("attachment", "plan.pdf");
        // Reports only the success flag; the tests inspect the store directly for the rows that
        // were written.
        return OperationServiceHelper.executeOperate("save", "epa_coorganizer", new DynamicObject[] {row}, OperateOption.create()).isSuccess();
    }

    @Test
    public void aNewRecordIsSplitIntoOneRecordPerBusiness() {
        // "a,,b,c" splits into four parts, and the empty part is dropped, which leaves three
        // records with thisbusiness a, b and c; they are sorted because query order is not relied
        // on.
        assertTrue(save("a,,b,c"));
        DynamicObject[] rows = DataStore.get().query("epa_coorganizer", null);
        assertEquals("[a, b, c]", Arrays.stream(rows).map(r -> r.getString("thisbusiness")).sorted().collect(Collectors.toList()).toString());
        assertTrue(Arrays.stream(rows).allMatch(r -> "plan.pdf".equals(r.getString("attachment"))));
    }

    @Test
    public void aNewRecordWithoutBusinessIsRefused() {
        // " ," yields only a blank part and an empty part, so no business remains and the save
        // fails without storing anything.
        assertFalse(save(" ,"));
        assertEquals(0, DataStore.get().query("epa_coorganizer", null).length);
    }
}
