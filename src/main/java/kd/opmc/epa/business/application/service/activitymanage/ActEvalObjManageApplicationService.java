package kd.opmc.epa.business.application.service.activitymanage;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.perfsumcal.entity.PerfSumCalResultBo;
import kd.opmc.epa.business.domain.perfsumcal.service.PerfSumCalDomainService;
import kd.opmc.epa.business.utils.EvalObjUtils;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.activitymanage.PerfSumTaskTypeEnum;

/**
 * Management of an activity's evaluation objects (epa_actevalobj).
 */
public class ActEvalObjManageApplicationService {
    /**
     * Puts the objects back on the activity's default summary rule (no own or group rule, source
     * "2" as after leaving a group) and recalculates their summary.
     */
    public PerfSumCalResultBo resetDefaultRule(List<Long> evalObjIds) {
        if (!evalObjIds.isEmpty()) {
            HRBaseServiceHelper helper = new HRBaseServiceHelper("epa_actevalobj");
            DynamicObject[] objs = helper.query("id,mprule,mprealrule,ismprmodify,mprsource", new QFilter[] {new QFilter("id", "in", evalObjIds)});
            for (DynamicObject obj : objs) {
                obj.set("mprule", 0L);
                obj.set("mprealrule", 0L);
                obj.set("ismprmodify", false);
                obj.set("mprsource", "2");
            }
            helper.save(objs);
        }
        return new PerfSumCalDomainService().batchCalPerfSumData(evalObjIds, PerfSumTaskTypeEnum.RESET_RULE);
    }

    /** After a formulation was returned: the objects are formulating again, with a record each. */
    public void dealWithAfterBaskFormulate(List<Long> objIds) {
        ActivityEvaluationObjectDomainService domainService = new ActivityEvaluationObjectDomainService();
        DynamicObject[] objs = domainService.queryEvaluationObjectById(objIds);
        Date date = new Date();
        long userId = UserServiceHelper.getCurrentUserId();
        DynamicObjectCollection records = new DynamicObjectCollection();
        for (DynamicObject obj : objs) {
            obj.set("assessnode", AssessNodeStatusEnum.TARGET_FORMULATING.getNodeId());
            obj.set("nodestatus", AssessNodeStatusEnum.TARGET_FORMULATING.getStatus());
            obj.set("modifier", userId);
            obj.set("modifytime", date);
            records.add(EvalObjUtils.addActivityRecord(obj.getInt("nodeindex"), obj, date, userId));
        }
        domainService.saveEvaluationObject(objs);
        EvalObjUtils.saveRecordEntityColl(records);
    }
}
