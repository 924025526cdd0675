/*
 * Sends reminders for flow tasks, choosing which tasks qualify by the OP_SOURCE option, and
 * reports the rows that cannot be reminded. With "formulate", a task qualifies when its evaluation
 * object is in target formulating status, at the target formulating node and node index.
 * Otherwise, including the default "eval", a task qualifies when its own status is processing or
 * waiting. The qualifying ids go to pushTask in one call, and each row is then matched to its
 * result by its bill primary key. The formulate path sends its messages through the custom
 * terminology service and reads status text from epa_formulateflowrutask; the eval path uses
 * epa_evalflowrutask.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evalschedule.validate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.ProcessManageApEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.domain.common.service.CustomTerminologyDomainService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.vo.ReminderVO;
import kd.opmc.pbs.common.utils.EntityMetaDataUtils;

/**
 * @description 被评估人维度
 **/
public class EvalTaskPushValidator extends AbstractValidator {
    @Override
    public void validate() {
        ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
        CustomTerminologyDomainService customTerminologyDomainService = new CustomTerminologyDomainService();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        //查询评估对象
        List<Long> objIds = Arrays.stream(dataEntities).map(dataEntity-> dataEntity.getDataEntity().getLong("flowruproc.actevalobj")).collect(Collectors.toList());
        Map<Long, DynamicObject> objMap = actEvalObjManageApplicationService.queryEvalObjById(objIds);
        // OP_SOURCE defaults to "eval" when unset, so only an explicit "formulate" selects the
        // first branch.
        OperateOption option = this.getOption();
        List<Long> taskIds = new ArrayList<>(10);
        if ("formulate".equals(option.getVariableValue("OP_SOURCE","eval"))) {
            for (ExtendedDataEntity dataEntity : dataEntities) {
                long objId = dataEntity.getDataEntity().getLong("flowruproc.actevalobj");
                DynamicObject objDy = objMap.get(objId);
                // All three must match: nodestatus, assessnode id, and nodeindex equal to the
                // target formulating node id. A row failing any one of them gets an error here and
                // is left out of taskIds.
                if (HRStringUtils.equals(objDy.getString("nodestatus"), AssessNodeStatusEnum.TARGET_FORMULATING.getStatus())
                        && HRStringUtils.equals(objDy.getString("assessnode.id"), ProcessManageApEnum.TARGET_FORMULATING.getLabId()) && objDy.getLong("nodeindex") == AssessNodeStatusEnum.TARGET_FORMULATING.getNodeId().longValue()) {
                    // The primary key is cast to Long, so the task entity's key must hold a Long
                    // value.
                    long taskId = (Long) dataEntity.getDataEntity().getPkValue();
                    taskIds.add(taskId);
                } else {
                    addErrorMessage(dataEntity, customTerminologyDomainService.getCusTerminology(ResManager.loadKDString("{0}（{1}）：“指标制定>待制定”列表找不到该制定对象，请检查后再执行。", "EvalTaskPushOp_0","opmc-epa-opplugin", new Object[]{objDy.getString("employee.name"), objDy.getString("employee.empnumber")})));
                }
            }
        } else {
            //获取需要催办的任务ID(任务状态为处理中或者等待中)
            taskIds = Arrays.stream(dataEntities).filter(dataEntity -> StringUtils.equals(dataEntity.getDataEntity().getString("taskstatus"), FlowRuTaskStatusEnum.PROCESSING.getCode())
                            || StringUtils.equals(dataEntity.getDataEntity().getString("taskstatus"), FlowRuTaskStatusEnum.WAITING.getCode()))
                    .map(dataEntity-> (Long) dataEntity.getDataEntity().getPkValue()).collect(Collectors.toList());
        }

        //执行催办
        Map<Long, ReminderVO> resultMap = actEvalObjManageApplicationService.pushTask(taskIds);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            long objId = dataEntity.getDataEntity().getLong("flowruproc.actevalobj");
            DynamicObject objDy = objMap.get(objId);
            // Results are keyed by task id and looked up with the row's bill primary key.
            ReminderVO reminderVO = resultMap.get(dataEntity.getBillPkId());
            //催办结果为空或不成功
            if (reminderVO == null || !reminderVO.isSuccess()) {
                // The option is read again so that the message path matches the branch that built
                // taskIds.
                if ("formulate".equals(option.getVariableValue("OP_SOURCE", "eval"))) {
                    String taskStatus = dataEntity.getDataEntity().getString("taskstatus");
                    String taskStatusStr = EntityMetaDataUtils.getEntityComboFieldItemName("epa_formulateflowrutask", "taskstatus", taskStatus);
                    // Error type 2 marks a disabled account with a suspended task.
                    if (reminderVO != null && reminderVO.getErrorType() == 2){
                        this.addErrorMessage(dataEntity, customTerminologyDomainService.getCusTerminology(ResManager.loadKDString("{0}（{1}）：制定人“{2}”的系统账号已被禁用，其任务状态为“已挂起”，不支持催办。", "EvalTaskPushOp_1", "opmc-epa-opplugin", new Object[]{objDy.getString("employee.name"), objDy.getString("employee.empnumber"), dataEntity.getDataEntity().getString("handler.name")})));
                    } else {
                        long taskId = (Long) dataEntity.getDataEntity().getPkValue();
                        // Only rows that were actually pushed get the status message. For example,
                        // a row whose task 7 failed the node check already got its error in the
                        // first loop; task 7 is not in taskIds and its result is null, so it is
                        // not reported twice.
                        if (taskIds.contains(taskId)) {
                            this.addErrorMessage(dataEntity, customTerminologyDomainService.getCusTerminology(ResManager.loadKDString("{0}（{1}）：制定人“{2}”在当前节点的制定任务状态为“{3}”，不支持催办。", "EvalTaskPushOp_2", "opmc-epa-opplugin", new Object[]{objDy.getString("employee.name"), objDy.getString("employee.empnumber"), dataEntity.getDataEntity().getString("handler.name"), taskStatusStr})));
                        }
                    }
                } else {
                    // In the eval path, every row without a successful result is reported,
                    // including rows skipped by the status filter, and the message names the row's
                    // current status.
                    String taskStatus = dataEntity.getDataEntity().getString("taskstatus");
                    String taskStatusStr = EntityMetaDataUtils.getEntityComboFieldItemName("epa_evalflowrutask", "taskstatus", taskStatus);
                    if (reminderVO != null && reminderVO.getErrorType() == 2){
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("{0}（{1}）：评估人“{2}”的系统账号已被禁用，其任务状态为“已挂起”，不支持催办。", "EvalTaskPushOp_3", "opmc-epa-opplugin", new Object[]{objDy.getString("employee.name"), objDy.getString("employee.empnumber"), dataEntity.getDataEntity().getString("handler.name")}));
                    } else {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("{0}（{1}）：评估人“{2}”在当前节点的评估任务状态为“{3}”，不支持催办。", "EvalTaskPushOp_4", "opmc-epa-opplugin", new Object[]{objDy.getString("employee.name"), objDy.getString("employee.empnumber"), dataEntity.getDataEntity().getString("handler.name"), taskStatusStr}));
                    }
                }
            }
        }
    }
}
