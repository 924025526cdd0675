/*
 * Checks formulation tasks before new formulators are added to them, then performs the addition
 * and maps failures back to the tasks. validate loads the evaluation objects of all tasks in one
 * query. It rejects a task whose object has left the formulating node or whose role is finished,
 * expired or returned. The passing tasks, together with the handler info deserialized from the
 * "return_str" option, go to addHandlerAfterStartProcess. Each unsuccessful result then becomes an
 * error on its task.
 */
package kd.opmc.epa.opplugin.web.activitymanage.formulateschedule.validator;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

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
import kd.opmc.epa.business.domain.activitymanage.enums.ProcessManageApEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.domain.common.service.CustomTerminologyDomainService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;
import kd.opmc.pbs.business.domain.workflow.vo.AssignHandlerVO;

public class FormulateAddFormulatorValidator extends AbstractValidator {

    @Override
    public void validate() {
        ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
        CustomTerminologyDomainService customTerminologyDomainService = new CustomTerminologyDomainService();

        ExtendedDataEntity[] dataEntities = getDataEntities();

        List<Long> objIds = Arrays.stream(dataEntities)
                .map(dataEntity -> dataEntity.getDataEntity().getLong("flowruproc.actevalobj"))
                .collect(Collectors.toList());

        Map<Long, DynamicObject> objMap = actEvalObjManageApplicationService.queryEvalObjById(objIds);

        Set<Long> passIds = new HashSet<>();

        // Each failed check adds one message and skips the rest, so a task gets at most one
        // message from this loop. There is no check against the task's current handler here.
        for (ExtendedDataEntity task : dataEntities) {
            long objId = task.getDataEntity().getLong("flowruproc.actevalobj");
            DynamicObject objDy = objMap.get(objId);
            String roleStatus = task.getDataEntity().getString("flowrurole.rolestatus");
            String handlerNameStr = task.getDataEntity().getString("handler.name");
            String handlerName = HRStringUtils.isEmpty(handlerNameStr) ? "" : handlerNameStr;


            // Node status, assess node id and node index must all equal the target-formulating
            // values. A single mismatch rejects the task.
            if (!HRStringUtils.equals(objDy.getString("nodestatus"), AssessNodeStatusEnum.TARGET_FORMULATING.getStatus())
                    || !HRStringUtils.equals(objDy.getString("assessnode.id"),
                    ProcessManageApEnum.TARGET_FORMULATING.getLabId())
                    || (objDy.getLong("nodeindex") != AssessNodeStatusEnum.TARGET_FORMULATING.getNodeId())) {
                addErrorMessage(task, customTerminologyDomainService.getCusTerminology(
                        ResManager.loadKDString("{0}（{1}）：绩效流程进度已不在“指标制定-制定中”，不支持新增制定人。", "FormulateAddFormulatorOp_0", "opmc-epa-opplugin",
                                new Object[]{objDy.getString("employee.name"), objDy.getString("employee.empnumber")})));
                continue;
            }

            // Statuses are compared by code, so a null role status matches none of the three and
            // passes.
            if (FlowRuRoleStatusEnum.FINISHED.getCode().equals(roleStatus)) {
                addErrorMessage(task, customTerminologyDomainService.getCusTerminology(
                        ResManager.loadKDString("{0}（{1}）：制定人“{2}”任务对应角色状态的状态为“已完成”，不支持新增制定人。",
                                "FormulateAddFormulatorOp_1", "opmc-epa-opplugin",
                                new Object[]{objDy.getString("employee.name"), objDy.getString("employee.empnumber"),
                                        handlerName})));
                continue;
            }

            if (FlowRuRoleStatusEnum.EXPIRED.getCode().equals(roleStatus)) {
                addErrorMessage(task, customTerminologyDomainService.getCusTerminology(
                        ResManager.loadKDString("{0}（{1}）：制定人“{2}”的任务对应角色状态为“已失效”，不支持新增制定人。",
                                "FormulateAddFormulatorOp_2", "opmc-epa-opplugin",
                                new Object[]{objDy.getString("employee.name"), objDy.getString("employee.empnumber"),
                                        handlerName})));
                continue;
            }

            if (FlowRuRoleStatusEnum.RETURNED.getCode().equals(roleStatus)) {
                addErrorMessage(task, customTerminologyDomainService.getCusTerminology(
                        ResManager.loadKDString("{0}（{1}）：制定人“{2}”的任务对应角色的状态为“已退回”，不支持新增制定人。",
                                "FormulateAddFormulatorOp_3", "opmc-epa-opplugin",
                                new Object[]{objDy.getString("employee.name"), objDy.getString("employee.empnumber"),
                                        handlerName})));
                continue;
            }

            passIds.add(task.getDataEntity().getLong("id"));
        }

        // Keeps the passing tasks in their original order. This list is what the service receives.
        List<ExtendedDataEntity> taskEntities = Arrays.stream(dataEntities).filter(
                task -> passIds.contains(task.getDataEntity().getLong("id"))).collect(Collectors.toList());

        // With no passing task, the option is never read and the service is not called.
        if (ObjectUtils.isEmpty(taskEntities)) {
            return;
        }

        // The option is read only after the checks, so it is needed only when at least one task
        // passes.
        String returnStr = getOption().getVariableValue("return_str");
        Map<String, List<Long>> handlerInfo = (Map<String, List<Long>>) SerializationUtils.deSerializeFromBase64(returnStr);


        try {
            // The service gets the whole deserialized map, not only the handler ids. Each returned
            // result is then inspected.
            List<AssignHandlerVO> assignHandlerVOS = actEvalObjManageApplicationService.addHandlerAfterStartProcess(taskEntities, handlerInfo);
            for (AssignHandlerVO vo : assignHandlerVOS) {
                if (!vo.isSuccess()) {
                    // A failed result is matched to tasks by comparing its task id with each
                    // entity's bill primary key. A result whose id matches no passing task adds
                    // nothing.
                    taskEntities.stream().filter(task -> vo.getTaskId().equals(task.getBillPkId())).forEach(task -> addErrorMessage(task, vo.getErrorMessage()));
                }
            }
        } catch (Exception e) {
            // Any exception, whether from the service or from matching the results, aborts the
            // validation as a system error rather than being reported per task.
            throw new KDBizException(e, BosErrorCode.systemError);
        }
    }
}
