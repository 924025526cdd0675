package kd.opmc.epa.business.application.service.activitymanage;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.common.enums.activitymanage.AssFormatEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.domain.flowscan.entity.BatchFlowTaskResultBo;

/**
 * The evaluation objects of an activity, for the operations.
 */
public class ActivityEvaluationObjectApplicationService {
    public List<BatchFlowTaskResultBo> addEvaluationObjects(DynamicObject[] assessObjects, DynamicObject activity) {
        return new ActivityEvaluationObjectDomainService().addEvaluationObjects(assessObjects, activity);
    }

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

    public static final String EVAL_OBJ = "epa_actevalobj";
    public static final String GEN_AREA_INS = "epa_genareains";
    public static final String ADD_SUB_AREA_INS = "epa_addsubareains";
    public static final String ACT_OBJ_RECORD = "epa_actobjrecord";

    /** The general-area instance with its indicators, or null. */
    public DynamicObject getObjGenareaIns(long pId) {
        return DataStore.get().load(GEN_AREA_INS, pId);
    }

    /** The add/sub-area instance with its indicators, or null. */
    public DynamicObject getObjAddSubareaIns(long pId) {
        return DataStore.get().load(ADD_SUB_AREA_INS, pId);
    }

    /** Spreads 100 evenly over the indicators of each general area of the object, the rest of the rounding on the last one. */
    public void averageIndicatorWeight(long objId) {
        for (DynamicObject instance : this.genAreaInstances(objId)) {
            DynamicObjectCollection rows = instance.getDynamicObjectCollection("entryentity");
            if (rows.isEmpty()) {
                continue;
            }
            BigDecimal each = HUNDRED.divide(new BigDecimal(rows.size()), 2, RoundingMode.DOWN);
            for (int i = 0; i < rows.size(); i++) {
                rows.get(i).set("weight", i < rows.size() - 1 ? each : HUNDRED.subtract(each.multiply(new BigDecimal(rows.size() - 1))));
            }
            this.sumUp(instance);
            DataStore.get().save(instance);
        }
    }

    /**
     * Recomputes the object's general areas: each indicator's score from the area score and its weight
     * (where the area has a score), then the area's weight and score sums.
     */
    public void updateWeightAndIndctrScore(long objId) {
        for (DynamicObject instance : this.genAreaInstances(objId)) {
            BigDecimal areaScore = instance.getBigDecimal("areascore");
            for (DynamicObject indicator : areaScore == null ? new DynamicObjectCollection() : instance.getDynamicObjectCollection("entryentity")) {
                indicator.set("indctrscore", areaScore.multiply(value(indicator, "weight")).divide(HUNDRED, 2, RoundingMode.HALF_UP));
            }
            this.sumUp(instance);
            DataStore.get().save(instance);
        }
    }

    private void sumUp(DynamicObject instance) {
        BigDecimal weight = BigDecimal.ZERO;
        BigDecimal score = BigDecimal.ZERO;
        for (DynamicObject row : instance.getDynamicObjectCollection("entryentity")) {
            weight = row.getBigDecimal("weight") == null ? weight : weight.add(row.getBigDecimal("weight"));
            score = row.getBigDecimal("indctrscore") == null ? score : score.add(row.getBigDecimal("indctrscore"));
        }
        instance.set("sumweight", weight);
        instance.set("sumscore", score);
    }

    private List<DynamicObject> genAreaInstances(long objId) {
        List<DynamicObject> instances = new ArrayList<>();
        DynamicObject obj = DataStore.get().load(EVAL_OBJ, objId);
        if (obj != null) {
            for (DynamicObject area : obj.getDynamicObjectCollection("areaentry")) {
                DynamicObject instance = this.getObjGenareaIns(area.getLong("areains"));
                if (instance != null) {
                    instances.add(instance);
                }
            }
        }
        return instances;
    }

    /** Null when an indicator requirement of this type may be set on the general-area instance, else the message why not. */
    public String validateAssessTableIndicatorReq(Long instanceId, DynamicObject indicatorType) {
        if (indicatorType == null || (Long) indicatorType.getPkValue() == 0L) {
            return "请选择“指标类型”。";
        }
        if (instanceId == null || this.getObjGenareaIns(instanceId) == null) {
            return "指标要求所属的区域不存在。";
        }
        return null;
    }

    /** Stores the evaluation objects as they are, with no operation. */
    public void save(DynamicObject[] objs) {
        new HRBaseServiceHelper(EVAL_OBJ).save(objs);
    }

    /**
     * Brings each object's record of its current node up to its node status, closing it (endtime) when
     * the status ends the node; an object without one gets a new record.
     */
    public void updateActivityRecordInfo(DynamicObject[] objs) {
        HRBaseServiceHelper recordService = new HRBaseServiceHelper(ACT_OBJ_RECORD);
        List<DynamicObject> records = new ArrayList<>();
        for (DynamicObject obj : objs) {
            long nodeId = obj.getLong("assessnode");
            DynamicObject[] found = recordService.query("*", new QFilter[] {new QFilter("actevalobj", "=", obj.getPkValue()),
                new QFilter("assessnode", "=", nodeId)});
            DynamicObject record = found.length == 0 ? recordService.generateEmptyDynamicObject() : found[found.length - 1];
            if (found.length == 0) {
                record.set("actevalobj", obj.getPkValue());
                record.set("activity", obj.getLong("activity"));
                record.set("assessnode", nodeId);
                record.set("nodeindex", obj.getInt("nodeindex"));
            }
            String status = obj.getString("nodestatus");
            Date modifyTime = obj.getDate("modifytime");
            AssessNodeStatusEnum last = AssessNodeStatusEnum.getLastNodeStatus(nodeId);
            record.set("nodestatus", status);
            record.set("endtime", last != null && last.getStatus().equals(status) ? modifyTime : null);
            record.set("modifier", obj.getLong("modifier"));
            record.set("modifytime", modifyTime);
            records.add(record);
        }
        recordService.save(records.toArray(new DynamicObject[0]));
    }

    /**
     * By performance file, the activity of the period in which the file already is an evaluation
     * object that has not exited.
     */
    public Map<Long, DynamicObject> queryExistEvalObjectByPerfIds(String period, List<Long> perffileIds) {
        Map<Long, DynamicObject> activities = new HashMap<>();
        DynamicObject[] objs = BusinessDataServiceHelper.load("epa_actevalobj", "perffile,activity,assessstaus",
                new QFilter[] {new QFilter("perffile", "in", perffileIds), new QFilter("assessstaus", "!=", AssessStausEnum.Exited.getStatus())});
        for (DynamicObject obj : objs) {
            DynamicObject activity = obj.getDynamicObject("activity");
            if (activity != null && period != null && period.equals(activity.getString("period"))) {
                activities.putIfAbsent(obj.getLong("perffile.id"), activity);
            }
        }
        return activities;
    }

    public DynamicObject[] queryEvaluationObjectByActId(Long activityId) {
        return BusinessDataServiceHelper.load("epa_actevalobj", "perffile", new QFilter[] {new QFilter("activity", "=", activityId)});
    }

    /** Recomputes the weight and score sums of the general areas of each object (each once). */
    public void batchUpdateWeightAndIndctrScore(List<Long> objIds) {
        objIds.stream().distinct().forEach(this::updateWeightAndIndctrScore);
    }
}
