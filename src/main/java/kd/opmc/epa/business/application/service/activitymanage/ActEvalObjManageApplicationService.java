package kd.opmc.epa.business.application.service.activitymanage;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 考核对象管理应用服务
 */
public class ActEvalObjManageApplicationService {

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
