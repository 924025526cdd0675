/*
 * Checks the evaluation objects picked from the formulating list and sends reminders for their
 * open formulation tasks. Each object must still be in the target-formulating status, assess node
 * and node index; otherwise it gets an error and is dropped. The flow-instance ids of the
 * remaining objects are used to load their processes, each process's current node, and that node's
 * tasks, and tasks in six open statuses are passed to pushTask in one call. The per-task
 * ReminderVO results are then traced back to each object through objIdProcMap and curNodeMap, and
 * an object is rejected only when every one of its open tasks failed.
 */
package kd.opmc.epa.opplugin.web.activitymanage.formulateschedule.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.ProcessManageApEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.application.service.workflow.FlowRuProcApplicationService;
import kd.opmc.pbs.business.domain.common.service.CustomTerminologyDomainService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.vo.ReminderVO;
import kd.opmc.pbs.common.utils.EntityMetaDataUtils;

/**
 * 制定中列表：催办
 */
public class FormulateTaskPushValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        ActEvalObjManageApplicationService actEvalObjManageApplicationService =
                new ActEvalObjManageApplicationService();
        FlowRuProcApplicationService flowRuProcApplicationService = new FlowRuProcApplicationService();
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        CustomTerminologyDomainService customTerminologyDomainService = new CustomTerminologyDomainService();

        // Maps evaluation object id to formulate flow instance id, filled only for objects that
        // pass the state check, so the second loop finds no process for rejected objects and skips
        // them.
        Map<Long, Long> objIdProcMap = new HashMap<>(16);
        List<Long> procIds = new ArrayList<>(10);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject objDy = dataEntity.getDataEntity();
            // 节点状态为目标制定中，且考核环节为目标制定，且节点序号为目标制定节点
            if (!HRStringUtils.equals(objDy.getString("nodestatus"), AssessNodeStatusEnum.TARGET_FORMULATING.getStatus())
                || !HRStringUtils.equals(objDy.getString("assessnode.id"),
                        ProcessManageApEnum.TARGET_FORMULATING.getLabId())
                || !(objDy.getLong("nodeindex") == AssessNodeStatusEnum.TARGET_FORMULATING.getNodeId())) {
                // “指标制定>制定中”列表找不到该制定对象，请检查后再执行。
                this.addErrorMessage(dataEntity, ResManager.loadKDString("{0}（{1}）：“指标制定>制定中”列表找不到该制定对象，请检查后再执行。",
                        "FormulateTaskPushOp_0", "opmc-epa-opplugin", objDy.getString("employee.name"),
                        objDy.getString("employee.empnumber")));
                // A rejected object adds nothing to procIds, so its tasks are not pushed.
                continue;
            }
            procIds.add(objDy.getLong("formulateflowins.id"));
            objIdProcMap.put(objDy.getLong("id"), objDy.getLong("formulateflowins.id"));
        }

        // When every selected object was rejected there is nothing to query or push, and the
        // errors already added stand.
        if (HRObjectUtils.isEmpty(procIds)) {
            return;
        }

        // 流程实例
        DynamicObject[] procs = flowRuProcApplicationService.queryProcByProcIds(procIds);
        // curNodeMap
        Map<Long, DynamicObject> curNodeMap = new HashMap<>(procs.length);
        // Keyed by process id so the second loop can go from object id to process id
        // (objIdProcMap) to current node.
        for (DynamicObject proc : procs) {
            curNodeMap.put(proc.getLong("id"), proc.getDynamicObject("currentnode"));
        }
        // Processes whose current node id is 0 are left out of the task queries; if none is left,
        // no reminder is sent and no further error is added.
        List<Long> curNodeIds = Arrays.stream(procs)
                .filter(x -> x.getLong("currentnode.id") != 0).map(x -> x.getLong("currentnode.id"))
                .collect(Collectors.toList());
        if (HRObjectUtils.isEmpty(curNodeIds)) {
            return;
        }
        // curTaskMap
        Map<Long, List<DynamicObject>> curTaskMap = flowRuProcApplicationService.queryTaskByNodeIds(curNodeIds);
        // 节点任务
        DynamicObject[] taskArr = flowRuTaskEntityService.queryTaskByNodeIds(curNodeIds);
        // 根据任务状态从“未激活”、“待处理”、“处理中”、“等待中”、“已退回”、“已挂起”筛选出满足要求的“任务”
        List<Long> taskIds = Arrays.stream(taskArr).filter(task -> {
            // The same six-status filter is repeated in the second loop; change both together, or
            // the pushed taskIds and the per-object task lists drift apart.
            FlowRuTaskStatusEnum taskStatus = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(
                    task.getString("taskstatus"));
            return taskStatus == FlowRuTaskStatusEnum.NOT_ACTIVE
                    || taskStatus == FlowRuTaskStatusEnum.WAITING
                    || taskStatus == FlowRuTaskStatusEnum.PROCESSING
                    || taskStatus == FlowRuTaskStatusEnum.BE_WAITTING
                    || taskStatus == FlowRuTaskStatusEnum.RETURNED
                    || taskStatus == FlowRuTaskStatusEnum.PENDING;
        }).map(task -> task.getLong("id")).collect(Collectors.toList());

        // pushTask runs here, inside validation, for the open tasks of all passing objects at
        // once; resultMap is keyed by task id, and a task with no entry is treated below as not
        // failed.
        Map<Long, ReminderVO> resultMap = actEvalObjManageApplicationService.pushTask(taskIds);

        for (ExtendedDataEntity evalObjEntity : dataEntities) {
            DynamicObject dataEntity = evalObjEntity.getDataEntity();
            Long objProcId = objIdProcMap.get(dataEntity.getLong("id"));
            DynamicObject currentNode = curNodeMap.get(objProcId);
            // Null for objects rejected in the first loop, which have no entry in objIdProcMap,
            // and for processes without a current node.
            if (HRObjectUtils.isEmpty(currentNode)) {
                continue;
            }
            // 当前节点下状态满足要求的任务，可能对应多个制定人
            List<DynamicObject> tasks = curTaskMap.get(currentNode.getLong("id")).stream()
                    .filter(task -> {
                        FlowRuTaskStatusEnum taskStatus = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(
                                task.getString("taskstatus"));
                        return taskStatus == FlowRuTaskStatusEnum.NOT_ACTIVE
                                || taskStatus == FlowRuTaskStatusEnum.WAITING
                                || taskStatus == FlowRuTaskStatusEnum.PROCESSING
                                || taskStatus == FlowRuTaskStatusEnum.BE_WAITTING
                                || taskStatus == FlowRuTaskStatusEnum.RETURNED
                                || taskStatus == FlowRuTaskStatusEnum.PENDING;
                    }).collect(Collectors.toList());
            // An object whose current node has no open task gets no error.
            if (HRObjectUtils.isEmpty(tasks)) {
                continue;
            }
            // One success is enough: if any open task's reminder succeeded or has no result, the
            // object is accepted and none of its failures is reported. Example: results success
            // and failure give no error, while two failures give two errors.
            boolean isPushSuccess = tasks.stream().anyMatch(task -> {
                ReminderVO reminder = resultMap.get(task.getLong("id"));
                return reminder == null || reminder.isSuccess();
            });
            if (isPushSuccess) {
                continue;
            }

            // Each failed task adds its own message, so two failing handlers give two errors;
            // taskStatusStr is the display name of the taskstatus combo item, shown in the status
            // message.
            for (DynamicObject task : tasks) {
                String taskStatus = task.getString("taskstatus");
                String taskStatusStr = EntityMetaDataUtils.getEntityComboFieldItemName(
                        "epa_formulateflowrutask", "taskstatus", taskStatus);
                ReminderVO reminderVO = resultMap.get(task.getLong("id"));
                if (reminderVO == null || reminderVO.isSuccess()) {
                    continue;
                }
                // Error type 2 gets the disabled-account message; any other failed type gets the
                // status message only if the task is among the pushed taskIds, and otherwise no
                // message is added.
                if (reminderVO.getErrorType() == 2) {
                    // 报错信息={制定对象}（{工号}）：制定人“" + 制定人名称+ "”的系统账号已被禁用，其任务状态为“已挂起”，不支持催办。
                    this.addErrorMessage(evalObjEntity, customTerminologyDomainService.getCusTerminology(
                            ResManager.loadKDString(
                                    "{0}（{1}）：制定人“{2}”的系统账号已被禁用，其任务状态为“已挂起”，不支持催办。",
                                    "FormulateTaskPushOp_1", "opmc-epa-opplugin",
                                    dataEntity.getString("employee.name"), dataEntity.getString("employee.empnumber"),
                                    task.getString("handler.name"))));
                } else if (taskIds.contains(task.getLong("id"))) {
                    // 制定对象（工号）：制定人“ 制定人名称”在当前节点的制定任务状态为“任务状态”，不支持催办
                    this.addErrorMessage(evalObjEntity, customTerminologyDomainService.getCusTerminology(
                            ResManager.loadKDString("{0}（{1}）：制定人“{2}”在当前节点的制定任务状态为“{3}”，不支持催办。",
                                    "FormulateTaskPushOp_2", "opmc-epa-opplugin", dataEntity.getString("employee.name"),
                                    dataEntity.getString("employee.empnumber"), task.getString("handler.name"),
                                    taskStatusStr)));
                }
            }

        }
    }
}
