/*
 * Checks the evaluation objects that are submitted with their assigned indicators. An object whose
 * indicator formulation has started or finished cannot be submitted again, and every general area of
 * the object must hold at least one indicator.
 */
package kd.opmc.epa.opplugin.web.activitymanage.assignindicator.validate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;

/**
 * 【EvaluationObjectValidator：制定对象提交校验器】
 */
public class EvaluationObjectValidator extends AbstractValidator {
    @Override
    public void validate() {
        ActivityEvaluationObjectApplicationService appService = new ActivityEvaluationObjectApplicationService();
        for (ExtendedDataEntity ede : this.getDataEntities()) {
            DynamicObject obj = ede.getDataEntity();
            String nodeStatus = obj.getString("nodestatus");
            // Only an object not yet in formulation (no status, or to be formulated) can be submitted.
            if (!HRStringUtils.isEmpty(nodeStatus)
                    && AssessNodeStatusEnum.getEnumByIdAndStatus(obj.getLong("assessnode.id"), nodeStatus) != AssessNodeStatusEnum.TO_BE_FORMULATED) {
                this.addFatalErrorMessage(ede, ResManager.loadKDString("该制定对象已启动或完成了指标制定，不支持提交。",
                        "EvaluationObjectValidator_0", "opmc-epa-opplugin"));
                continue;
            }
            for (DynamicObject area : obj.getDynamicObjectCollection("areaentry")) {
                DynamicObject instance = appService.getObjGenareaIns(area.getLong("areains"));
                if (instance != null && instance.getDynamicObjectCollection("entryentity").isEmpty()) {
                    this.addFatalErrorMessage(ede, ResManager.loadKDString("区域“{0}”未设置指标，不支持提交。",
                            "EvaluationObjectValidator_1", "opmc-epa-opplugin", area.getString("areareg.name")));
                    break;
                }
            }
        }
    }
}
