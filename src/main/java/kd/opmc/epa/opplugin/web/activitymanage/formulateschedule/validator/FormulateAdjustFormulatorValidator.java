/*
 * Checks a batch of formulation tasks before their formulator (handler) is reassigned, and for the
 * tasks that pass it performs the reassignment through the service. validate loads each task's
 * evaluation object and groups tasks of the same flow node with validateTaskOfSameHandler. It then
 * checks the object's stage, a multi-select conflict (via isCanSet and the "select_size" option)
 * and the task status. The passing tasks, together with the deserialized "return_str" map, go to
 * modifyHandlerAfterStartProcess. Its per-task results are keyed by task id, each task's view lock
 * is released, and failures become error messages.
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
import kd.bos.dataentity.serialization.SerializationUtils;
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
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.vo.AssignHandlerVO;

/**
 * <p>
 * 调整制定人校验
 * </p>
 */
public class FormulateAdjustFormulatorValidator extends AbstractValidator {


    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
        CustomTerminologyDomainService customTerminologyDomainService = new CustomTerminologyDomainService();
        ActEvalObjDetailApplicationService actEvalObjDetailApplicationService = new ActEvalObjDetailApplicationService();
        // Builds one evaluation object id per task, so the list repeats an id when several tasks
        // share an object.
        List<Long> objIds = Arrays.stream(dataEntities)
                .map(dataEntity -> dataEntity.getDataEntity().getLong("flowruproc.actevalobj"))
                .collect(Collectors.toList());
        // 获取评价对象
        Map<Long, DynamicObject> objMap = actEvalObjManageApplicationService.queryEvalObjById(objIds);
        // 存储同一个节点对象下的任务
        Map<Long, List<DynamicObject>> curNodeTaskMap = actEvalObjManageApplicationService.validateTaskOfSameHandler(dataEntities);
        // 校验调整人 通过的 单据id
        Set<Long> passIds = new HashSet<>();
        // 获取多选的制定人任务数量
        String selectSize = this.getOption().getVariableValue("select_size");
        // The checks run in a fixed order and the first failure decides the message. Because the
        // conflict check comes before the status checks, a processed task that is in conflict gets
        // only the conflict message.
        for (ExtendedDataEntity task : dataEntities) {
            // The runtime node id is the key used to find the other tasks of the same node in
            // curNodeTaskMap.
            long ruNodeId = task.getDataEntity().getLong("flowrunode.id");
            long objId = task.getDataEntity().getLong("flowruproc.actevalobj");
            DynamicObject objDy = objMap.get(objId);
            String taskStatus = task.getDataEntity().getString("taskstatus");
            String handlerNameStr = task.getDataEntity().getString("handler.name");
            String handlerName = HRStringUtils.isEmpty(handlerNameStr) ? "" : handlerNameStr;
            // 考核进度=TARGET_FORMULATING 考核流程节点=TARGET_FORMULATING
            if (HRStringUtils.equals(objDy.getString("nodestatus"), AssessNodeStatusEnum.TARGET_FORMULATING.getStatus()) &&
                    HRStringUtils.equals(objDy.getString("assessnode.id"), ProcessManageApEnum.TARGET_FORMULATING.getLabId()) &&
                    objDy.getLong("nodeindex") == AssessNodeStatusEnum.TARGET_FORMULATING.getNodeId()) {
                // Rejects the task when its node has several tasks and more than one task was
                // selected, since assigning them all to one formulator is not allowed.
                if (isCanSet(curNodeTaskMap, selectSize, ruNodeId)) {
                    this.addErrorMessage(task,
                            customTerminologyDomainService.getCusTerminology(
                                    ResManager.loadKDString("{0}（{1}）：不能将同一个制定对象下同一个角色的多个制定任务的制定人调整为同一个制定人。",
                                            "FormulateAdjustFormulatorOp_1", "opmc-epa-opplugin",
                                            new Object[] {objDy.getString("employee.name"), objDy.getString("employee.empnumber")})));
                } else if (FlowRuTaskStatusEnum.PROCESSED.getCode().equals(taskStatus)) {
                    this.addErrorMessage(task,
                            customTerminologyDomainService.getCusTerminology(
                                    ResManager.loadKDString("{0}（{1}）：制定人“{2}”的任务状态为“已处理”，不支持调整制定人。",
                                            "FormulateAdjustFormulatorOp_2", "opmc-epa-opplugin",
                                            new Object[] {objDy.getString("employee.name"), objDy.getString("employee.empnumber"),
                                                    handlerName})));
                } else if (FlowRuTaskStatusEnum.EXPIRED.getCode().equals(taskStatus)) {
                    this.addErrorMessage(task,
                            customTerminologyDomainService.getCusTerminology(
                                    ResManager.loadKDString("{0}（{1}）：“已失效”的数据不支持调整制定人。",
                                            "FormulateAdjustFormulatorOp_3", "opmc-epa-opplugin",
                                            new Object[] {objDy.getString("employee.name"), objDy.getString("employee.empnumber")})));
                } else if (FlowRuTaskStatusEnum.RETURNED.getCode().equals(taskStatus)) {
                    this.addErrorMessage(task,
                            customTerminologyDomainService.getCusTerminology(
                                    ResManager.loadKDString("{0}（{1}）：“已退回”的数据不支持调整制定人。",
                                            "FormulateAdjustFormulatorOp_4", "opmc-epa-opplugin",
                                            new Object[] {objDy.getString("employee.name"), objDy.getString("employee.empnumber")})));
                } else {
                    // Only tasks that clear every check are collected, and only these go to the
                    // service.
                    passIds.add(task.getDataEntity().getLong("id"));
                }
            } else {
                // The object is no longer at the formulating stage, so the message shows only the
                // employee name and number.
                this.addErrorMessage(task,
                        customTerminologyDomainService.getCusTerminology(
                                ResManager.loadKDString("{0}（{1}）：绩效流程进度已不在“指标制定-制定中”，不支持调整制定人。",
                                        "FormulateAdjustFormulatorOp_0", "opmc-epa-opplugin",
                                        new Object[] {objDy.getString("employee.name"), objDy.getString("employee.empnumber")})));
            }
        }
        // Unlike the cooperator check, only the passing tasks are passed on to the handler-change
        // service.
        List<ExtendedDataEntity> taskEntities = Arrays.stream(dataEntities)
                .filter(task -> passIds.contains(task.getDataEntity().getLong("id")))
                .collect(Collectors.toList());
        // If no task passed, the method returns with the errors already added and the option is
        // not read.
        if (ObjectUtils.isEmpty(taskEntities))return;
        // The map is deserialized here and handed whole to the service; this class does not read
        // any of its keys.
        String returnStr = this.getOption().getVariableValue("return_str");
        Map<String, List<Long>> handlerInfo = (Map<String, List<Long>>) SerializationUtils.deSerializeFromBase64(returnStr);
        // 调整处理人
        List<AssignHandlerVO> assignHandlerVOS;
        try {
            // Any service failure is rethrown as a system-error business exception, which ends
            // validation.
            assignHandlerVOS = actEvalObjManageApplicationService.modifyHandlerAfterStartProcess(taskEntities, handlerInfo);
        } catch (Exception e) {
            throw new KDBizException(e, BosErrorCode.systemError);
        }
        //把分配结果集转换为taskId,ret的map  taskId,<success,message>
        Map<Long, Tuple<Boolean, String>> resMap = assignHandlerVOS.stream().collect(
                Collectors.toMap(AssignHandlerVO::getTaskId,
                        task -> new Tuple<>(task.isSuccess(), task.getErrorMessage()),(task1, task2) -> task2));
        //根据调整处理人的结果resMap,失败带上错误message
        for (ExtendedDataEntity dataEntity : taskEntities) {
            // The handler id and task id are read from the data entity. The view lock is released
            // for every passing task, whether or not its adjustment succeeded.
            long handlerId = dataEntity.getDataEntity().getLong("handler.id");
            long taskId = dataEntity.getDataEntity().getLong("id");
            // 释放查看锁
            actEvalObjDetailApplicationService.releaseViewLock(taskId, handlerId);
            // Looks up the result by bill primary key in a map keyed by each VO's task id. When
            // the service returned two results for one task, the later one won in the merge. A
            // task with no result gets no message.
            Tuple<Boolean, String> taskRet = resMap.get(dataEntity.getBillPkId());
            // item1 is the success flag and item2 is the error text, so only failed tasks get a
            // message.
            if (taskRet != null && !taskRet.item1) {
                this.addErrorMessage(dataEntity, taskRet.item2);
            }
        }
    }

    /**
     * 同一对象下同一节点非单选任务下判断
     *
     * @param curNodeTaskMap 同一对象下同一节点任务数据
     * @param selectSize     勾选任务数量
     * @param ruNodeId       流程节点
     * @return 同一节点存在多个任务且多选时返回true
     */
    private boolean isCanSet(Map<Long, List<DynamicObject>> curNodeTaskMap, String selectSize, long ruNodeId) {
        // The conditions short-circuit, so selectSize is parsed only after the node is known to
        // have more than one task. Example: node 10 holds 2 tasks and selectSize is "3", which
        // gives true; with selectSize "1" the result is false. If selectSize is reached and is not
        // a number, parseInt throws NumberFormatException.
        return !ObjectUtils.isEmpty(curNodeTaskMap)
                && !ObjectUtils.isEmpty(curNodeTaskMap.get(ruNodeId))
                && curNodeTaskMap.get(ruNodeId).size() > 1
                && Integer.parseInt(selectSize) > 1;
    }

}
