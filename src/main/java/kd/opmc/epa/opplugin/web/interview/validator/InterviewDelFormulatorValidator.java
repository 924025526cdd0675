/*
 * Checks and then removes handlers from interview workflow tasks, where each selected row is a
 * task. The task's evaluation object is loaded in bulk to check its interview status. Next come
 * the task's role status, its task status and how many tasks its role has. Rows that
 * pass go together to deleteHandlerAfterStartProcess. Then each row's view lock is released, and
 * per-task failures reported by the service become row errors.
 */
package kd.opmc.epa.opplugin.web.interview.validator;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.application.service.interview.InterviewObjApplication;
import kd.opmc.epa.business.domain.activity.enums.ActivityStatusEnum;
import kd.opmc.pbs.business.domain.common.service.CustomTerminologyDomainService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.vo.AssignHandlerVO;

/**
 * @Description: 删除处理人校验规则
 */
public class InterviewDelFormulatorValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();

        ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        InterviewObjApplication interviewObjApplication = new InterviewObjApplication();
        CustomTerminologyDomainService customTerminologyDomainService = new CustomTerminologyDomainService();

        // objIds can repeat when several tasks belong to one object. objMap supplies interstatus
        // and the employee details used in every message.
        List<Long> objIds = Arrays.stream(dataEntities)
                .map(dataEntity -> dataEntity.getDataEntity().getLong("flowruproc.actevalobj"))
                .collect(Collectors.toList());
        Map<Long, DynamicObject> objMap = interviewObjApplication.queryEvalObjById(objIds);

        // Duplicate task ids keep the later role id. The map is used only for the emptiness check,
        // which returns when no rows were selected.
        Map<Long, Long> taskRoleMap = Arrays.stream(dataEntities)
                .collect(Collectors.toMap(task -> task.getDataEntity().getLong("id"),
                        task -> task.getDataEntity().getLong("flowrurole.id"), (v1, v2) -> v2));
        if (ObjectUtils.isEmpty(taskRoleMap)) {
            return;
        }
        List<Long> roleIds = Arrays.stream(dataEntities)
                .map(task -> task.getDataEntity().getLong("flowrurole.id"))
                .collect(Collectors.toList());
        // Tasks for all selected roles come from one query; the count checked later is taken per
        // role from this combined result.
        DynamicObject[] taskDys = flowRuTaskEntityService.queryTasksByRunRoleIds(roleIds);
        Set<Long> passIds = new HashSet<>();
        for (ExtendedDataEntity task : dataEntities) {
            long objId = task.getDataEntity().getLong("flowruproc.actevalobj");
            DynamicObject objDy = objMap.get(objId);
            String roleStatus = task.getDataEntity().getString("flowrurole.rolestatus");
            String taskStatus = task.getDataEntity().getString("taskstatus");
            String handlerNameStr = task.getDataEntity().getString("handler.name");
            String handlerNumberStr = task.getDataEntity().getString("handler.number");
            // Null or empty parts become "", so a handler named A with no number shows as "A "
            // rather than containing null.
            String handlerName = HRStringUtils.isEmpty(handlerNameStr) ? "" : handlerNameStr;
            String handlerNumber = HRStringUtils.isEmpty(handlerNumberStr) ? "" : handlerNumberStr;
            String handler = handlerName + " " + handlerNumber;
            // 面谈对象需处于“面谈中”
            String interStatus = objDy.getString("interstatus");
            // The evaluation object's interstatus must equal the value of
            // ActivityStatusEnum.TO_BE_EXECUTE. The message passes through getCusTerminology, so
            // custom wording can replace the default terms.
            if (!HRStringUtils.equals(ActivityStatusEnum.TO_BE_EXECUTE.getValue(), interStatus)) {
                this.addErrorMessage(task,
                        customTerminologyDomainService.getCusTerminology(ResManager.loadKDString("{0}（{1}）：已不在“面谈中”，不支持删除处理人。",
                        "InterviewDelFormulatorOp_7", "opmc-epa-opplugin",
                        objDy.getString("employee.name"), objDy.getString("employee.empnumber"))));
                continue;
            }

            // 判断任务关联的角色状态不能包含“已完成”“已退回”“已超时”三种
            if (getClosedRoleStatus().contains(roleStatus)) {
                String text = FlowRuRoleStatusEnum.getFlowRuRoleStatusByCode(roleStatus).getText();
                this.addErrorMessage(task,
                        customTerminologyDomainService.getCusTerminology(ResManager.loadKDString("{0}（{1}）：处理人“{2}”的当前任务对应的角色状态为“{3}”，不支持删除处理人。",
                        "InterviewDelFormulatorOp_8", "opmc-epa-opplugin",
                        objDy.getString("employee.name"), objDy.getString("employee.empnumber"),
                        handler, text)));
                continue;
            }

            // 任务状态不能为“已处理”“已退回”“已超时”
            if (getClosedTaskStatus().contains(taskStatus)) {
                String taskStatusStr = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(taskStatus).getText();
                this.addErrorMessage(task,
                        customTerminologyDomainService.getCusTerminology(ResManager.loadKDString("{0}（{1}）：处理人“{2}”的面谈任务状态为“{3}”，不支持删除处理人。",
                        "InterviewDelFormulatorOp_0", "opmc-epa-opplugin",
                        objDy.getString("employee.name"), objDy.getString("employee.empnumber"),
                        handler, taskStatusStr)));
                continue;
            }

            // The row is rejected when its own role has no task or only one in the lookup. For
            // example, two selected rows on a role that has two tasks both pass this check.
            long roleId = task.getDataEntity().getLong("flowrurole.id");
            if (ObjectUtils.isEmpty(taskDys) || Arrays.stream(taskDys).filter(t -> t.getLong("flowrurole.id") == roleId).count() <= 1) {
                this.addErrorMessage(task,
                        ResManager.loadKDString("{0}（{1}）：处理人“{2}”为当前角色上的唯一有效处理人，不支持删除处理人。",
                                "InterviewDelFormulatorOp_4", "opmc-epa-opplugin",
                                objDy.getString("employee.name"), objDy.getString("employee.empnumber"), handler));
                continue;
            }
            // Only rows that passed every check are collected here and sent to the service.
            passIds.add(task.getDataEntity().getLong("id"));

        }
        // 此处获取校验通过的处理人进行删除
        List<ExtendedDataEntity> taskEntities = Arrays.stream(dataEntities)
                .filter(task -> passIds.contains(task.getDataEntity().getLong("id")))
                .collect(Collectors.toList());
        // If every row was rejected, no service call is made.
        if (ObjectUtils.isEmpty(taskEntities)) {
            return;
        }
        List<AssignHandlerVO> assignHandlerVOS;
        try {
            // All passing rows go in one call, so a single exception fails all of them.
            assignHandlerVOS = actEvalObjManageApplicationService.deleteHandlerAfterStartProcess(taskEntities, "3");
        } catch (Exception e) {
            // If building the per-row messages throws, one generic message goes on the first
            // passing row instead.
            try {
                for (ExtendedDataEntity dataEntity : taskEntities) {
                    long objId = dataEntity.getDataEntity().getLong("flowruproc.actevalobj");
                    DynamicObject objDy = objMap.get(objId);
                    this.addErrorMessage(dataEntity,
                            ResManager.loadKDString("{0}（{1}）：调用绩效工作流失败，请联系管理员或稍后再试。",
                                             "InterviewDelFormulatorOp_6", "opmc-epa-opplugin",
                                             objDy.getString("employee.name"), objDy.getString("employee.empnumber")));
                }
            } catch (Exception exception) {
                this.addErrorMessage(taskEntities.get(0),
                        ResManager.loadKDString("调用绩效工作流失败，请联系管理员或稍后再试。",
                                         "InterviewDelFormulatorOp_5", "opmc-epa-opplugin"));
            }
            // Returning here means no view lock is released and no result is read after a failed
            // call.
            return;
        }
        // Results are keyed by task id; if a task id repeats, the later result wins.
        Map<Long, Tuple<Boolean, String>> resMap = assignHandlerVOS.stream()
                .collect(Collectors.toMap(AssignHandlerVO::getTaskId,
                    task -> new Tuple<>(task.isSuccess(), task.getErrorMessage()),
                    (task1, task2) -> task2));
        for (ExtendedDataEntity dataEntity : taskEntities) {
            long handlerId = dataEntity.getDataEntity().getLong("handler.id");
            long taskId = dataEntity.getDataEntity().getLong("id");
            // The view lock is released for every passing row, whether or not the service reported
            // success for it.
            ActEvalObjDetailApplicationService actEvalObjDetailApplicationService = new ActEvalObjDetailApplicationService();
            actEvalObjDetailApplicationService.releaseViewLock(taskId, handlerId);
            // 处理失败场景
            long objId = dataEntity.getDataEntity().getLong("flowruproc.actevalobj");
            // The lookup uses the row's bill primary key. A row with no result entry is treated as
            // a success and gets no error.
            Tuple<Boolean, String> taskRet = resMap.get(dataEntity.getBillPkId());
            if (taskRet != null && !taskRet.item1) {
                DynamicObject objDy = objMap.get(objId);
                this.addErrorMessage(dataEntity,
                        ResManager.loadKDString(taskRet.item2, "InterviewDelFormulatorOp_3", "opmc-epa-opplugin",
                                objDy.getString("employee.name"), objDy.getString("employee.empnumber")));
            }

        }
    }

    /**
     * A new set is built on each call, holding the FINISHED, EXPIRED and RETURNED role codes.
     */
    private HashSet<String> getClosedRoleStatus() {
        return new HashSet<>(Arrays.asList(FlowRuRoleStatusEnum.FINISHED.getCode(),
                FlowRuRoleStatusEnum.EXPIRED.getCode(), FlowRuRoleStatusEnum.RETURNED.getCode()));
    }

    /**
     * A new set is built on each call, holding the PROCESSED, EXPIRED and RETURNED task codes.
     */
    private HashSet<String> getClosedTaskStatus() {
        return new HashSet<>(Arrays.asList(FlowRuTaskStatusEnum.PROCESSED.getCode(),
                FlowRuTaskStatusEnum.EXPIRED.getCode(), FlowRuTaskStatusEnum.RETURNED.getCode()));
    }
}
