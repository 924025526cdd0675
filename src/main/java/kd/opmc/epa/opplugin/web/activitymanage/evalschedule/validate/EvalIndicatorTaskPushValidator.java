/*
 * Sends reminders for evaluator tasks and reports the rows whose reminder did not go through. Each
 * row points at a runtime task through rutask. The distinct task ids are loaded to find each
 * task's evaluation object, whose employee name and number appear in the messages. Only tasks in
 * processing or waiting status are passed to pushTask. Every row whose task then has no result, or
 * an unsuccessful one, gets an error, so rows in any other status always fail here.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evalschedule.validate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.vo.ReminderVO;
import kd.opmc.pbs.common.utils.EntityMetaDataUtils;

/**
 * @description 评估人维度
 **/
public class EvalIndicatorTaskPushValidator extends AbstractValidator {
    @Override
    public void validate() {
        ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        //获取任务ID
        List<Object> taskIdObjs = Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getDataEntity().get("rutask.id")).distinct().collect(Collectors.toList());
        //查询任务
        DynamicObject[] taskDys = actEvalObjManageApplicationService.queryTaskById(taskIdObjs);
        //任务ID与评估对象ID的映射，并查询评估对象
        Map<Long, Long> taskMap = Arrays.stream(taskDys).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getLong("flowruproc.actevalobj"), (k1, k2) -> k1));
        Map<Long, DynamicObject> objMap = actEvalObjManageApplicationService.queryEvalObjById(new ArrayList<>(taskMap.values()));

        //获取需要催办的任务ID(任务状态为处理中或者等待中)
        List<Long> taskIds = Arrays.stream(dataEntities).filter(dataEntity -> HRStringUtils.equals(dataEntity.getDataEntity().getString("rutask.taskstatus"), FlowRuTaskStatusEnum.PROCESSING.getCode())
                || HRStringUtils.equals(dataEntity.getDataEntity().getString("rutask.taskstatus"), FlowRuTaskStatusEnum.WAITING.getCode())).map(dataEntity -> dataEntity.getDataEntity().getLong("rutask.id")).distinct().collect(Collectors.toList());
        //执行催办
        Map<Long, ReminderVO> resultMap = actEvalObjManageApplicationService.pushTask(taskIds);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            Long taskId = dataEntity.getDataEntity().getLong("rutask.id");
            Long objId = taskMap.get(taskId);
            DynamicObject objDy = objMap.get(objId);
            ReminderVO reminderVO = resultMap.get(taskId);
            //催办结果为空或不成功
            if (reminderVO == null || !reminderVO.isSuccess()) {
                String taskStatus = dataEntity.getDataEntity().getString("rutask.taskstatus");
                // Turns the stored status code into its display text from the taskstatus combo
                // field of epa_evalflowrutask, for use in the message.
                String taskStatusStr = EntityMetaDataUtils.getEntityComboFieldItemName("epa_evalflowrutask", "taskstatus", taskStatus);
                // Error type 2 gets the disabled-account, suspended-task message; any other
                // failure reports the task's current status.
                if (reminderVO != null && reminderVO.getErrorType() == 2){
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("{0}（{1}）：评估人“{2}”的系统账号已被禁用，其任务状态为“已挂起”，不支持催办。", "EvalIndicatorTaskPushOp_0", "opmc-epa-opplugin", new Object[]{objDy.getString("employee.name"), objDy.getString("employee.empnumber"), dataEntity.getDataEntity().getString("rutask.handler.name")}));
                } else {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("{0}（{1}）：评估人“{2}”在当前节点的评估任务状态为“{3}”，不支持催办。", "EvalIndicatorTaskPushOp_1", "opmc-epa-opplugin", new Object[]{objDy.getString("employee.name"), objDy.getString("employee.empnumber"), dataEntity.getDataEntity().getString("rutask.handler.name"), taskStatusStr}));
                 }
            }
        }
    }
}
