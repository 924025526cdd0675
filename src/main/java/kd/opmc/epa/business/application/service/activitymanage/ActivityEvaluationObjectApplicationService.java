package kd.opmc.epa.business.application.service.activitymanage;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.common.enums.activitymanage.AssFormatEnum;

/**
 * Checks on the general-area instances of evaluation objects. An object's areas are the
 * instances (epa_genareains: name, areaweight, areascore, forcezero = the area must stay 0, and
 * indicator rows entryentity with weight and indctrscore) named by its areaentry rows (areains).
 * The maps hold an entry only for the objects that fail a check.
 */
public class ActivityEvaluationObjectApplicationService {
    private static final BigDecimal HUNDRED = new BigDecimal(100);

    /** The area instances of the objects by instance id. */
    public Map<Long, DynamicObject> queryEvaluationGenAreaInstance(List<DynamicObject> evalObjs) {
        Map<Long, DynamicObject> result = new HashMap<>(16);
        for (DynamicObject obj : evalObjs) {
            for (DynamicObject area : areasOf(obj, null)) {
                result.put((Long) area.getPkValue(), area);
            }
        }
        return result;
    }

    /** Object id to the sum of the indicator field (weight or indctrscore) over its areas. */
    public Map<Long, BigDecimal> getNormalAreaSumMap(DynamicObject[] evalObjs, Map<Long, DynamicObject> areaInst, String target) {
        Map<Long, BigDecimal> result = new HashMap<>(16);
        for (DynamicObject obj : evalObjs) {
            BigDecimal sum = BigDecimal.ZERO;
            for (DynamicObject area : areasOf(obj, areaInst)) {
                sum = sum.add(indicatorSum(area, target));
            }
            result.put(obj.getLong("id"), sum);
        }
        return result;
    }

    /** Object id to an area whose indicator weights exceed its weight, or whose scores differ from its score. */
    public Map<Long, Long> getNormalAreaSumGtMap(DynamicObject[] evalObjs, Map<Long, DynamicObject> areaInst, String assFormat) {
        boolean weighting = AssFormatEnum.WEIGHTING.getCode().equals(assFormat);
        Map<Long, Long> result = new HashMap<>(16);
        for (DynamicObject obj : evalObjs) {
            for (DynamicObject area : areasOf(obj, areaInst)) {
                int cmp = indicatorSum(area, weighting ? "weight" : "indctrscore").compareTo(value(area, weighting ? "areaweight" : "areascore"));
                if (weighting ? cmp > 0 : cmp != 0) {
                    result.put(obj.getLong("id"), (Long) area.getPkValue());
                }
            }
        }
        return result;
    }

    /** Object id to its area total, when all its areas are above 0 and the total differs from compareVal. */
    public Map<Long, BigDecimal> getAreaScoreNotEqMap(DynamicObject[] evalObjs, BigDecimal compareVal,
                                                     Map<Long, DynamicObject> areaInst, String assFormat) {
        String field = AssFormatEnum.WEIGHTING.getCode().equals(assFormat) ? "areaweight" : "areascore";
        return allPositiveSums(evalObjs, areaInst, field, sum -> compareVal == null || sum.compareTo(compareVal) != 0);
    }

    /** True for an object with a must-be-0 area at 0 whose area total differs from total. */
    public Map<Long, Boolean> checkForcedControlZeroMap(DynamicObject[] evalObjs, String areaField, BigDecimal total) {
        return forcedZero(evalObjs, areaField, sum -> total == null || sum.compareTo(total) != 0);
    }

    /** True for an object with a must-be-0 area at 0 whose area total is not within [100, limitMaxRatio]. */
    public Map<Long, Boolean> checkOutWeightForcedControlZeroMap(DynamicObject[] evalObjs, String areaField, BigDecimal limitMaxRatio) {
        return forcedZero(evalObjs, areaField, sum -> outOfRange(sum, limitMaxRatio));
    }

    /** Object id to its area total, when all its areas are above 0 and the total is not within [100, limitMaxRatio]. */
    public Map<Long, BigDecimal> getAreaValLargeMap(DynamicObject[] evalObjs, String areaField, BigDecimal limitMaxRatio,
                                                   Map<Long, DynamicObject> areaInst) {
        return allPositiveSums(evalObjs, areaInst, areaField, sum -> outOfRange(sum, limitMaxRatio));
    }

    /** The names of the object's areas whose indicator weights add up to more than 100. */
    public StringBuilder validateAreaIndWeightLeq(Map<Long, DynamicObject> areaInst, DynamicObject evalObj) {
        return areaNames(areaInst, evalObj, sum -> sum.compareTo(HUNDRED) > 0);
    }

