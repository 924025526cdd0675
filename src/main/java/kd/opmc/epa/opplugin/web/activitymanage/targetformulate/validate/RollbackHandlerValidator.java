/*
 * Rejects rollback of target-formulation records that are not at the target-formulated node with
 * its matching status, or that have no formulation flow, adding one error per record that names
 * the employee by name and employee number.
 */
package kd.opmc.epa.opplugin.web.activitymanage.targetformulate.validate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;

public class RollbackHandlerValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity [] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject obj = dataEntity.getDataEntity();
            // Both the node id and the node status must match the TARGET_FORMULATED entry, and a
            // mismatch on either fails; the continue keeps the flow check below from adding a
            // second message to the same record.
            if (!AssessNodeStatusEnum.TARGET_FORMULATED.getNodeId().equals(obj.getLong("assessnode.id"))
                    || !AssessNodeStatusEnum.TARGET_FORMULATED.getStatus().equals(obj.getString("nodestatus"))){
                addErrorMessage(dataEntity, ResManager.loadKDString("{0}（{1}）：制定对象当前活动状态不在“制定已完成”，不能退回。", "RollbackHandlerValidator_3", "opmc-epa-opplugin", new Object[]{obj.getString("employee.name"),obj.getString("employee.empnumber")}));
                continue;
            }
            DynamicObject formulateFlow = obj.getDynamicObject("formulateflow");
            // A record whose formulateflow is empty is rejected with the second message.
            if (HRObjectUtils.isEmpty(formulateFlow)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("{0}（{1}）：该制定对象的指标由“统一派发”产生，不支持退回，建议使用“重置”功能。", "RollbackHandlerValidator_4", "opmc-epa-opplugin", new Object[]{obj.getString("employee.name"),obj.getString("employee.empnumber")}));
            }


        }
    }
}
