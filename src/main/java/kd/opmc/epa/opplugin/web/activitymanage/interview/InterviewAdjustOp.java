/*
 * Operation for changing the handler of interview process tasks. onPreparePropertys loads the
 * fields the validator reads. The anonymous validator first screens each selected task by its
 * evaluation object's interview status, a same-handler rule within the node, and the task status,
 * collecting the ids of tasks that pass. It then sends the passing tasks, with the handler
 * assignment deserialized from the option variable return_str, to the interview service, releases
 * view locks, and turns per-task failures returned by the service into error messages. The
 * reassignment itself therefore happens inside validation.
 */
package kd.opmc.epa.opplugin.web.activitymanage.interview;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.application.service.interview.InterviewObjApplication;
import kd.opmc.epa.business.domain.activity.enums.ActivityStatusEnum;
import kd.opmc.pbs.business.domain.common.service.CustomTerminologyDomainService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.vo.AssignHandlerVO;

/**
 * 面谈流程 - 调整处理人
 **/
public final class InterviewAdjustOp extends HRDataBaseOp {
    /**
     * Without these keys, the task entities would lack the values read later, such as taskstatus,
     * handler.name, flowrunode.id and flowruproc.actevalobj.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs evt) {
        // 流程任务
        evt.getFieldKeys().add("flowruproc");
        evt.getFieldKeys().add("taskstatus");
        evt.getFieldKeys().add("handler");
        // 流程环节
        evt.getFieldKeys().add("flowrunode");
        // 流程角色名称
        evt.getFieldKeys().add("flowrurole");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs evt) {
        // This validator both checks the tasks and performs the reassignment; only tasks passing
        // every check are submitted to the service.
        evt.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = getDataEntities();

                ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
                CustomTerminologyDomainService customTerminologyDomainService = new CustomTerminologyDomainService();
                ActEvalObjDetailApplicationService actEvalObjDetailApplicationService = new ActEvalObjDetailApplicationService();
                InterviewObjApplication interviewObjApplication = new InterviewObjApplication();

                // 流程任务 - 评价对象id
                List<Long> objIds = Arrays.stream(dataEntities)
                    .map(dataEntity -> dataEntity.getDataEntity().getLong("flowruproc.actevalobj"))
                    .collect(Collectors.toList());

                Map<Long, DynamicObject> objMap = interviewObjApplication.queryEvalObjById(objIds);

                // 当前环节
                // 查询当前环节中处理人一致的任务，按环节id分组
                Map<Long, List<DynamicObject>> curNodeTaskMap = actEvalObjManageApplicationService.validateTaskOfSameHandler(dataEntities);

                // 校验通过的任务id
                Set<Long> passIds = new HashSet<>();

                // select_size is parsed as an int in isCanSet only when a node has more than one
                // matching task, so in that case it must be numeric.
                String selectSize = this.getOption().getVariableValue("select_size");

                for (ExtendedDataEntity task : dataEntities) {
                    long ruNodeId = task.getDataEntity().getLong("flowrunode.id");
                    long objId = task.getDataEntity().getLong("flowruproc.actevalobj");

                    // objDy is used below without a null check, so the lookup must return an
                    // object for every task's evaluation object id.
                    DynamicObject objDy = objMap.get(objId);

                    String taskStatus = task.getDataEntity().getString("taskstatus");
                    String handlerNameStr = task.getDataEntity().getString("handler.name");
                    // A null or empty handler name becomes an empty string, so the message
                    // argument is never null.
                    String handlerName = HRStringUtils.isEmpty(handlerNameStr) ? "" : handlerNameStr;
                    // 评价对象的面谈状态
                    String activityStatus = objDy.getString("interstatus");

                    // Checks run in a fixed order: interview status, then the same-handler rule,
                    // then the processed, expired and returned task statuses. Each failure adds
                    // one message and skips the rest, so a task gets at most one error from this
                    // loop.
                    if (!HRStringUtils.equals(ActivityStatusEnum.TO_BE_EXECUTE.getValue(), activityStatus)) {
                        this.addErrorMessage(task, customTerminologyDomainService
                            .getCusTerminology(ResManager.loadKDString("{0}（{1}）：面谈流程已完成或被重置，不支持调整处理人。",
                            "InterviewAdjustOp_0", "opmc-epa-opplugin",
                            new Object[]{objDy.getString("employee.name"), objDy.getString("employee.empnumber")})));
                        continue;
                    }

                    // For example, with two tasks for this node in curNodeTaskMap and select_size
                    // "2", isCanSet returns true and the task is rejected; with select_size "1",
                    // it passes this check.
                    if (isCanSet(curNodeTaskMap, selectSize, ruNodeId)) {
                        this.addErrorMessage(task, customTerminologyDomainService
                            .getCusTerminology(ResManager.loadKDString("{0}（{1}）：不支持对“面谈对象”、“角色”均一致的面谈任务调整为同一个处理人。",
                            "InterviewAdjustOp_1", "opmc-epa-opplugin",
                            new Object[]{objDy.getString("employee.name"), objDy.getString("employee.empnumber"), handlerName})));
                        continue;
                    }
                    if (FlowRuTaskStatusEnum.PROCESSED.getCode().equals(taskStatus)) {
                        this.addErrorMessage(task, customTerminologyDomainService
                            .getCusTerminology(ResManager.loadKDString("{0}（{1}）：“{2}”的任务状态为“已处理”，不支持调整处理人。",
                            "InterviewAdjustOp_2", "opmc-epa-opplugin",
                            new Object[]{objDy.getString("employee.name"), objDy.getString("employee.empnumber"), handlerName})));
                        continue;
                    }
                    if (FlowRuTaskStatusEnum.EXPIRED.getCode().equals(taskStatus)) {
                        this.addErrorMessage(task, customTerminologyDomainService
                            .getCusTerminology(ResManager.loadKDString("{0}（{1}）：“{2}”的任务状态为“已失效”，不支持调整处理人。",
                            "InterviewAdjustOp_3", "opmc-epa-opplugin",
                            new Object[]{objDy.getString("employee.name"), objDy.getString("employee.empnumber"), handlerName})));
                        continue;
                    }
                    if (FlowRuTaskStatusEnum.RETURNED.getCode().equals(taskStatus)) {
                        this.addErrorMessage(task, customTerminologyDomainService
                            .getCusTerminology(ResManager.loadKDString("{0}（{1}）：“{2}”的任务状态为“已退回”，不支持调整处理人。",
                            "InterviewAdjustOp_4", "opmc-epa-opplugin",
                            new Object[]{objDy.getString("employee.name"), objDy.getString("employee.empnumber"), handlerName})));
                        continue;
                    }
                    // Only ids reaching this line are reassigned; later steps identify passing
                    // tasks by this id.
                    passIds.add(task.getDataEntity().getLong("id"));
                }

                // Filtering keeps the original entity order and drops every task that failed a
                // check.
                List<ExtendedDataEntity> taskEntities = Arrays.stream(dataEntities)
                    .filter(task -> passIds.contains(task.getDataEntity().getLong("id")))
                    .collect(Collectors.toList());

                // If every task failed a check, neither the service call nor any lock release
                // happens.
                if (ObjectUtils.isEmpty(taskEntities)) {
                    return;
                }

                String returnStr = this.getOption().getVariableValue("return_str");
                // return_str is read only once at least one task has passed; it is deserialized
                // from Base64 and cast to a map of string keys to id lists.
                Map<String, List<Long>> handlerInfo = (Map<String, List<Long>>) SerializationUtils
                    .deSerializeFromBase64(returnStr);

                // 调用接口修改处理人
                List<AssignHandlerVO> assignHandlerVOS;
                try {
                    assignHandlerVOS = interviewObjApplication.modifyHandlerAfterStartProcess(taskEntities, handlerInfo);
                } catch (Exception e) {
                    // A thrown service failure aborts the whole operation as a business exception,
                    // whereas per-task failures returned in the results are reported per entity
                    // below.
                    throw new KDBizException(e, BosErrorCode.systemError);
                }

                // When the service returns several results for one task id, the merge function
                // keeps the later one.
                Map<Long, Tuple<Boolean, String>> resMap = assignHandlerVOS.stream()
                    .collect(Collectors.toMap(AssignHandlerVO::getTaskId,
                        task -> new Tuple<>(task.isSuccess(), task.getErrorMessage()),
                        (task1, task2) -> task2));

                for (ExtendedDataEntity dataEntity : taskEntities) {
                    long handlerId = dataEntity.getDataEntity().getLong("handler.id");
                    long taskId = dataEntity.getDataEntity().getLong("id");
                    // 释放原处理人的查看界面锁
                    actEvalObjDetailApplicationService.releaseViewLock(taskId, handlerId);

                    // Results are looked up by the entity's bill primary key, and the lock is
                    // released whatever the outcome; only a result marked unsuccessful adds an
                    // error, while a missing result adds none.
                    Tuple<Boolean, String> taskRet = resMap.get(dataEntity.getBillPkId());
                    if (taskRet != null && !taskRet.item1) {
                        this.addErrorMessage(dataEntity, taskRet.item2);
                    }
                }
            }

            private boolean isCanSet(Map<Long, List<DynamicObject>> curNodeTaskMap, String selectSize, long ruNodeId) {
                // Returns true only when the map has more than one task for this node and
                // select_size exceeds 1. An empty map or a missing node yields false before
                // select_size is parsed.
                return !ObjectUtils.isEmpty(curNodeTaskMap)
                    && !ObjectUtils.isEmpty(curNodeTaskMap.get(ruNodeId))
                    && curNodeTaskMap.get(ruNodeId).size() > 1
                    && Integer.parseInt(selectSize) > 1;
            }
        });
    }
}
