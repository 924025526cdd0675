/*
 * Checks each selected evaluation flow task before its cooperators are removed, and then removes
 * the cooperators of the tasks that pass. The evaluation objects for all tasks are loaded in one
 * query and the cooperator string for each task in another. The loop then checks each task in
 * turn. A task passes only when its evaluation object is in evaluating status at the evaluating
 * node, its task status is none of expired, returned, waiting, not active or processed, and it has
 * a non-empty cooperator entry. Failing tasks get a message passed through the custom terminology
 * service, and all passing task ids go to the service together in one deletion call; a failed
 * call rejects those tasks.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evalschedule.validate;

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
import kd.opmc.pbs.business.domain.common.service.CustomTerminologyDomainService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowCooperatorEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.common.utils.CommonResultBo;

/***
 * 删除协办人校验器
 */
public class EvalDelCooperatorValidator extends AbstractValidator {

    /**
     * Logger that records only the result returned by the cooperator deletion call.
     */
    private static final Log LOG = LogFactory.getLog(EvalDelCooperatorValidator.class);

    @Override
    public void validate() {
        ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
        CustomTerminologyDomainService customTerminologyDomainService = new CustomTerminologyDomainService();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // Holds one evaluation object id per task, with duplicates kept; queryEvalObjById returns
        // the objects keyed by id so the loop below can look each one up.
        List<Long> objIds = Arrays.stream(dataEntities)
                .map(dataEntity -> dataEntity.getDataEntity().getLong("flowruproc.actevalobj"))
                .collect(Collectors.toList());
        Map<Long, DynamicObject> objMap = actEvalObjManageApplicationService.queryEvalObjById(objIds);
        // Keyed by task id; when two entities share an id, the merge function keeps the later role
        // id instead of throwing on the duplicate key.
        Map<Long, Long> taskRoleMap = Arrays.stream(dataEntities).collect(Collectors.toMap(task -> task.getDataEntity().getLong("id"), task -> task.getDataEntity().getLong("flowrurole.id"), (v1, v2) -> v2));
        // The map is empty only when no data entities were passed, so in that case nothing is
        // checked or deleted.
        if (ObjectUtils.isEmpty(taskRoleMap)) {
            return;
        }
        List<Long> taskIds = Arrays.stream(dataEntities).map(task -> task.getDataEntity().getLong("id")).collect(Collectors.toList());
        // Cooperators keyed by task id; a task counts as having cooperators only when its entry is
        // a non-empty string.
        Map<Long, String> tasksCooperator = actEvalObjManageApplicationService.getTasksCooperator(taskIds);
        Set<Long> passIds = new HashSet<>();
        for (ExtendedDataEntity task : dataEntities) {
            long objId = task.getDataEntity().getLong("flowruproc.actevalobj");
            DynamicObject objDy = objMap.get(objId);
            String taskStatus = task.getDataEntity().getString("taskstatus");
            String handlerNameStr = task.getDataEntity().getString("handler.name");
            // A missing handler name shows as an empty string in the messages rather than as null.
            String handlerName = HRStringUtils.isEmpty(handlerNameStr) ? "" : handlerNameStr;
            // 节点状态为评估中并且流程节点为评估中时可以删除
            if (HRStringUtils.equals(objDy.getString("nodestatus"), AssessNodeStatusEnum.EVALUATING.getStatus()) && HRStringUtils.equals(objDy.getString("assessnode.id"), ProcessManageApEnum.EVALUATING.getLabId())) {
                // Statuses fall into three groups: expired, returned, waiting and not active share
                // one message that names the status; processed has its own message; every other
                // status falls through to the cooperator check.
                FlowRuTaskStatusEnum status = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(taskStatus);
                if (FlowRuTaskStatusEnum.EXPIRED == status || FlowRuTaskStatusEnum.RETURNED == status ||
                        FlowRuTaskStatusEnum.BE_WAITTING == status || FlowRuTaskStatusEnum.NOT_ACTIVE == status) {
                    this.addErrorMessage(task, customTerminologyDomainService.getCusTerminology(ResManager.loadKDString("{0}（{1}）：评估人“{2}”的评估状态为“{3}”，不支持删除协办人。", "EvalDelCooperatorOp_1", "opmc-epa-opplugin", new Object[]{objDy.getString("employee.name"), objDy.getString("employee.empnumber"), handlerName, status.getText()})));
                    continue;
                } else if (FlowRuTaskStatusEnum.PROCESSED == status) {
                    this.addErrorMessage(task, customTerminologyDomainService.getCusTerminology(ResManager.loadKDString("{0}（{1}）：评估人“{2}”评估状态为“已评估”，不支持删除协办人。", "EvalDelCooperatorOp_2", "opmc-epa-opplugin", new Object[]{objDy.getString("employee.name"), objDy.getString("employee.empnumber"), handlerName})));
                    continue;
                } else {
                    // A null or empty map means no task has cooperators, so the task drops to the
                    // error below. For example, task 5 whose entry is "" also ends there, while
                    // task 6 with a non-empty entry is added to passIds and skips the error.
                    if (!(tasksCooperator == null || tasksCooperator.isEmpty())) {
                        if (!HRStringUtils.isEmpty(tasksCooperator.get(task.getDataEntity().getLong("id")))) {
                            passIds.add(task.getDataEntity().getLong("id"));
                            continue;
                        }
                    }
                    this.addErrorMessage(task, customTerminologyDomainService.getCusTerminology(ResManager.loadKDString("选中了没有协办人的数据，请重新选择。", "EvalDelCooperatorOp_3", "opmc-epa-opplugin")));
                }
            } else {
                this.addErrorMessage(task, customTerminologyDomainService.getCusTerminology(ResManager.loadKDString("{0}（{1}）：活动状态已不为“评估中”，不能删除协办人。", "EvalDelCooperatorOp_0", "opmc-epa-opplugin", new Object[]{objDy.getString("employee.name"), objDy.getString("employee.empnumber")})));
            }
        }
        // Only tasks that passed every check reach the deletion; if none passed, the method ends
        // without calling the service.
        List<ExtendedDataEntity> taskEntities = Arrays.stream(dataEntities).filter(task -> passIds.contains(task.getDataEntity().getLong("id"))).collect(Collectors.toList());
        if (ObjectUtils.isEmpty(taskEntities)) {
            return;
        }
        CommonResultBo commonResultBo;
        try {
            // Each passing main task id is mapped to null, so with DEL_COOPERATOR the service
            // receives only the ids of the tasks whose cooperators are removed.
            Map<Long, List<Long>> cooperatorMap = new HashMap<>(16);
            for (Long mainTaskId : passIds) {
                cooperatorMap.put(mainTaskId, null);
            }
            commonResultBo = actEvalObjManageApplicationService.setCooperator(cooperatorMap, FlowCooperatorEnum.DEL_COOPERATOR);
        } catch (Exception e) {
            throw new KDBizException(e, BosErrorCode.systemError);
        }
        LOG.info("commonResultBo: {}", commonResultBo);
        // A failed deletion rejects the tasks whose cooperators it was to remove.
        if (commonResultBo != null && commonResultBo.getCode() != 1) {
            for (ExtendedDataEntity task : taskEntities) {
                this.addErrorMessage(task, commonResultBo.getSumResult());
            }
        }
    }
}
