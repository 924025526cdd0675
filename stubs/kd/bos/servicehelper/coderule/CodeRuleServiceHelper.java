/*
 * Stand-in of the host platform's code-rule service, not this project's code: an entity's code rule
 * numbers its rows "<entity>-<serial>", the serial following the highest one stored.
 */
package kd.bos.servicehelper.coderule;

import java.util.List;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;

public final class CodeRuleServiceHelper {
    private CodeRuleServiceHelper() {
    }

    public static CodeRuleInfo getCodeRule(String entityName, DynamicObject row, String orgId) {
        return new CodeRuleInfo(entityName);
    }

    /** The next number of the rule's entity. */
    public static String getNumber(CodeRuleInfo codeRule, DynamicObject row) {
        return number(codeRule.getEntityName(), maxSerial(codeRule.getEntityName()) + 1);
    }

    /** Gives each row without a number the next number of the entity's code rule. */
    public static void injectNumbers(String entityName, List<DynamicObject> rows) {
        long serial = maxSerial(entityName);
        for (DynamicObject row : rows) {
            if (row.getString("number").isEmpty()) {
                row.set("number", number(entityName, ++serial));
            }
        }
    }

    private static String number(String entityName, long serial) {
        return String.format("%s-%05d", entityName, serial);
    }

    private static long maxSerial(String entityName) {
        String prefix = entityName + "-";
        long serial = 0L;
        for (DynamicObject stored : DataStore.get().query(entityName, null)) {
            String number = stored.getString("number");
            if (number.startsWith(prefix) && number.substring(prefix.length()).matches("\\d+")) {
                serial = Math.max(serial, Long.parseLong(number.substring(prefix.length())));
            }
        }
        return serial;
    }

    /** The next number of the entity's code rule. */
    public static String getNumber(String entityName, DynamicObject row, String orgId) {
        return number(entityName, maxSerial(entityName) + 1);
    }
}
