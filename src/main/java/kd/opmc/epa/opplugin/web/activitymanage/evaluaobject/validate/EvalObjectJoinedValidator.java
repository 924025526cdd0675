/*
 * Allows the delete operation only for evaluation objects whose stored assessstaus equals JOINED,
 * meaning not started. Every selected record is reloaded by primary key in one query, and the
 * status is checked on the reloaded copy instead of the submitted data.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evaluaobject.validate;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;

/**
 * 考核进度=未开始，才支持进行“删除”操作。
 */
public class EvalObjectJoinedValidator extends AbstractValidator {


    @Override
    public void validate() {
        ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        Object[] pks = Arrays.stream(dataEntities).map(obj -> obj.getDataEntity().getPkValue()).toArray();
        // A single batch query fetches the current rows for every selected primary key.
        DynamicObject[] datas = actEvalObjManageApplicationService.queryByPkValues(pks);

        for (ExtendedDataEntity dataEntity : dataEntities) {
            // Each selected record is matched to its reloaded row by a linear search on the
            // primary key, which takes time proportional to the batch size squared.
            DynamicObject object = Arrays.stream(datas).filter(obj -> obj.getPkValue().equals(dataEntity.getDataEntity().getPkValue()))
                    .findFirst().orElse(null);
            // A record whose row is not found in the reload gets no error and is left for later
            // steps.
            if(object != null) {
                if (!AssessStausEnum.JOINED.getStatus().equals(object.getString("assessstaus"))) {
                    this.checkStatusValidateMessage(dataEntity);
                }
            }

        }
    }

    private void checkStatusValidateMessage(ExtendedDataEntity dataEntity) {
        // The message takes the name and number from the employee object of the submitted record,
        // not from the reloaded row.
        this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("{0}（{1}）：考核进度为“未开始”的评估对象才能删除。",
                "EvalObjectJoinedValidator_0", "opmc-epa-opplugin", dataEntity.getDataEntity().getDynamicObject("employee").getString("name"),
                dataEntity.getDataEntity().getDynamicObject("employee").getString("number")));
    }
}
