/*
 * Checks each evaluation object against the activity named by the "activityId" operation variable.
 * When that activity has a set-indicator node, any object not both on the TARGET_FORMU_LATE node
 * and in TARGET_FORMULATED status gets an error naming the employee by name and number. When there
 * is no such node, nothing is checked.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evaluated.validate;

import java.text.MessageFormat;
import java.util.Objects;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.common.constants.PassNodeConstants;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;

/**
 * <pre>
 *     存在设定指标环节时，校验评估对象是否处于目标已制定状态
 * </pre>
 */
public class NoPartEvalValidator extends AbstractValidator {
    private static final String VAR_ACTIVITY_ID = "activityId";
    @Override
    public boolean isAddBillNoForContent() {
        return false;
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        if (dataEntities != null && dataEntities.length != 0) {
            // 获取操作参数
            OperateOption option = getOption();
            // A missing variable defaults to "0". Long.parseLong throws NumberFormatException for
            // any non-numeric value.
            String activityIdStr = option.getVariableValue(VAR_ACTIVITY_ID, "0");
            Long activityId = Long.parseLong(activityIdStr);
            // 查询当前方案是否有设定指标环节
            AssessActivityEntityService activityService = new AssessActivityEntityService();
            // Asked once for the whole selection, because every entity is judged against the same
            // activity from the operation option.
            boolean isExistIndicatorNode = activityService.judgeIsExistSpecifiedActivity(activityId, PassNodeConstants.SET_INDICATOR);
            for (ExtendedDataEntity dataEntity : dataEntities){
                DynamicObject evalObj = dataEntity.getDataEntity();
                if(isExistIndicatorNode){
                    Long assessNodeId = evalObj.getLong("assessnode.id");
                    String nodeStatus = evalObj.getString("nodestatus");
                    // Both the node id and the status must match; failing either one adds the
                    // message. For example, an object on the right node but in another status is
                    // rejected.
                    if(!Objects.equals(assessNodeId, NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId()) || !HRStringUtils.equals(nodeStatus, AssessNodeStatusEnum.TARGET_FORMULATED.getStatus())){
                        String employeeName = evalObj.getString("employee.name");
                        String employeeNumber = evalObj.getString("employee.empnumber");
                        addErrorMessage(dataEntity, MessageFormat.format(ResManager.loadKDString("{0}（{1}）：”绩效评估>待启动“列表找不到该数据，请检查后再执行。", "NoPartEvalValidator_4", "opmc-epa-opplugin", new Object[0]),
                                employeeName, employeeNumber));
                    }
                }
            }
        }
    }
}
