/*
 * Stand-in of the host platform's code rule, not this project's code: the rule of one entity.
 */
package kd.bos.coderule.api;

public class CodeRuleInfo {
    private final String entityName;

    public CodeRuleInfo(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return this.entityName;
    }
}