    /** The names of the object's areas whose indicator weights do not add up to 100. */
    public StringBuilder validateAreaIndWeightEq(Map<Long, DynamicObject> areaInst, DynamicObject evalObj) {
        return areaNames(areaInst, evalObj, sum -> sum.compareTo(HUNDRED) != 0);
    }

    private static List<DynamicObject> areasOf(DynamicObject obj, Map<Long, DynamicObject> areaInst) {
        List<DynamicObject> areas = new ArrayList<>();
        for (DynamicObject row : obj.getDynamicObjectCollection("areaentry")) {
            long id = row.getLong("areains.id");
            DynamicObject area = areaInst == null ? DataStore.get().load("epa_genareains", id) : areaInst.get(id);
            if (area != null) {
                areas.add(area);
            }
        }
        return areas;
    }

    private static BigDecimal value(DynamicObject row, String field) {
        BigDecimal value = row.getBigDecimal(field);
        return value == null ? BigDecimal.ZERO : value;
    }

    private static BigDecimal indicatorSum(DynamicObject area, String field) {
        BigDecimal sum = BigDecimal.ZERO;
        for (DynamicObject indicator : area.getDynamicObjectCollection("entryentity")) {
            sum = sum.add(value(indicator, field));
        }
        return sum;
    }

    private static boolean outOfRange(BigDecimal sum, BigDecimal limitMaxRatio) {
        return sum.compareTo(HUNDRED) < 0 || limitMaxRatio != null && sum.compareTo(limitMaxRatio) > 0;
    }

    private static Map<Long, BigDecimal> allPositiveSums(DynamicObject[] evalObjs, Map<Long, DynamicObject> areaInst,
                                                         String field, Function<BigDecimal, Boolean> fails) {
        Map<Long, BigDecimal> result = new HashMap<>(16);
        for (DynamicObject obj : evalObjs) {
            List<DynamicObject> areas = areasOf(obj, areaInst);
            BigDecimal sum = BigDecimal.ZERO;
            boolean allPositive = !areas.isEmpty();
            for (DynamicObject area : areas) {
                allPositive &= value(area, field).signum() > 0;
                sum = sum.add(value(area, field));
            }
            if (allPositive && fails.apply(sum)) {
                result.put(obj.getLong("id"), sum);
            }
        }
        return result;
    }

    private static Map<Long, Boolean> forcedZero(DynamicObject[] evalObjs, String field, Function<BigDecimal, Boolean> fails) {
        Map<Long, Boolean> result = new HashMap<>(16);
        for (DynamicObject obj : evalObjs) {
            BigDecimal sum = BigDecimal.ZERO;
            boolean hasForcedZero = false;
            for (DynamicObject area : areasOf(obj, null)) {
                hasForcedZero |= area.getBoolean("forcezero") && value(area, field).signum() == 0;
                sum = sum.add(value(area, field));
            }
            if (hasForcedZero && fails.apply(sum)) {
                result.put(obj.getLong("id"), Boolean.TRUE);
            }
        }
        return result;
    }

    private static StringBuilder areaNames(Map<Long, DynamicObject> areaInst, DynamicObject evalObj,
                                           Function<BigDecimal, Boolean> fails) {
        StringBuilder names = new StringBuilder();
        for (DynamicObject area : areasOf(evalObj, areaInst)) {
            if (fails.apply(indicatorSum(area, "weight"))) {
                names.append(names.length() > 0 ? "、" : "").append(area.getString("name"));
            }
        }
        return names;
    }

    /**
     * 按指标权重重算考核对象各区域实例的指标分值：指标分值 = 区域分值 × 权重 / 100，并保存区域实例
     */
    public void updateWeightAndIndctrScore(long evalObjId) {
        DynamicObject evalObj = DataStore.get().load("epa_actevalobj", evalObjId);
        if (evalObj == null) {
            return;
        }
        for (DynamicObject area : areasOf(evalObj, null)) {
            BigDecimal areaScore = value(area, "areascore");
            for (DynamicObject indicator : area.getDynamicObjectCollection("entryentity")) {
                indicator.set("indctrscore", areaScore.multiply(value(indicator, "weight")).divide(HUNDRED, 2, RoundingMode.HALF_UP));
            }
            DataStore.get().save(area);
        }
    }

    /** The evaluation objects of the activity. */
    public DynamicObject[] queryEvaluationObjectByActId(Long activityId) {
        return DataStore.get().query("epa_actevalobj", new QFilter[]{new QFilter("activity", "=", activityId)});
    }
}
