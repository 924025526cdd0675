package kd.opmc.epa.business.application.service.activity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.epa.business.domain.assessrule.entityservice.PlusMinusConfigEntityService;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.ScoreSystemEntityService;

/**
 * Reads the settings an assessment activity uses: its area configs and scoring systems.
 */
public class AssessActivityApplicationService {
    /** The plus-minus area config with this id, or null. */
    public DynamicObject queryPlusMinusConfigByPk(long confId) {
        return new PlusMinusConfigEntityService().queryOne(confId);
    }

    /** The scoring system with this id (maxscore, minscore), or null. */
    public DynamicObject queryScoreSystemById(long scoreSystemId) {
        return new ScoreSystemEntityService().queryOne(scoreSystemId);
    }
}
