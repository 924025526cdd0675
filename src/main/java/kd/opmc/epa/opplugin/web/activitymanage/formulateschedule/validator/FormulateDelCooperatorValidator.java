/*
 * Checks each selected formulation task before its cooperators are removed, and in the same pass
 * removes them for the tasks that pass. validate first loads the evaluation objects and each
 * task's current cooperators in bulk. It then walks the tasks: the object must sit at the
 * target-formulating node, the task status must not be processed, expired, returned or not active,
 * and the task must have a non-empty cooperator entry. Failing tasks get a localized message.
 * Passing task ids collect in passIds and go in one setCooperator call in delete mode; a failed
 * result marks those tasks with its summary message.
 */
package kd.opmc.epa.opplugin.web.activitymanage.formulateschedule.validator;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
import kd.opmc.epa.opplugin.web.activitymanage.formulateschedule.FormulateDelCooperatorOp;
import kd.opmc.pbs.business.domain.common.service.CustomTerminologyDomainService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowCooperatorEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.common.utils.CommonResultBo;

/**
 * @Description 移除协办人的校验器类
 */
public class FormulateDelCooperatorValidator extends AbstractValidator {

    /**
     * Records the result of the bulk removal call, under the operation class rather than this
     * validator.
     */
    private final static Log LOG = LogFactory.getLog(FormulateDelCooperatorOp.class);

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // Both services are created fresh on every validate call; objects and cooperators are
        // fetched once for the whole batch, not once per task.
        ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
        CustomTerminologyDomainService customTerminologyDomainService = new CustomTerminologyDomainService();
        // 获取已选择的任务信息，并对每条任务进行校验
        List<Long> objIds = Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getDataEntity().getLong("flowruproc.actevalobj")).collect(Collectors.toList());
        // Evaluation objects keyed by id; the loop looks up each task's flowruproc.actevalobj
        // here.
        Map<Long, DynamicObject> objMap = actEvalObjManageApplicationService.queryEvalObjById(objIds);

        // Maps task id to run role id, keeping the later entry when a task id repeats; only its
        // emptiness is tested, so an empty selection returns before any further query.
        Map<Long, Long> taskRoleMap = Arrays.stream(dataEntities).collect(Collectors.toMap(entity -> entity.getDataEntity().getLong("id"), entity -> entity.getDataEntity().getLong("flowrurole.id"), (oldValue, newValue) -> newValue));
        if (ObjectUtils.isEmpty(taskRoleMap)) {
            return;
        }
        // 获取所选任务的协办人
        List<Long> taskIds = Arrays.stream(dataEntities).map(entity -> entity.getDataEntity().getLong("id")).collect(Collectors.toList());
        // Task id to cooperator string; a task counts as having cooperators only if its value is
        // non-null and non-empty.
        Map<Long, String> tasksCooperator = actEvalObjManageApplicationService.getTasksCooperator(taskIds);
        // Ids of tasks that passed every check; only these reach the removal call.
        Set<Long> passIds = new HashSet<>();
        for (ExtendedDataEntity task : dataEntities) {
            long objId = task.getDataEntity().getLong("flowruproc.actevalobj");
            DynamicObject objDy = objMap.get(objId);
            String taskStatus = task.getDataEntity().getString("taskstatus");
            String handlerNameStr = task.getDataEntity().getString("handler.name");
            // A missing handler name becomes an empty string, so placeholder {2} in the messages
            // is never filled with null.
            String handlerName = HRStringUtils.isEmpty(handlerNameStr) ? "" : handlerNameStr;
            // 1.评估对象的状态，只有在“指标制定-制定中”的数据才可以删除协办人
            if (HRStringUtils.equals(objDy.getString("nodestatus"), AssessNodeStatusEnum.TARGET_FORMULATING.getStatus()) && HRStringUtils.equals(objDy.getString("assessnode.id"), ProcessManageApEnum.TARGET_FORMULATING.getLabId()) && objDy.getLong("nodeindex") == AssessNodeStatusEnum.TARGET_FORMULATING.getNodeId()) {
                // 2.任务状态为非“已处理”，“已失效”，“已退回”，“未激活”的任务
                if (FlowRuTaskStatusEnum.PROCESSED.getCode().equals(taskStatus)) {
                    // Status checks run in the order processed, expired, returned, not active; the
                    // first match adds one message and skips the cooperator check, so a task gets
                    // at most one error.
                    this.addErrorMessage(task, customTerminologyDomainService.getCusTerminology(ResManager.loadKDString("{0}（{1}）：制定人“{2}”的任务状态为“已处理”，不支持删除协办人。", "FormulateDelCooperatorOp_1", "opmc-epa-opplugin", new Object[]{objDy.getString("employee.name"), objDy.getString("employee.empnumber"), handlerName})));
                } else if (FlowRuTaskStatusEnum.EXPIRED.getCode().equals(taskStatus)) {
                    this.addErrorMessage(task, customTerminologyDomainService.getCusTerminology(ResManager.loadKDString("{0}（{1}）：制定人“{2}”的任务状态为“已失效”，不支持删除协办人。", "FormulateDelCooperatorOp_2", "opmc-epa-opplugin", new Object[]{objDy.getString("employee.name"), objDy.getString("employee.empnumber"), handlerName})));
                } else if (FlowRuTaskStatusEnum.RETURNED.getCode().equals(taskStatus)) {
                    this.addErrorMessage(task, customTerminologyDomainService.getCusTerminology(ResManager.loadKDString("{0}（{1}）：制定人“{2}”的任务状态为“已退回”，不支持删除协办人。", "FormulateDelCooperatorOp_3", "opmc-epa-opplugin", new Object[]{objDy.getString("employee.name"), objDy.getString("employee.empnumber"), handlerName})));
                } else if (FlowRuTaskStatusEnum.NOT_ACTIVE.getCode().equals(taskStatus)) {
                    // Unlike the three messages before it, this one drops the formulator wording
                    // and says there is nothing to remove.
                    this.addErrorMessage(task, customTerminologyDomainService.getCusTerminology(ResManager.loadKDString("{0}（{1}）：“{2}”的任务状态为“未激活”，没有可删除的协办人。", "FormulateDelCooperatorOp_6", "opmc-epa-opplugin", new Object[]{objDy.getString("employee.name"), objDy.getString("employee.empnumber"), handlerName})));
                } else if (null != tasksCooperator && !tasksCooperator.isEmpty()) {
                    // 3.评估主任务没有协办任务，不可以删除
                    Long taskId = task.getDataEntity().getLong("id");
                    // Example: with tasksCooperator {10: "a", 11: ""}, task 10 passes, while task
                    // 11 fails here as having no cooperator, the same as a task id absent from the
                    // map.
                    if (null == tasksCooperator.get(taskId) || HRStringUtils.isEmpty(tasksCooperator.get(taskId))) {
                        this.addErrorMessage(task, customTerminologyDomainService.getCusTerminology(ResManager.loadKDString("{0}（{1}）：“{2}”的任务当前没有协办人，不支持删除协办人。", "FormulateDelCooperatorOp_7", "opmc-epa-opplugin", new Object[]{objDy.getString("employee.name"), objDy.getString("employee.empnumber"), handlerName})));
                    } else {
                        // 标记可以删除的协办人
                        passIds.add(task.getDataEntity().getLong("id"));
                    }
                } else {
                    // Reached when the batch query returned null or an empty map, so no selected
                    // task can have cooperators.
                    this.addErrorMessage(task, customTerminologyDomainService.getCusTerminology(ResManager.loadKDString("{0}（{1}）：“{2}”的任务当前没有协办人，不支持删除协办人。", "FormulateDelCooperatorOp_7", "opmc-epa-opplugin", new Object[]{objDy.getString("employee.name"), objDy.getString("employee.empnumber"), handlerName})));
                }
            } else {
                // All three node conditions must hold (node status, assess node id and node
                // index); failing any one gives this message, which carries no handler name.
                this.addErrorMessage(task, customTerminologyDomainService.getCusTerminology(ResManager.loadKDString("{0}（{1}）：绩效流程进度已不在“指标制定-制定中”，不支持删除协办人。", "FormulateDelCooperatorOp_0", "opmc-epa-opplugin", new Object[]{objDy.getString("employee.name"), objDy.getString("employee.empnumber")})));
            }
        }

        // 4.清空协办任务
        List<ExtendedDataEntity> taskEntities = Arrays.stream(dataEntities).filter(entity -> passIds.contains(entity.getDataEntity().getLong("id"))).collect(Collectors.toList());
        // If every task failed, nothing is removed and no service call is made.
        if (ObjectUtils.isEmpty(taskEntities)) {
            return;
        }
        CommonResultBo commonResultBo;
        // Any exception here is wrapped in a KDBizException with systemError, which stops
        // validation of the whole batch instead of marking single tasks.
        try {
            // Every passing main task id maps to null, so only the key set carries information
            // into the delete call.
            Map<Long, List<Long>> cooperatorMap = new HashMap<>(16);
            for (Long mainTaskId : passIds) {
                cooperatorMap.put(mainTaskId, null);
            }
            // The removal runs inside validate, so passing tasks lose their cooperators even while
            // other tasks in the same batch carry errors.
            commonResultBo = actEvalObjManageApplicationService.setCooperator(cooperatorMap, FlowCooperatorEnum.DEL_COOPERATOR);
        } catch (Exception e) {
            // 处理业务异常
            throw new KDBizException(e, BosErrorCode.systemError);
        }
        // The result is logged; a failed removal gives each task it was asked for the summary message.
        LOG.info("commonResultBo: {}", commonResultBo);
        if (commonResultBo != null && commonResultBo.getCode() != 1) {
            for (ExtendedDataEntity task : taskEntities) {
                this.addErrorMessage(task, commonResultBo.getSumResult());
            }
        }


    }


}
