/*
 * Counts a scheme's object scopes and seeds a scheme with one default object scope and one default
 * assessment group inside it. generateDefaultData saves the scope first, because the group links
 * to the scope's id. It then numbers the group by the epa_assessgroup code rule and saves it.
 */
package kd.opmc.epa.business.application.service.scheme;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * The object scopes of a scheme (epa_objectscope, linked by its scheme field).
 */
public class ObjectScopeApplicationService {

    /**
     * Fetches only the ids of matching rows and returns how many there are, which is 0 when the
     * scheme has none.
     */
    public int queryCountBySchemeId(Long schemeId) {
        return new HRBaseServiceHelper("epa_objectscope").query("id", new QFilter[]{new QFilter("scheme", "=", schemeId)}).length;
    }

    /** Creates the scheme's default object scope and, in it, the default assessment group. */
    public void generateDefaultData(Long schemeId) {
        // Read once so that the scope and the group record the same creator.
        long userId = RequestContext.get().getCurrUserId();
        DynamicObject scope = DynamicObject.of("epa_objectscope");
        scope.set("scheme", schemeId);
        scope.set("number", "1010_S");
        scope.set("name", ResManager.loadKDString("默认评估对象范围", "ObjectScopeDomainService_0", "opmc-epa-business", new Object[0]));
        scope.set("description", ResManager.loadKDString("默认生成的评估对象范围", "ObjectScopeDomainService_2", "opmc-epa-business", new Object[0]));
        scope.set("status", "C");
        scope.set("enable", "1");
        scope.set("creator", userId);
        // Must come before the group is built, since the group reads the scope's id right after
        // this save.
        new HRBaseServiceHelper("epa_objectscope").save(new DynamicObject[]{scope});

        DynamicObject group = DynamicObject.of("epa_assessgroup");
        group.set("objectscope", scope.getLong("id"));
        group.set("isdefault", "1");
        // The code rule is looked up with the group as it stands so far (scope and default flag
        // set) and an empty third argument. The number drawn from that rule fills number before
        // the other fields.
        CodeRuleInfo codeRuleInfo = CodeRuleServiceHelper.getCodeRule("epa_assessgroup", group, "");
        group.set("number", CodeRuleServiceHelper.getNumber(codeRuleInfo, group));
        group.set("name", ResManager.loadKDString("默认考核组", "ObjectScopeDomainService_1", "opmc-epa-business", new Object[0]));
        group.set("description", ResManager.loadKDString("默认生成的考核组", "ObjectScopeDomainService_3", "opmc-epa-business", new Object[0]));
        group.set("status", "C");
        group.set("enable", "1");
        group.set("creator", userId);
        new HRBaseServiceHelper("epa_assessgroup").save(new DynamicObject[]{group});
    }
}
