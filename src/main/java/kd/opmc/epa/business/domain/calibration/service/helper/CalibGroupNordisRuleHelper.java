package kd.opmc.epa.business.domain.calibration.service.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** The normal distribution rules of calibration groups (pbs_nordisrule: entryentity of levelname, minscore, maxscore). */
public final class CalibGroupNordisRuleHelper {
    private CalibGroupNordisRuleHelper() {
    }

    /** The name of the first level of the rule whose score band (bounds included, empty = open) holds the score, or null. */
    public static String calculateLevelStringByScore(BigDecimal score, long nordisruleId) {
        DynamicObject rule = HRBaseServiceHelper.create("pbs_nordisrule").queryOne(nordisruleId);
        if (rule == null || score == null) {
            return null;
        }
        for (DynamicObject band : rule.getDynamicObjectCollection("entryentity")) {
            BigDecimal min = band.getBigDecimal("minscore");
            BigDecimal max = band.getBigDecimal("maxscore");
            if ((min == null || score.compareTo(min) >= 0) && (max == null || score.compareTo(max) <= 0)) {
                return band.getString("levelname");
            }
        }
        return null;
    }
}
