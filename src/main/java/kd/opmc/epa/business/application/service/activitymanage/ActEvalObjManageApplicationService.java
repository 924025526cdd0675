package kd.opmc.epa.business.application.service.activitymanage;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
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

    /**
     * 直接保存协办人记录（不经过保存操作）
     */
    public void saveCoorganizer(DynamicObject[] coorganizers) {
        if (coorganizers.length > 0) {
            new HRBaseServiceHelper(coorganizers[0].getDataEntityType().getName()).save(coorganizers);
        }
    }

    /**
     * 将协办人记录的附件同步到同一次拆分产生的其它记录（business 相同）
     */
    public void syncAttach(DynamicObject coorganizer) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(coorganizer.getDataEntityType().getName());
        DynamicObject saved = helper.queryOne(coorganizer.getPkValue());
        if (saved == null) {
            return;
        }
        DynamicObject[] splits = helper.query("id,attachment", new QFilter[]{
                new QFilter("business", "=", saved.getString("business")), new QFilter("id", "!=", saved.getPkValue())});
        for (DynamicObject split : splits) {
            split.set("attachment", saved.get("attachment"));
        }
        helper.save(splits);
    }
}
