package kd.opmc.epa.business.domain.activitymanage.service;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** The score records of evaluation objects per node (epa_objscorerecord). */
public class ObjsetScoreRecordDomainService {

    /** One record per object on the node with the score, level and reason (which may be null). */
    public void saveEntityByEval(DynamicObjectCollection objs, BigDecimal score, String level, Object reason, Long nodeId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("epa_objscorerecord");
        DynamicObject[] records = new DynamicObject[objs.size()];
        for (int i = 0; i < records.length; i++) {
            DynamicObject record = helper.generateEmptyDynamicObject();
            record.set("actevalobj", objs.get(i).getPkValue());
            record.set("assessnode", nodeId);
            record.set("score", score);
            record.set("level", level);
            record.set("reason", reason == null ? null : reason.toString());
            record.set("creator", RequestContext.get().getCurrUserId());
            record.set("createtime", new Date());
            records[i] = record;
        }
        helper.save(records);
    }

    /** One record per object on the node with the object's score and level (sop, lop) and its reason from the map. */
    public void saveEntityByEval(DynamicObjectCollection objs, Map<Long, Object> reasonByObjId, Long nodeId) {
        for (DynamicObject obj : objs) {
            DynamicObjectCollection one = new DynamicObjectCollection();
            one.add(obj);
            this.saveEntityByEval(one, obj.getBigDecimal("sop"), obj.getString("lop"), reasonByObjId.get((Long) obj.getPkValue()), nodeId);
        }
    }
}
