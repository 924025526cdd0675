/*
 * Checks assessment objects before they are archived. Each row must have the COMPLETED assessment
 * status, and completed rows whose ressyncstatus is "20" are rejected as already archived. Each
 * failure adds an error naming the employee and employee number, and only the first failing check
 * is reported for a row.
 */
package kd.opmc.epa.opplugin.web.activitymanage.complete.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.common.enums.evaluat.ResSyncStatusEnum;

/**
 * 考核完成-考核对象归档前校验
 * 确保仅"考核完成"且未归档的数据可归档
 */
public final class EvalObjectFileValidator extends AbstractValidator{

    /**
     * 执行校验逻辑
     * 验证数据是否满足归档条件
     */
    public void validate(){
        ExtendedDataEntity[] dataEntities = super.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0){
            return;
        }
        // 遍历所有数据并校验
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            // 考核状态
            String assessStatus = data.getString("assessstaus");
            // 考核对象-同步结果信息
            String ressyncStatus = data.getString("ressyncstatus");
            // 考核对象
            DynamicObject employee = data.getDynamicObject("employee");
            // A row with no employee still gets its message, with empty name and number
            // placeholders.
            String employeeName = employee != null ? employee.getString("name") : "";
            String empNumber = employee != null ? employee.getString("empnumber") : "";
            // 校验1：考核状态是否为"考核完成"
            if (!AssessStausEnum.COMPLETED.getStatus().equals(assessStatus)){
                super.addErrorMessage(dataEntity, ResManager.loadKDString("{0}（{1}）：“考核完成”列表找不到该数据，请检查再执行。", "EvalObjectFileValidator_1",
                        "opmc-epa-formplugin", employeeName, empNumber));
            }
            // 校验2：结果信息是否已归档
            else if (ResSyncStatusEnum.ARCHIVED.getCode().equals(ressyncStatus)) {
                super.addErrorMessage(dataEntity, ResManager.loadKDString("{0}（{1}）：绩效结果已归档，不支持重复归档。", "EvalObjectFileValidator_2",
                        "opmc-epa-formplugin", employeeName, empNumber));
            }
        }
    }
}
