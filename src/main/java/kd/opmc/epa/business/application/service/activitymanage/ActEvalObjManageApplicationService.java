package kd.opmc.epa.business.application.service.activitymanage;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.utils.EvalObjUtils;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;

/** Actions on evaluation objects in process management. */
public class ActEvalObjManageApplicationService {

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
