/*
 * Tests the "setdefaultgroup" operation on epa_assessgroup. setUp stores a scheme with one object
 * scope holding two groups, first marked default with "1" and second unmarked, plus a group marked
 * default under a second scheme. run() passes the scheme id and, optionally, a group id as string
 * variables and requires success. isDefault() reloads a group from the store to read what the
 * operation saved.
 */
package kd.opmc.epa.opplugin.web.scheme.objscope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class SetDefaultGroupOpTest {
    private DynamicObject scheme;
    private DynamicObject first;
    private DynamicObject second;
    private DynamicObject otherSchemes;

    @Before
    public void setUp() {
        DataStore.get().clear();
        this.scheme = save("epa_scheme", null, null);
        DynamicObject scope = save("epa_objectscope", "scheme", this.scheme);
        this.first = save("epa_assessgroup", "objectscope", scope);
        this.first.set("isdefault", "1");
        // The helper sets only one field, so first is saved a second time after isdefault is set.
        DataStore.get().save(this.first);
        this.second = save("epa_assessgroup", "objectscope", scope);
        // Nested saves build a second scheme, its own scope and a group in that scope, to check
        // that the operation leaves other schemes' defaults alone.
        this.otherSchemes = save("epa_assessgroup", "objectscope", save("epa_objectscope", "scheme", save("epa_scheme", null, null)));
        this.otherSchemes.set("isdefault", "1");
        DataStore.get().save(this.otherSchemes);
    }

    /**
     * With a null field the row is stored holding only the id that save gives it.
     */
    private static DynamicObject save(String entity, String field, Object value) {
        DynamicObject row = DynamicObject.of(entity);
        if (field != null) {
            row.set(field, value);
        }
        DataStore.get().save(row);
        return row;
    }

    private static String isDefault(DynamicObject group) {
        // Reading from the store means only saved changes count; a field never set reads as ""
        // because getString turns null into "".
        return DataStore.get().load("epa_assessgroup", group.getPkValue()).getString("isdefault");
    }

    private void run(String schemeId, String groupId) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("param_schemeId", schemeId);
        if (groupId != null) {
            option.setVariableValue("param_groupId", groupId);
        }
        // The two groups of the first scheme are always passed as the operation's rows, whatever
        // group id is given.
        assertTrue(OperationServiceHelper.executeOperate("setdefaultgroup", "epa_assessgroup",
                new DynamicObject[]{this.first, this.second}, option).isSuccess());
    }

    @Test
    public void theGroupBecomesTheOnlyDefaultOfItsScheme() {
        // Making second the default clears first in the same scheme and leaves the other scheme's
        // default at "1".
        run(String.valueOf(this.scheme.getPkValue()), String.valueOf(this.second.getPkValue()));
        assertEquals("0", isDefault(this.first));
        assertEquals("1", isDefault(this.second));
        assertEquals("1", isDefault(this.otherSchemes));
    }

    @Test
    public void withoutAGroupIdOrWithAGroupOfAnotherSchemeNothingChanges() {
        // The operation runs twice, once without param_groupId and once with a group of another
        // scheme; afterwards first is still "1" and second is still unset, which reads as "".
        run(String.valueOf(this.scheme.getPkValue()), null);
        run(String.valueOf(this.scheme.getPkValue()), String.valueOf(this.otherSchemes.getPkValue()));
        assertEquals("1", isDefault(this.first));
        assertEquals("", isDefault(this.second));
    }
}
