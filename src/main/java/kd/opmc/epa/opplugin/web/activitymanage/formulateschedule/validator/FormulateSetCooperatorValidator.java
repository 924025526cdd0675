/*
 * Validates a batch of formulation tasks before cooperators are added, then performs the
 * cooperator assignment and maps its outcome back onto the tasks as error messages. validate looks
 * up each task's evaluation object and reads the selected main task ids and chosen cooperator ids
 * from a Base64-serialized map in the operation option. It rejects tasks whose object is not at
 * the target-formulating node, whose role status is finished, expired or returned, whose handler
 * is among the chosen cooperators, or whose task status is in noPassStatus. Ids of the surviving
 * tasks collect in passIds, selected ids in that set go to setCooperator, and handlerResult turns
 * the returned result into per-cooperator or batch-wide messages.
 */
package kd.opmc.epa.opplugin.web.activitymanage.formulateschedule.validator;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.ProcessManageApEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.domain.common.service.CustomTerminologyDomainService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowCooperatorEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.common.utils.CommonResultBo;

public class FormulateSetCooperatorValidator extends AbstractValidator {

    /**
     * Task status codes that block setting a cooperator; a task in any of these six states gets an
     * error naming the status text instead of entering passIds.
     */
    private static final List<String> noPassStatus = Arrays.asList(FlowRuTaskStatusEnum.NOT_ACTIVE.getCode(), FlowRuTaskStatusEnum.BE_WAITTING.getCode(), FlowRuTaskStatusEnum.PROCESSED.getCode(),
            FlowRuTaskStatusEnum.EXPIRED.getCode(), FlowRuTaskStatusEnum.RETURNED.getCode(), FlowRuTaskStatusEnum.PENDING.getCode());
    private static final Log LOG = LogFactory.getLog(FormulateSetCooperatorValidator.class);

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
        CustomTerminologyDomainService customTerminologyDomainService = new CustomTerminologyDomainService();
        List<Long> objIds = Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getDataEntity().getLong("flowruproc.actevalobj")).collect(Collectors.toList());
        // objMap is keyed by evaluation object id, so the loop below finds each task's object
        // without querying again; tasks sharing an object simply repeat the same id in objIds.
        Map<Long, DynamicObject> objMap = actEvalObjManageApplicationService.queryEvalObjById(objIds);

        OperateOption option = getOption();
        // The caller must supply "return_str"; its Base64 payload is a map with the keys
        // "selectIds" and "handlers".
        String returnStr = option.getVariableValue("return_str");

        // selected main task ids and the cooperators chosen for them
        Map<String, List<Long>> handlerInfo = (Map<String, List<Long>>) SerializationUtils.deSerializeFromBase64(returnStr);
        // mainTaskIds decides which passing tasks actually receive cooperators, while handlers is
        // the one cooperator list applied to every one of them.
        List<Long> mainTaskIds = handlerInfo.get("selectIds");
        List<Long> handlers = handlerInfo.get("handlers");
        Set<Long> passIds = new HashSet<>();
        for (ExtendedDataEntity task : dataEntities) {
            long objId = task.getDataEntity().getLong("flowruproc.actevalobj");
            DynamicObject objDy = objMap.get(objId);
            String roleStatus = task.getDataEntity().getString("flowrurole.rolestatus");
            String handlerNameStr = task.getDataEntity().getString("handler.name");
            Long handlerId = task.getDataEntity().getLong("handler.id");
            String handlerName = HRStringUtils.isEmpty(handlerNameStr) ? "" : handlerNameStr;
            // Node status, assess node id and node index must all match the target-formulating
            // stage; a mismatch in any one rejects the task, and because the checks form an
            // else-if chain each task gets at most one message here.
            if (!HRStringUtils.equals(objDy.getString("nodestatus"), AssessNodeStatusEnum.TARGET_FORMULATING.getStatus()) ||
                    !HRStringUtils.equals(objDy.getString("assessnode.id"), ProcessManageApEnum.TARGET_FORMULATING.getLabId()) ||
                    objDy.getLong("nodeindex") != AssessNodeStatusEnum.TARGET_FORMULATING.getNodeId()) {
                addErrorMessage(task, customTerminologyDomainService.getCusTerminology(ResManager.loadKDString("{0}（{1}）：制定对象的考核进度已不在“指标制定-制定中”，不支持设置协办人。",
                    "FormulateSetCooperatorOp_0", "opmc-epa-opplugin", objDy.getString("employee.name"), objDy.getString("employee.empnumber"))));
            } else if (FlowRuRoleStatusEnum.FINISHED.getCode().equals(roleStatus)) {
                addErrorMessage(task, customTerminologyDomainService.getCusTerminology(ResManager.loadKDString("{0}（{1}）：制定人“{2}”的任务状态为“已完成”，不支持设置协办人。",
                    "FormulateSetCooperatorOp_1", "opmc-epa-opplugin", objDy.getString("employee.name"), objDy.getString("employee.empnumber"), handlerName)));
            } else if (FlowRuRoleStatusEnum.EXPIRED.getCode().equals(roleStatus)) {
                addErrorMessage(task, customTerminologyDomainService.getCusTerminology(ResManager.loadKDString("{0}（{1}）：处理人“{2}”的任务对应角色的状态为“已失效”，不支持设置协办人。",
                    "FormulateSetCooperatorOp_2", "opmc-epa-opplugin", objDy.getString("employee.name"), objDy.getString("employee.empnumber"), handlerName)));
            } else if (FlowRuRoleStatusEnum.RETURNED.getCode().equals(roleStatus)) {
                addErrorMessage(task, customTerminologyDomainService.getCusTerminology(ResManager.loadKDString("{0}（{1}）：制定人“{2}”的任务对应的角色状态为“已退回”，不支持设置协办人。",
                    "FormulateSetCooperatorOp_3", "opmc-epa-opplugin", objDy.getString("employee.name"), objDy.getString("employee.empnumber"), handlerName)));
            } else if (handlers != null && handlers.contains(handlerId)) {
                addErrorMessage(task, customTerminologyDomainService.getCusTerminology(ResManager.loadKDString("{0}（{1}）：“{2}”已是该任务的制定人，不支持“制定人”与“协办人”相一致。",
                    "FormulateSetCooperatorOp_4", "opmc-epa-opplugin", objDy.getString("employee.name"), objDy.getString("employee.empnumber"), handlerName)));
            } else {
                String taskStatus = task.getDataEntity().getString("taskstatus");

                // Only tasks that pass every check above reach the status test; a status outside
                // noPassStatus lets the task through.
                if (noPassStatus.contains(taskStatus)) {
                    String statusText = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(taskStatus).getText();
                    addErrorMessage(task, ResManager.loadKDString(customTerminologyDomainService.getCusTerminology("{0}（{1}）：任务对应任务状态处于“{2}”不能设置协办人。"), "FormulateSetCooperatorOp_8", "opmc-epa-opplugin",
                        objDy.getString("employee.name"), objDy.getString("employee.empnumber"), statusText));

                } else {
                    // passIds holds the task's "id" field, which is what mainTaskIds is compared
                    // against below.
                    passIds.add(task.getDataEntity().getLong("id"));
                }
            }
        }
        List<ExtendedDataEntity> taskEntities = Arrays.stream(dataEntities)
            .filter(task -> passIds.contains(task.getDataEntity().getLong("id"))).collect(Collectors.toList());

        // When no task passed, nothing is sent to setCooperator and the errors already added stand
        // alone.
        if (ObjectUtils.isEmpty(taskEntities)) {
            return;
        }
        Map<Long, List<Long>> cooperatorMap = new HashMap<>(16);
        CommonResultBo commonResultBo;
        try {
            // A selected id contributes only if it passed: selectIds [11, 12, 13] with passIds
            // {11, 13} gives cooperatorMap {11: handlers, 13: handlers}.
            for (Long mainTaskId : mainTaskIds) {
                if (passIds.contains(mainTaskId)) {
                    cooperatorMap.put(mainTaskId, handlers);
                }
            }
            commonResultBo = actEvalObjManageApplicationService.setCooperator(cooperatorMap, FlowCooperatorEnum.ADJUST_COOPERATOR);
        } catch (Exception e) {
            throw new KDBizException(e, BosErrorCode.systemError);
        }

        LOG.info("commonResultBo: {}", commonResultBo);
        handlerResult(dataEntities, handlers, commonResultBo, cooperatorMap);
    }

    /**
     * A null result adds nothing. With code 1, each task present in cooperatorMap gets one message
     * per cooperator that has an entry in the error map under that task id. With any other code,
     * the summary text is attached to every entity in the batch, including ones already rejected
     * above.
     */
    private void handlerResult(ExtendedDataEntity[] dataEntities, List<Long> handlers, CommonResultBo commonResultBo, Map<Long, List<Long>> cooperatorMap) {
        if (commonResultBo != null) {
            if (commonResultBo.getCode() == 1) {
                Map<Object, DynamicObject> idUserMap = new HashMap<>(16);
                if (handlers != null) {
                    // Cooperator users are loaded once from the bos_user cache, keyed by id, so
                    // building message prefixes needs no lookup per task.
                    idUserMap = BusinessDataServiceHelper.loadFromCache(handlers.toArray(), "bos_user");
                }
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    Long taskId = dataEntity.getDataEntity().getLong("id");
                    Map<Long, Map<Long, String>> errorMsgMap = commonResultBo.getErroMsgMap();
                    if (errorMsgMap != null && cooperatorMap.get(taskId) != null) {
                        Map<Long, String> cooperatorMsg = errorMsgMap.get(taskId);
                        List<Long> cooperator = cooperatorMap.get(taskId);
                        for (Long cooperatorId : cooperator) {
                            String msgDesc = "";
                            if (idUserMap != null && !HRObjectUtils.isEmpty(idUserMap.get(cooperatorId))) {
                                DynamicObject dynamicObject = idUserMap.get(cooperatorId);
                                // The prefix reads as name, space, number, colon; when the user is
                                // not found it stays empty and the error text is still added
                                // without it.
                                msgDesc = MessageFormat.format("{0} {1}:", dynamicObject.getString("name"), dynamicObject.getString("number"));
                            }
                            if (cooperatorMsg != null && cooperatorMsg.get(cooperatorId) != null) {
                                addErrorMessage(dataEntity, msgDesc + cooperatorMsg.get(cooperatorId));
                            }
                        }
                    }

                }
            } else {
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    addErrorMessage(dataEntity, commonResultBo.getSumResult());
                }
            }
        }

    }
}
