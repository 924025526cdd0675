/*
 * Stand-in of the host platform's code-rule service, not this project's code: an entity's code rule
 * numbers its rows "<entity>-<serial>", the serial following the highest one stored.
 */
package kd.bos.servicehelper.coderule;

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
        String prefix = codeRule.getEntityName() + "-";
        long serial = 0L;
        for (DynamicObject stored : DataStore.get().query(codeRule.getEntityName(), null)) {
            String number = stored.getString("number");
            if (number.startsWith(prefix) && number.substring(prefix.length()).matches("\\d+")) {
                serial = Math.max(serial, Long.parseLong(number.substring(prefix.length())));
            }
        }
        return String.format("%s%05d", prefix, serial + 1);
    }
}
