/*
 * Validates selected formulation tasks for formulator removal and removes the handler at once for
 * the tasks that pass. validate loads the evaluation objects and every task on the selected tasks'
 * run roles, keeping only the non-cooperating ones. Each task then needs its object at the
 * target-formulating node, more than one non-cooperating task on its role, and a status other
 * than processed, expired or returned. Passing tasks go to deleteHandlerAfterStartProcess in one
 * call. Its per-task results are mapped by task id; each task's view lock is released, and a
 * failed deletion becomes an error on that task.
 */
package kd.opmc.epa.opplugin.web.activitymanage.formulateschedule.validator;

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
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.ProcessManageApEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.domain.common.service.CustomTerminologyDomainService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.vo.AssignHandlerVO;

/**
 * @Description 删除制定人的校验器类
 */
public class FormulateDelFormulatorValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
        CustomTerminologyDomainService customTerminologyDomainService = new CustomTerminologyDomainService();
        // Used only to load tasks by run role ids for the last-task check.
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        // 获取已选择的任务信息，并对每条任务进行校验
        List<Long> objIds = Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getDataEntity().getLong("flowruproc.actevalobj")).collect(Collectors.toList());
        Map<Long, DynamicObject> objMap = actEvalObjManageApplicationService.queryEvalObjById(objIds);
        // Task id to run role id, with the later entry kept on a repeated id; only its emptiness
        // is tested, returning early on an empty selection.
        Map<Long, Long> taskRoleMap = Arrays.stream(dataEntities).collect(Collectors.toMap(entity -> entity.getDataEntity().getLong("id"), entity -> entity.getDataEntity().getLong("flowrurole.id"), (oldValue, newValue) -> newValue));
        if (ObjectUtils.isEmpty(taskRoleMap)) {
            return;
        }
        // 查询所选任务对应角色上的非协办任务
        List<Long> roleIds = Arrays.stream(dataEntities).map(entity -> entity.getDataEntity().getLong("flowrurole.id")).collect(Collectors.toList());
        DynamicObject[] taskDys = flowRuTaskEntityService.queryTasksByRunRoleIds(roleIds);
        // Tasks with iscotask true are dropped, so only formulation tasks are counted, per role.
        Map<Long, Long> notCoTaskCounts = Arrays.stream(taskDys).filter(taskDy -> !taskDy.getBoolean("iscotask")).collect(Collectors.groupingBy(taskDy -> taskDy.getLong("flowrurole.id"), Collectors.counting()));
        // 1.检验已选的数据
        Set<Long> passIds = new HashSet<>();
        for (ExtendedDataEntity task : dataEntities) {
            long objId = task.getDataEntity().getLong("flowruproc.actevalobj");
            DynamicObject objDy = objMap.get(objId);
            String taskStatus = task.getDataEntity().getString("taskstatus");
            String handlerNameStr = task.getDataEntity().getString("handler.name");
            // An empty handler name keeps placeholder {2} from being filled with null.
            String handlerName = HRStringUtils.isEmpty(handlerNameStr) ? "" : handlerNameStr;
            // 只有在“指标制定-制定中”的评估对象才可以删除制定人
            if (HRStringUtils.equals(objDy.getString("nodestatus"), AssessNodeStatusEnum.TARGET_FORMULATING.getStatus()) && HRStringUtils.equals(objDy.getString("assessnode.id"), ProcessManageApEnum.TARGET_FORMULATING.getLabId()) && objDy.getLong("nodeindex") == AssessNodeStatusEnum.TARGET_FORMULATING.getNodeId()) {
                // 如果评估对象所对应的角色上只剩最后一个任务，则不允许删除
                long roleId = task.getDataEntity().getLong("flowrurole.id");
                if (notCoTaskCounts.getOrDefault(roleId, 0L) <= 1) {
                    // Example: if the task's role holds one formulation task and two cooperating
                    // tasks, the count is 1 and the task gets this error whatever its status; a
                    // task that passes below takes one off its role's count. This message is not
                    // passed through getCusTerminology, unlike the others.
                    this.addErrorMessage(task, ResManager.loadKDString("{0}（{1}）：制定人“{2}”的任务所对应角色至少要有一个制定任务，不支持删除。", "FormulateDelFormulatorOp_1", "opmc-epa-opplugin", new Object[]{objDy.getString("employee.name"), objDy.getString("employee.empnumber"), handlerName}));
                    // 已处理、已失效、已退回的任务不可以删除制定人
                } else {
                    // Statuses are tested in the order processed, expired, returned; any other
                    // status, not active included, passes.
                    if (FlowRuTaskStatusEnum.PROCESSED.getCode().equals(taskStatus)) {
                        this.addErrorMessage(task, customTerminologyDomainService.getCusTerminology(ResManager.loadKDString("{0}（{1}）：任务状态为“已处理”，不支持删除制定人。", "FormulateDelFormulatorOp_2", "opmc-epa-opplugin", new Object[]{objDy.getString("employee.name"), objDy.getString("employee.empnumber")})));
                    } else if (FlowRuTaskStatusEnum.EXPIRED.getCode().equals(taskStatus)) {
                        this.addErrorMessage(task, customTerminologyDomainService.getCusTerminology(ResManager.loadKDString("{0}（{1}）：制定人“{2}”的任务状态为“已失效”，不支持删除制定人。", "FormulateDelFormulatorOp_3", "opmc-epa-opplugin", new Object[]{objDy.getString("employee.name"), objDy.getString("employee.empnumber"), handlerName})));
                    } else if (FlowRuTaskStatusEnum.RETURNED.getCode().equals(taskStatus)) {
                        this.addErrorMessage(task, customTerminologyDomainService.getCusTerminology(ResManager.loadKDString("{0}（{1}）：“已退回”的数据不能删除制定人。", "FormulateDelFormulatorOp_4", "opmc-epa-opplugin", new Object[]{objDy.getString("employee.name"), objDy.getString("employee.empnumber")})));
                    } else {
                        // Collected by task id; taskEntities below is filtered back out of
                        // dataEntities by these ids.
                        passIds.add(task.getDataEntity().getLong("id"));
                        notCoTaskCounts.merge(roleId, -1L, Long::sum);
                    }
                }
            } else {
                this.addErrorMessage(task, customTerminologyDomainService.getCusTerminology(ResManager.loadKDString("{0}（{1}）：活动状态不为“制定中”，不能删除制定人。", "FormulateDelFormulatorOp_0", "opmc-epa-opplugin", new Object[]{objDy.getString("employee.name"), objDy.getString("employee.empnumber")})));
            }
        }
        // 2.删除通过校验的任务的制定人
        List<ExtendedDataEntity> taskEntities = Arrays.stream(dataEntities).filter(entity -> passIds.contains(entity.getDataEntity().getLong("id"))).collect(Collectors.toList());
        // With no passing task there is no deletion call and no lock release.
        if (ObjectUtils.isEmpty(taskEntities)) {
            return;
        }
        List<AssignHandlerVO> assignHandlerVOS;
        try {
            // The passing entities go in with the fixed argument "1"; an exception is wrapped in a
            // KDBizException with systemError, which fails the whole batch.
            assignHandlerVOS = actEvalObjManageApplicationService.deleteHandlerAfterStartProcess(taskEntities, "1");
        } catch (Exception e) {
            // 处理业务异常
            throw new KDBizException(e, BosErrorCode.systemError);
        }

        //构建删除结果map
        Map<Long, Tuple<Boolean, String>> resMap = assignHandlerVOS.stream().collect(Collectors.toMap(AssignHandlerVO::getTaskId, item -> {
            // Each result becomes a pair of success flag and error message, keyed by task id; on a
            // duplicate task id the later result is kept.
            return new Tuple(item.isSuccess(), item.getErrorMessage());
        }, (oldItem, newItem) -> {
            return newItem;
        }));
        // Every task sent for deletion is visited, including those whose deletion failed.
        for (ExtendedDataEntity dataEntity : taskEntities) {
            long handlerId = dataEntity.getDataEntity().getLong("handler.id");
            long taskId = dataEntity.getDataEntity().getLong("id");
            // 删除人员后无论成功失败均解锁该人员工作台界面的加锁
            ActEvalObjDetailApplicationService actEvalObjDetailApplicationService = new ActEvalObjDetailApplicationService();
            // A new detail service is created per task; the lock released is the one tied to this
            // task id and the handler id read from the entity.
            actEvalObjDetailApplicationService.releaseViewLock(taskId, handlerId);
            // Looked up by the entity's bill primary key; no message is added when no result is
            // found or when success is true.
            Tuple<Boolean, String> taskRet = resMap.get(dataEntity.getBillPkId());
            if (taskRet != null && !taskRet.item1) {
                // The service's error text is added as is, without the employee name and number
                // prefix the other messages carry.
                this.addErrorMessage(dataEntity, taskRet.item2);
            }
        }

    }


}
