package kd.opmc.epa.business.application.service.activitymanage;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;

/**
 * The evaluation objects of an activity (epa_actevalobj) with their area instances: each row of an
 * object's areaentry names an area instance (areains), a general-area instance (epa_genareains) or an
 * add/sub-area instance (epa_addsubareains), whose entryentity rows are the object's indicators.
 * A general-area instance keeps the sum of its indicators' weights (sumweight) and scores (sumscore).
 * Holds no state, so one instance may be shared.
 */
public class ActivityEvaluationObjectApplicationService {
    public static final String EVAL_OBJ = "epa_actevalobj";
    public static final String GEN_AREA_INS = "epa_genareains";
    public static final String ADD_SUB_AREA_INS = "epa_addsubareains";
    public static final String ACT_OBJ_RECORD = "epa_actobjrecord";
    private static final BigDecimal HUNDRED = new BigDecimal(100);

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

    /** Recomputes the weight and score sums of each general area of the object from its indicators. */
    public void updateWeightAndIndctrScore(long objId) {
        for (DynamicObject instance : this.genAreaInstances(objId)) {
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
}
