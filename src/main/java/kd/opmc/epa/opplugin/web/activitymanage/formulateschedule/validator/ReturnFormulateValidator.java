/*
 * Checks a batch of formulate-flow tasks chosen for return and then carries out the return. Each
 * task is checked against its evaluation object, which must still be in the target-formulating
 * state, and against its own status, and only tasks with no error go into passIds. The passing
 * tasks become RollbackParamBo entries sent to rollBackTargetTask in one call. The result code and
 * per-task messages decide which evaluation objects count as successful, and those objects get
 * their weights and indicator scores recalculated at the end.
 */
package kd.opmc.epa.opplugin.web.activitymanage.formulateschedule.validator;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.ProcessManageApEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.sdk.opmc.pbs.business.workflow.model.FlowValidateResultBo;
import kd.sdk.opmc.pbs.business.workflow.model.RollbackParamBo;

public class ReturnFormulateValidator extends AbstractValidator {

    private static final Log LOG = LogFactory.getLog(ReturnFormulateValidator.class);

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        ActEvalObjManageApplicationService actEvalObjManageApplicationService
                = new ActEvalObjManageApplicationService();
        ActEvalObjDetailApplicationService actEvalObjDetailApplicationService
                = new ActEvalObjDetailApplicationService();
        ActivityEvaluationObjectApplicationService activityEvaluationObjectApplicationService
                = new ActivityEvaluationObjectApplicationService();
        // 从任务的制定对象关联的流程实例id关联出考核对象
        List<Long> objIds = Arrays.stream(dataEntities)
                .map(dataEntity -> dataEntity.getDataEntity().getLong("flowruproc.actevalobj")).collect(Collectors.toList());
        // <考核对象的id,考核对象>
        Map<Long, DynamicObject> objMap = actEvalObjManageApplicationService.queryEvalObjById(objIds);
        // <任务id,流程角色id>
        Map<Long, Long> taskRoleMap = Arrays.stream(dataEntities).collect(
                Collectors.toMap(task -> task.getDataEntity().getLong("id"),
                        task -> task.getDataEntity().getLong("flowrurole.id"), (v1, v2) -> v2));
        // toMap keeps one entry per task id, with a duplicate id taking the later role, so this
        // map is empty only when the batch itself is empty.
        if (ObjectUtils.isEmpty(taskRoleMap)) {
            // 未获取到流程数据
            return;
        }
        // 满足所有校验通过的任务id
        List<Long> passIds = new ArrayList<>(10);
        // Checks run in a fixed order and stop at the first hit, so each task gets at most one
        // error and the object's state check wins over the status checks. For example, a PENDING
        // task whose object has left formulating is reported only as no longer in formulating.
        for (ExtendedDataEntity task : dataEntities) {
            // The task reaches its evaluation object through the flow process's actevalobj, and
            // objDy comes from the map loaded in one query for the whole batch.
            long objId = task.getDataEntity().getLong("flowruproc.actevalobj");
            DynamicObject objDy = objMap.get(objId);
            String taskStatus = task.getDataEntity().getString("taskstatus");
            String handlerNameStr = task.getDataEntity().getString("handler.name");
            // An empty or missing handler name is replaced by an empty string for the message
            // placeholder.
            String handlerName = (HRStringUtils.isEmpty(handlerNameStr)) ? "" : handlerNameStr;
            // 节点状态为目标制定中，且考核环节为目标制定，且节点序号为目标制定节点
            if (!HRStringUtils.equals(objDy.getString("nodestatus"), AssessNodeStatusEnum.TARGET_FORMULATING.getStatus())
                || !HRStringUtils.equals(objDy.getString("assessnode.id"),
                        ProcessManageApEnum.TARGET_FORMULATING.getLabId())
                || !(objDy.getLong("nodeindex") == AssessNodeStatusEnum.TARGET_FORMULATING.getNodeId())) {
                // “制定对象当前活动状态已不在“制定中”，不能退回”。
                this.addErrorMessage(task, ResManager.loadKDString(
                        "{0}（{1}）：制定对象当前活动状态已不在“制定中”，不能退回。", "ReturnFormulateOp_0",
                        "opmc-epa-opplugin", objDy.getString("employee.name"), objDy.getString("employee.empnumber")));
            } else if (FlowRuTaskStatusEnum.PENDING.getCode().equals(taskStatus)) {
                // 处理人的任务状态为“已挂起”，不支持退回。
                this.addErrorMessage(task, ResManager.loadKDString(
                        "{0}（{1}）：“{2}”的任务状态为“已挂起”，不支持退回。", "ReturnFormulateOp_1", "opmc-epa-opplugin",
                        objDy.getString("employee.name"), objDy.getString("employee.empnumber"), handlerName));
            } else if (FlowRuTaskStatusEnum.EXPIRED.getCode().equals(taskStatus)) {
                // 处理人的任务状态为“已失效”，不支持退回。
                this.addErrorMessage(task, ResManager.loadKDString(
                        "{0}（{1}）：“{2}”的任务状态为“已失效”，不支持退回。", "ReturnFormulateOp_2", "opmc-epa-opplugin",
                        objDy.getString("employee.name"), objDy.getString("employee.empnumber"), handlerName));
            } else if (FlowRuTaskStatusEnum.RETURNED.getCode().equals(taskStatus)) {
                // 处理人的任务状态为“已退回”，不支持退回。
                this.addErrorMessage(task, ResManager.loadKDString(
                        "{0}（{1}）：“{2}”的任务状态为“已退回”，不支持退回。", "ReturnFormulateOp_3", "opmc-epa-opplugin",
                        objDy.getString("employee.name"), objDy.getString("employee.empnumber"), handlerName));
            } else if (FlowRuTaskStatusEnum.PROCESSING.getCode().equals(taskStatus)) {
                // 处理人的任务状态为“处理中”，不支持退回。
                this.addErrorMessage(task, ResManager.loadKDString(
                        "{0}（{1}）：“{2}”的任务状态为“处理中”，不支持退回。", "ReturnFormulateOp_4", "opmc-epa-opplugin",
                        objDy.getString("employee.name"), objDy.getString("employee.empnumber"), handlerName));
            } else if (FlowRuTaskStatusEnum.NOT_ACTIVE.getCode().equals(taskStatus)) {
                // 处理人的任务状态为“未激活”，不支持退回。
                this.addErrorMessage(task, ResManager.loadKDString(
                        "{0}（{1}）：“{2}”的任务状态为“未激活”，不支持退回。", "ReturnFormulateOp_5", "opmc-epa-opplugin",
                        objDy.getString("employee.name"), objDy.getString("employee.empnumber"), handlerName));
            } else if (FlowRuTaskStatusEnum.BE_WAITTING.getCode().equals(taskStatus)) {
                // 处理人的任务状态为“等待中”，不支持退回。
                this.addErrorMessage(task, ResManager.loadKDString(
                        "{0}（{1}）：“{2}”的任务状态为“等待中”，不支持退回。", "ReturnFormulateOp_6", "opmc-epa-opplugin",
                        objDy.getString("employee.name"), objDy.getString("employee.empnumber"), handlerName));
            } else if (FlowRuTaskStatusEnum.WAITING.getCode().equals(taskStatus)) {
                // 处理人的任务状态为“待处理”，不支持退回。
                this.addErrorMessage(task, ResManager.loadKDString(
                        "{0}（{1}）：“{2}”的任务状态为“待处理”，不支持退回。", "ReturnFormulateOp_7", "opmc-epa-opplugin",
                        objDy.getString("employee.name"), objDy.getString("employee.empnumber"), handlerName));
            } else {
                // Only statuses outside the seven rejected above get here and are queued for
                // return.
                passIds.add(task.getDataEntity().getLong("id"));
            }
        }
        // If every task was rejected, no rollback is tried and no scores are updated.
        if (ObjectUtils.isEmpty(passIds)) {
            // 未找到待退回的任务
            return;
        }

