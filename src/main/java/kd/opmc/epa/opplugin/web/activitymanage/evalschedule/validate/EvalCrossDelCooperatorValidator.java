/*
 * Checks selected task-entry rows before their cooperators are removed, then removes them in one
 * call. Each entry is loaded to find its evaluation task ("rutask.id"). From the task come the
 * task status, the handler and the evaluation object, and the object gives the node and node
 * status. The current cooperator of each task is also fetched. Row by row, the object must be in
 * the evaluating node and state, the task status must allow deletion, and the entry must have a
 * cooperator. Every task id that passes goes into a single setCooperator call with DEL_COOPERATOR.
 * A failed result rejects the rows that passed, and any exception from that call is rethrown as a
 * system business exception.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evalschedule.validate;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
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
import kd.opmc.epa.business.domain.activitymanage.enums.ProcessManageApEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.domain.common.service.CustomTerminologyDomainService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowCooperatorEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.common.utils.CommonResultBo;

public class EvalCrossDelCooperatorValidator extends AbstractValidator {

    /**
     * Used only to log the result returned by setCooperator.
     */
    private static final Log LOG = LogFactory.getLog(EvalCrossDelCooperatorValidator.class);

    @Override
    public void validate() {
        ActEvalObjManageApplicationService actEvalObjManageApplicationService =
                new ActEvalObjManageApplicationService();
        CustomTerminologyDomainService customTerminologyDomainService = new CustomTerminologyDomainService();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // The selected rows carry task-entry ids. The entries are reloaded below because the task
        // link is read from the loaded data.
        Long[] taskEntryIdArrs =
                Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getDataEntity().getLong("id"))
                        .collect(Collectors.toList()).toArray(new Long[0]);
        // 任务分录数据
        DynamicObject[] taskEntryDys = actEvalObjManageApplicationService.loadTaskEntryDy(taskEntryIdArrs);
        // Every toMap in this method keeps the last value on a duplicate key, so repeated ids do
        // not throw IllegalStateException. For example, two entries with id 5 leave one map entry
        // holding the second entry's task id.
        List<Long> taskIds =
                Arrays.stream(taskEntryDys).map(entry -> entry.getLong("rutask.id")).collect(Collectors.toList());
        // KEY-任务分录ID VALUE-对应的任务ID 这里通过任务分录ID获取对应的任务ID，进一步的获取对应评估任务上，对应的协办人
        Map<Long, Long> entryIdRuTaskIdMap = Arrays.stream(taskEntryDys)
                .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getLong("rutask.id"), (v1, v2) -> v2));
        // 获取任务数据为了获取任务状态，以及评估对象，评估对象的状态，评估对象对应的协作人
        DynamicObject[] ruTaskDys = actEvalObjManageApplicationService.queryTaskByIds(taskIds);
        // Tasks are indexed by id so that each entry can reach its task data through entryIdRuTaskIdMap.
        Map<Long, DynamicObject> idTaskDyMap =
                Arrays.stream(ruTaskDys).collect(Collectors.toMap(dy -> dy.getLong("id"), Function.identity(), (v1, v2) -> v2));
        // KEY=任务ID,VALUE=对应的评估对象ID
        Map<Long, Long> taskIdObjIdMap =
                Arrays.stream(ruTaskDys).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getLong("flowruproc.actevalobj"), (v1, v2) -> v2));
        // KEY=流程任务分录id, VALUE=评估对象id ps：评估任务
        Map<Long, Long> entryIdObjIdMap = new HashMap<>(16);
        // KEY=流程任务分录id, VALUE=评估任务有关的DY
        Map<Long, DynamicObject> entryIdTaskDyMap = new HashMap<>(16);
        // Chains entry to task to object, and entry to task data, so the loop below can work from
        // a row's own id alone. An entry whose task was not returned maps to null.
        entryIdRuTaskIdMap.forEach((entryId, taskId) -> {
            entryIdObjIdMap.put(entryId, taskIdObjIdMap.get(taskId));
            entryIdTaskDyMap.put(entryId, idTaskDyMap.get(taskId));
        });
        // The object ids come from the loaded tasks, not from the rows, so only objects that have
        // tasks are queried.
        List<Long> objIds = Arrays.stream(ruTaskDys).map(dy -> dy.getLong("flowruproc.actevalobj"))
                .collect(Collectors.toList());
        // 评估对象数据供后续校验使用
        Map<Long, DynamicObject> objMap = actEvalObjManageApplicationService.queryEvalObjById(objIds);
        // KEY=任务ID VALUE=角色ID
        Map<Long, Long> taskRoleMap =
                Arrays.stream(ruTaskDys).collect(Collectors.toMap(task -> task.getLong("id"), task -> task.getLong("flowrurole.id"), (v1, v2) -> v2));
        // 没有任务数据时直接返回
        if (ObjectUtils.isEmpty(taskRoleMap)) {
            // taskRoleMap is used only for this check. When no tasks were found, the method
            // returns before any row is examined or any error is added.
            return;
        }
        // KEY=EPA任务分录ID VALUE=评估任务ID
        Map<Long, Long> entryIdTaskIdMap = Arrays.stream(taskEntryDys)
                .collect(Collectors.toMap(x -> x.getLong("id"), y -> y.getLong("rutask.id"), (v1, v2) -> v2));
        //（评估任务）任务id: 协办人
        Map<Long, String> idCoopMap = actEvalObjManageApplicationService.getTasksCooperator(taskIds);
        Map<Long, String> entryIdCoopMap = new HashMap<>(16);
        // Each entry gets its task's cooperator string. If a task has no cooperator, the value is
        // null, which the emptiness check in the loop treats as having none.
        entryIdTaskIdMap.forEach((entryId, taskId) -> entryIdCoopMap.put(entryId, idCoopMap.get(taskId)));
        // This set holds task ids, not entry ids. Two entries that point to the same task add one
        // id.
        Set<Long> passIds = new HashSet<>();
        for (ExtendedDataEntity task : dataEntities) {
            // 评估对象ID
            Long objId = entryIdObjIdMap.get(task.getDataEntity().getLong("id"));
            DynamicObject objDy = objMap.get(objId);
            DynamicObject taskDy = entryIdTaskDyMap.get(task.getDataEntity().getLong("id"));
            String taskStatus = taskDy.getString("taskstatus");
            String handlerNameStr = taskDy.getString("handler.name");
            // A null or empty handler name becomes "" so the message placeholder gets an empty
            // value.
            String handlerName = HRStringUtils.isEmpty(handlerNameStr) ? "" : handlerNameStr;
            // Here the node id is read as a string and compared with the label id of
            // ProcessManageApEnum.EVALUATING. This differs from the long comparison used in the
            // other delete validators.
            if (HRStringUtils.equals(objDy.getString("nodestatus"), AssessNodeStatusEnum.EVALUATING.getStatus())
                    && HRStringUtils.equals(objDy.getString("assessnode.id"), ProcessManageApEnum.EVALUATING.getLabId())) {
                FlowRuTaskStatusEnum status = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(taskStatus);
                // Expired, returned, to-be-waiting and not-active tasks fall to the else branch,
                // which reports the status text. All other statuses go on to the checks below.
                if (FlowRuTaskStatusEnum.EXPIRED != status && FlowRuTaskStatusEnum.RETURNED != status
                        && FlowRuTaskStatusEnum.BE_WAITTING != status && FlowRuTaskStatusEnum.NOT_ACTIVE != status) {
                    // 已评估
                    if (FlowRuTaskStatusEnum.PROCESSED == status) {
                        // A processed task is rejected as already evaluated, with the employee and
                        // handler in the message.
                        addErrorMessage(task, customTerminologyDomainService.getCusTerminology(
                                ResManager.loadKDString("{0}（{1}）：评估人“{2}”的评估任务状态为“已评估”，不支持删除协办人。", "EvalCrossDelCooperatorOp_2",
                                        "opmc-epa-opplugin", objDy.getString("employee.name"),
                                        objDy.getString("employee.empnumber"),
                                        handlerName)));
                    } else {
                        // The map is empty when no task has a cooperator. Otherwise the check uses
                        // this entry's own cooperator string.
                        if (entryIdCoopMap.isEmpty()
                                || HRStringUtils.isEmpty(entryIdCoopMap.get(task.getDataEntity().getLong("id"))))
                        {
                            // 提示：选中了没有协办人的数据，请重新选择。
                            this.addErrorMessage(task,
                                    customTerminologyDomainService.getCusTerminology(ResManager.loadKDString("选中了没有协办人的数据，请重新选择。", "EvalCrossDelCooperatorOp_3", "opmc-epa-opplugin")));
                        } else {
                            // The task id is stored, not the entry id, because setCooperator works
                            // on tasks.
                            passIds.add(taskDy.getLong("id"));
                        }
                    }
                } else {
                    // Like every message in this method, this one goes through getCusTerminology
                    // before it is added.
                    this.addErrorMessage(task, customTerminologyDomainService.getCusTerminology(
                            ResManager.loadKDString("{0}（{1}）：评估人“{2}”的任务状态为“{3}”，不支持删除协办人。", "EvalCrossDelCooperatorOp_1",
                                    "opmc-epa-opplugin", objDy.getString("employee.name"),
                                    objDy.getString("employee.empnumber"), handlerName, status.getText())));
                }
            } else {
                // For objects that are not in the evaluating node or state, the message names the
                // object's employee and ends the checks for the row.
                String errorMsgTxt = ResManager.loadKDString("{0}（{1}）：评估流程“已结束”或被“重置”，不支持删除协办人。", "EvalCrossDelCooperatorOp_0", "opmc-epa-opplugin", objDy.getString("employee.name"), objDy.getString("employee.empnumber"));
                String errorMsg = customTerminologyDomainService.getCusTerminology(errorMsgTxt);
                // 提示：{0}（{1}）：评估流程“已结束”或被“重置”，不支持删除协办人。
                this.addErrorMessage(task, errorMsg);
            }
        }
        // Rows are matched back through entry to task. The list is used only to decide whether any
        // row passed, and the call runs even when other rows in the batch have errors.
        List<ExtendedDataEntity> taskEntities = Arrays.stream(dataEntities).filter(task -> passIds.contains(entryIdRuTaskIdMap.get(task.getDataEntity().getLong("id")))).collect(Collectors.toList());
        if (ObjectUtils.isEmpty(taskEntities)) {
            return;
        }
        CommonResultBo commonResultBo;
        try {
            // Every passed task id is mapped to a null list, and the operation is set by
            // DEL_COOPERATOR.
            Map<Long, List<Long>> cooperatorMap = new HashMap<>(16);
            for (Long mainTaskId : passIds) {
                cooperatorMap.put(mainTaskId, null);
            }
            commonResultBo =
                    actEvalObjManageApplicationService.setCooperator(cooperatorMap, FlowCooperatorEnum.DEL_COOPERATOR);
        } catch (Exception e) {
            // Any failure in the service call is rethrown as a system business exception, which
            // stops the validation.
            throw new KDBizException(e, BosErrorCode.systemError);
        }
        // The result is logged; a failure reported inside it rejects the rows that passed.
        LOG.info("commonResultBo: {}", commonResultBo);
        if (commonResultBo != null && commonResultBo.getCode() != 1) {
            for (ExtendedDataEntity task : taskEntities) {
                this.addErrorMessage(task, commonResultBo.getSumResult());
            }
        }
    }
}
