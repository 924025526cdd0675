package kd.opmc.epa.business.domain.mp.entityservice;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.scheme.entity.MpRuleSetVO;

/**
 * Reads and writes summary (mp) rules (epa_mprule).
 */
public class MpRuleEntityService {
    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("epa_mprule");

    /** Writes the VO's properties into rule mpRuleId, or into a new rule when it is 0 or gone; returns the saved rule. */
    public DynamicObject saveByVo(MpRuleSetVO vo, long mpRuleId) {
        DynamicObject rule = mpRuleId == 0L ? null : this.helper.queryOne(mpRuleId);
        if (rule == null) {
            rule = this.helper.generateEmptyDynamicObject();
        }
        JSONObject properties = (JSONObject) JSON.toJSON(vo);
        for (Map.Entry<String, Object> property : properties.entrySet()) {
            rule.set(property.getKey(), property.getValue());
        }
        this.helper.save(new DynamicObject[] {rule});
        return rule;
    }
}
