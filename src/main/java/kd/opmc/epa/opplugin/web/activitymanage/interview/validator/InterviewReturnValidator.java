/*
 * Checks interview tasks before they are returned (rolled back) and performs the rollback for
 * those that pass. Each task's evaluation object is loaded in bulk, and a task is rejected if the
 * object is no longer in the to-be-executed status or if the task is in any of seven listed flow
 * task statuses. The remaining tasks become rollback parameters that share one reason, and they
 * are sent to rollbackTask in a single call. If the overall result code is not "1", the per-task
 * failures it returns are attached as errors. If the code is "1", the view lock is released for
 * every task that was sent. Any exception raised during the rollback step is logged and rethrown
 * as a business exception.
 */
package kd.opmc.epa.opplugin.web.activitymanage.interview.validator;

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
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.application.service.interview.InterviewObjApplication;
import kd.opmc.epa.business.domain.activity.enums.ActivityStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.sdk.opmc.pbs.business.workflow.model.FlowValidateResultBo;
import kd.sdk.opmc.pbs.business.workflow.model.RollbackParamBo;

public class InterviewReturnValidator extends AbstractValidator {

    private static final Log LOG = LogFactory.getLog(InterviewReturnValidator.class);

    @Override
    public void validate() {
        final ExtendedDataEntity[] dataEntities = this.getDataEntities();
        //面谈运营
        final InterviewObjApplication interviewObjApplication = new InterviewObjApplication();
        //业务对象运营
        final ActEvalObjDetailApplicationService actEvalObjDetailApplicationService = new ActEvalObjDetailApplicationService();

        List<Long> objIds = Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getDataEntity()
                .getLong("flowruproc" + ".actevalobj")).collect(Collectors.toList());

        Map<Long, DynamicObject> objMap = interviewObjApplication.queryEvalObjById(objIds);

        // Maps each task id to its flow role id, with a later duplicate replacing an earlier one.
        // The map is empty only when there are no records, and in that case validation returns
        // before any checks.
        Map<Long, Long> taskRoleMap = Arrays.stream(dataEntities).collect(Collectors.toMap(task -> task
                        .getDataEntity().getLong("id"),
                task -> task.getDataEntity().getLong("flowrurole.id"), (v1, v2) -> v2));

        //没有任务时不校验
        if (ObjectUtils.isEmpty(taskRoleMap)) {
            return;
        }

        List<RollbackParamBo> request = new ArrayList<>(10);
        // The reason comes from the operation option and defaults to an empty string; the same
        // reason is attached to every rollback request.
        String reason = this.getOption().getVariableValue("reason", "");
        for (ExtendedDataEntity task : dataEntities) {
            long objId = task.getDataEntity().getLong("flowruproc" + ".actevalobj");
            final DynamicObject objDy = objMap.get(objId);
            String taskStatus = task.getDataEntity().getString("taskstatus");
            String handlerNameStr = task.getDataEntity().getString("handler.name");
            // An empty handler name is replaced by an empty string, so the messages below always
            // receive a string value for the handler.
            String handlerName = HRStringUtils.isEmpty(handlerNameStr) ? "" : handlerNameStr;
            //业务对象状态
            String activityStatus = objDy.getString("interstatus");

            // The object status is checked first, then the task status; each task gets at most one
            // message, from the first check that matches.
            if (!HRStringUtils.equals(ActivityStatusEnum.TO_BE_EXECUTE.getValue(), activityStatus)) {
                this.addErrorMessage(task, ResManager.loadKDString("{0}（{1}）：已不在“面谈中”，不支持退回。", "InterviewReturnOp_0", "opmc-epa-opplugin",
                        objDy.getString("employee" + ".name"), objDy.getString("employee.empnumber")));
            } else if (FlowRuTaskStatusEnum.PENDING.getCode().equals(taskStatus)) {
                this.addErrorMessage(task, ResManager.loadKDString("{0}（{1}）：面谈人“{2}”的任务状态为“已挂起”，不支持退回。",
                        "InterviewReturnOp_1", "opmc-epa-opplugin", objDy.getString("employee" + ".name"),
                        objDy.getString("employee.empnumber"),
                        handlerName));
            } else if (FlowRuTaskStatusEnum.EXPIRED.getCode().equals(taskStatus)) {
                this.addErrorMessage(task, ResManager.loadKDString("{0}（{1}）：面谈人“{2}”的任务状态为“已失效”，不支持退回。",
                        "InterviewReturnOp_2", "opmc-epa-opplugin", objDy.getString("employee" + ".name"),
                        objDy.getString("employee.empnumber"), handlerName));
            } else if (FlowRuTaskStatusEnum.RETURNED.getCode().equals(taskStatus)) {
                this.addErrorMessage(task, ResManager.loadKDString("{0}（{1}）：面谈人“{2}”的任务状态为“已退回”，不支持退回。",
                        "InterviewReturnOp_3", "opmc-epa-opplugin", objDy.getString("employee" + ".name"),
                        objDy.getString("employee.empnumber"), handlerName));
            } else if (FlowRuTaskStatusEnum.PROCESSING.getCode().equals(taskStatus)) {
                this.addErrorMessage(task, ResManager.loadKDString("{0}（{1}）：面谈人“{2}”的任务状态为“处理中”，不支持退回。",
                        "InterviewReturnOp_4", "opmc-epa-opplugin", objDy.getString("employee" + ".name"),
                        objDy.getString("employee.empnumber"), handlerName));
            } else if (FlowRuTaskStatusEnum.NOT_ACTIVE.getCode().equals(taskStatus)) {
                this.addErrorMessage(task, ResManager.loadKDString("{0}（{1}）：面谈人“{2}”的任务状态为“未激活”，不支持退回。",
                        "InterviewReturnOp_5", "opmc-epa-opplugin", objDy.getString("employee" + "" + ".name"),
                        objDy.getString("employee.empnumber"), handlerName));
            } else if (FlowRuTaskStatusEnum.BE_WAITTING.getCode().equals(taskStatus)) {
                this.addErrorMessage(task, ResManager.loadKDString("{0}（{1}）：面谈人“{2}”的任务状态为“等待中”，不支持退回。",
                        "InterviewReturnOp_6", "opmc-epa-opplugin", objDy.getString("employee" + ".name"),
                        objDy.getString("employee.empnumber"), handlerName));
            } else if (FlowRuTaskStatusEnum.WAITING.getCode().equals(taskStatus)) {
                this.addErrorMessage(task, ResManager.loadKDString("{0}（{1}）：面谈人“{2}”的任务状态为“待处理”，不支持退回。",
                        "InterviewReturnOp_7", "opmc-epa-opplugin", objDy.getString("employee" + ".name"),
                        objDy.getString("employee.empnumber"), handlerName));
            } else {
                // Only a task whose status matches none of the listed codes reaches this branch
                // and is queued for rollback.
                addPassTask(request, reason, task, objDy);
            }
        }