        // The reason comes from the operation option variable "reason", with an empty default, and
        // is shared by every task in the batch.
        String reason = this.getOption().getVariableValue("reason", "");
        try {
            // 退回参数
            List<RollbackParamBo> rollbackParamBos = new ArrayList<>(10);
            for (ExtendedDataEntity task : dataEntities) {
                long taskId = task.getDataEntity().getLong("id");
                // Rejected tasks are skipped, so only passIds reach the rollback call.
                if (!passIds.contains(taskId)) {
                    continue;
                }
                // Each parameter carries the task's own process, node and task ids, and every
                // entry gets the fixed rollback type "1".
                long procId = task.getDataEntity().getLong("flowruproc.id");
                long nodeId = task.getDataEntity().getLong("flowrunode.id");
                RollbackParamBo rollbackParam = new RollbackParamBo();
                rollbackParam.setReason(reason);
                rollbackParam.setRuProcId(procId);
                rollbackParam.setRuNodeId(nodeId);
                rollbackParam.setRuTaskId(taskId);
                rollbackParam.setRollbackType("1");
                rollbackParamBos.add(rollbackParam);
            }
            // 调用退回接口
            FlowValidateResultBo resultBo = actEvalObjDetailApplicationService.rollBackTargetTask(rollbackParamBos);
            // validateMap maps a task id to a blocking message returned by the rollback service.
            Map<Long, String> validateMap = resultBo.getValidateMap();
            // 可以更新成功的对象id
            List<Long> allObjList = new ArrayList<>(10);
            List<Long> failObjList = new ArrayList<>(10);
            List<Long> successObjList = new ArrayList<>(10);
            // 先处理校验阻断
            if (!HRStringUtils.equals(resultBo.getCode(), "1") && !ObjectUtils.isEmpty(validateMap)) {
                // Runs only when the code is not "1" and messages exist. It walks the tasks of
                // passIds, and an object fails when any of its tasks has a message. Example: tasks
                // A and B belong to object 7 and only A has a message, so 7 is in failObjList and
                // is kept out of successObjList even though B had none.
                for (ExtendedDataEntity task : dataEntities) {
                    long taskId = task.getDataEntity().getLong("id");
                    if (!passIds.contains(taskId)) {
                        continue;
                    }
                    long objId = task.getDataEntity().getLong("flowruproc.actevalobj");
                    allObjList.add(objId);
                    DynamicObject objDy = objMap.get(objId);
                    String taskRet = validateMap.get(taskId);
                    if (HRStringUtils.isNotEmpty(taskRet)) {
                        failObjList.add(objId);
                        // The error is attached to the task entity, with the service's text shown
                        // after the employee name and number.
                        this.addErrorMessage(task, MessageFormat.format("{0}（{1}）：{2}",
                                objDy.getString("employee.name"), objDy.getString("employee.empnumber"), taskRet));
                    }
                }
                // allObjList can hold an object id once per task, so successObjList can repeat an
                // id too.
                for (Long objId : allObjList) {
                    if (!failObjList.contains(objId)) {
                        successObjList.add(objId);
                    }
                }
            }
            // 再处理成功退回的对象
            if (HRStringUtils.equals(resultBo.getCode(), "1")) {
                // With code "1", every task of passIds adds its object to the success list, and
                // its handler's view lock is released through releaseViewLock(taskId, handlerId).
                // When the code is not "1" and validateMap is empty, neither branch runs, and an
                // empty successObjList is passed to batchUpdateWeightAndIndctrScore.
                for (ExtendedDataEntity task : dataEntities) {
                    long taskId = task.getDataEntity().getLong("id");
                    if (!passIds.contains(taskId)) {
                        continue;
                    }
                    long objId = task.getDataEntity().getLong("flowruproc.actevalobj");
                    successObjList.add(objId);
                    // 释放任务处理人的查看锁
                    long handlerId = task.getDataEntity().getLong("handler.id");
                    actEvalObjDetailApplicationService.releaseViewLock(taskId, handlerId);
                }
            }
            // 批量更新权重和指标分数
            activityEvaluationObjectApplicationService.batchUpdateWeightAndIndctrScore(successObjList);
        } catch (Exception e) {
            // Any exception from building parameters, the rollback, lock release or the score
            // update is rethrown as a KDBizException with the system error code. It therefore
            // propagates out of validate instead of becoming a per-task message.
            throw new KDBizException(e, BosErrorCode.systemError);
        }
    }
}
