/*
 * Reads and saves assessment rule configurations through HRBaseServiceHelper: normal-area configs
 * for a set of ids, one plus-minus config by key, and the score system of an assessment form. Each
 * method builds a new helper for its entity and shares no state with the others.
 */
package kd.opmc.epa.business.application.service;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * The assessment form's rules: its normal-area configurations (epa_normalconf), its plus-minus
 * area configuration (epa_plusminusconf) and its score system.
 */
public class AssessRuleApplicationService {
    private static final String NORMAL_CONF = "epa_normalconf";
    private static final String PLUS_MINUS_CONF = "epa_plusminusconf";

    public DynamicObject[] queryNormalConfigByIds(Set<Long> ids) {
        // A null or empty id set returns an empty array without querying.
        if (ids == null || ids.isEmpty()) {
            return new DynamicObject[0];
        }
        // Only the listed fields are loaded into the returned objects.
        return new HRBaseServiceHelper(NORMAL_CONF).query("id,scoresystem,evaloption,evalmode,areascore,weight,areacustname",
                new QFilter[] {new QFilter("id", "in", ids)});
    }

    public void updateNormalConfigArr(DynamicObject[] confs) {
        new HRBaseServiceHelper(NORMAL_CONF).save(confs);
    }

    public DynamicObject queryScoreSystem(long assessFormId) {
        return new HRBaseServiceHelper("epa_assessform").queryOne("id,scoresystem", assessFormId);
    }

    public DynamicObject queryPlusMinusConfigByPk(Long pk) {
        return new HRBaseServiceHelper(PLUS_MINUS_CONF).queryOne("id,evaloption,evalmode", pk);
    }

    public void updatePlusMinusConfig(DynamicObject conf) {
        new HRBaseServiceHelper(PLUS_MINUS_CONF).save(new DynamicObject[] {conf});
    }
}