        // If no task passed the checks, the rollback service is not called.
        if (HRCollUtil.isEmpty(request)) {
            return;
        }

        try {
            FlowValidateResultBo resultBo = interviewObjApplication.rollbackTask(request);
            //退回失败的任务及原因
            Map<Long, String> validateMap = resultBo.getValidateMap();

            // When the code is not "1", only tasks that have a non-empty entry in validateMap
            // receive an error; tasks missing from the map get no message.
            if (!HRStringUtils.equals(resultBo.getCode(), "1") && !ObjectUtils.isEmpty(validateMap)) {
                for (ExtendedDataEntity task : dataEntities) {
                    long taskId = task.getDataEntity().getLong("id");
                    long objId = task.getDataEntity().getLong("flowruproc" + ".actevalobj");
                    DynamicObject objDy = objMap.get(objId);
                    String taskRet = validateMap.get(taskId);
                    if (HRStringUtils.isNotEmpty(taskRet)) {
                        this.addErrorMessage(task,
                                MessageFormat.format("{0}（{1}）：{2}", objDy.getString("employee.name"),
                                        objDy.getString("employee.empnumber"),
                                        taskRet));
                    }
                }
            }

            // On result code "1", the view lock is released for each task that was in the request,
            // using that task's own handler id.
            if (HRStringUtils.equals(resultBo.getCode(), "1")) {
                for (ExtendedDataEntity task : dataEntities) {
                    long handlerId = task.getDataEntity().getLong("handler.id");
                    long taskId = task.getDataEntity().getLong("id");
                    //释放已退回任务的查看锁
                    if (request.stream().anyMatch(param -> param.getRuTaskId() == taskId)) {
                        actEvalObjDetailApplicationService.releaseViewLock(taskId, handlerId);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception from the rollback call, the result handling or the lock release is
            // logged and rethrown as a system-error KDBizException, so it propagates out of
            // validate.
            LOG.error(e);
            throw new KDBizException(e, BosErrorCode.systemError);
        }
    }

    /**
     * Builds one rollback request from the object's interact activity id and its own id, plus the
     * task's process id, node id and task id. The rollback type is fixed at "3", and the request
     * is appended to the shared list.
     */
    private void addPassTask(List<RollbackParamBo> request, String reason, final ExtendedDataEntity task,
                             final DynamicObject objDy) {
        RollbackParamBo rollbackParam = new RollbackParamBo();
        rollbackParam.setActivityId(objDy.getDynamicObject("interact").getLong("id"));
        rollbackParam.setActevalobjId(objDy.getLong("id"));
        rollbackParam.setRuProcId(task.getDataEntity().getLong("flowruproc" + ".id"));
        rollbackParam.setRuNodeId(task.getDataEntity().getLong("flowrunode" + ".id"));
        rollbackParam.setRuTaskId(task.getDataEntity().getLong("id"));
        rollbackParam.setRollbackType("3");
        rollbackParam.setReason(reason);
        request.add(rollbackParam);
    }
}
