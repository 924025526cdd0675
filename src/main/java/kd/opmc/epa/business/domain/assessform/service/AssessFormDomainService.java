/*
 * Reads the levels of an assessment form's summary performance level scheme into a map from level
 * id to seq.
 */
package kd.opmc.epa.business.domain.assessform.service;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 评估表领域服务
 */
public class AssessFormDomainService {

    /**
     * 评估表汇总绩效等级方案的等级：等级主键（字符串）-> 等级值（seq）；评估表或等级方案不存在时返回 null
     */
    public Map<String, String> requireLevelMap(long assessFormId) {
        // A missing form and a form without sumperflevel both end in null.
        DynamicObject form = new HRBaseServiceHelper("epa_assessform").queryOne(assessFormId);
        DynamicObject perfLevel = form == null ? null : form.getDynamicObject("sumperflevel");
        if (perfLevel == null) {
            return null;
        }
        // A LinkedHashMap keeps the entry rows in order. A repeated key keeps its first place but
        // takes the last seq.
        Map<String, String> levelMap = new LinkedHashMap<>();
        for (DynamicObject level : perfLevel.getDynamicObjectCollection("entryentity")) {
            levelMap.put(String.valueOf(level.getPkValue()), level.getString("seq"));
        }
        return levelMap;
    }
}
