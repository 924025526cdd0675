/*
 * Screens evaluation objects before the start-evaluation operation runs. It reloads the selected
 * objects and computes batch-wide facts once: whether the first object's activity has an indicator
 * node, which objects already have unfinished start tasks, and a handler check over all flow
 * instances. It then tests each object through an else-if chain, so only the first failing rule
 * reports. The handler rule can still add several messages, one per detail entry.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evaluated.validate;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.common.constants.PassNodeConstants;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.flowscan.entityservice.BatchStartEvalEntityService;
import kd.opmc.pbs.business.domain.flowscan.enums.TaskTypeEnum;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcDomainService;
import kd.sdk.opmc.pbs.business.workflow.model.FlowCommonResultBo;

/**
 * <pre>
 *     评估启动验证器
 * </pre>
 */
public class StartEvaluatedValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        // 获得评估对象
        Map<Long, ExtendedDataEntity> edeMap = new HashMap<>(dataEntities.length);
        List<Long> evalObjectIds = new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity ede : dataEntities) {
            long id = ede.getDataEntity().getLong("id");
            edeMap.put(id, ede);
            evalObjectIds.add(id);
        }
        ActivityEvaluationObjectDomainService domainService = new ActivityEvaluationObjectDomainService();
        DynamicObject[] evalObjs = domainService.queryEvaluationObjectById(evalObjectIds);
        // If nothing can be reloaded, no errors are added at all.
        if (ObjectUtils.isEmpty(evalObjs)) {
            return;
        }

        // As in the operation, the first object's activity decides the indicator-node check for
        // every selected object.
        Long activityId = evalObjs[0].getLong("activity.id");
        boolean hasIndicatorNode = new AssessActivityEntityService()
                .judgeIsExistSpecifiedActivity(activityId, PassNodeConstants.SET_INDICATOR);
        // 查询存在未完成启动任务的评估对象
        List<Long> cannotStartEvaObjList = new BatchStartEvalEntityService().
                getActevaobjUnCompletedTask(evalObjectIds, TaskTypeEnum.EVAL_START.getValue());

        List<Long> flowInsIds = Arrays.stream(evalObjs).map(row -> row.getLong("evalflowins.id"))
                .collect(Collectors.toList());
        // A single handler check spans every flow instance. A null result or code "-1" sends each
        // object still unflagged by the earlier rules into the handler-message branch.
        FlowCommonResultBo flowCommonResultBo = new FlowRuProcDomainService()
                .verifyHandlerBeforeStartProcess(flowInsIds);
        for (DynamicObject evalObj : evalObjs) {
            ExtendedDataEntity curEde = edeMap.get(evalObj.getLong("id"));
            // Reloaded rows without a matching operation entity are skipped, since there is
            // nothing to attach an error to.
            if (curEde == null) {
                continue;
            }
            String personDesc = MessageFormat.format("{0}（{1}）：",
                    evalObj.getString("employee.name"), evalObj.getString("employee.empnumber"));
            // When an indicator node exists, the object must be on TARGET_FORMU_LATE, have
            // TARGET_FORMULATED status and have a nodeindex equal to TARGET_FORMULATED's node id.
            // Order matters: an object with startstatus "20" and no evalflow gets only the "20"
            // message.
            if (hasIndicatorNode && (evalObj.getLong("assessnode.id") != NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId()
                    || !HRStringUtils.equals(evalObj.getString("nodestatus"), AssessNodeStatusEnum.TARGET_FORMULATED.getStatus())
                    || evalObj.getLong("nodeindex") != AssessNodeStatusEnum.TARGET_FORMULATED.getNodeId())) {
                addErrorMessage(curEde,
                        personDesc + ResManager.loadKDString("“绩效评估>评估中”列表找不到该数据。", "StartEvaluatedValidator_0", "opmc-epa-opplugin", new Object[0]));
            } else if (HRStringUtils.equals(evalObj.getString("startstatus"), "20")) {
                addErrorMessage(curEde, personDesc
                        + ResManager.loadKDString("“绩效评估-评估中”列表中找不到该数据，请检查后重新执行。", "StartEvaluatedValidator_1", "opmc-epa-opplugin", new Object[0]));
            } else if (evalObj.getLong("evalflow.id") == 0L) {
                addErrorMessage(curEde, personDesc
                        + ResManager.loadKDString("未配置绩效评估流程，请先配置。", "StartEvaluatedValidator_2", "opmc-epa-opplugin", new Object[0]));
            } else if (cannotStartEvaObjList.contains(evalObj.getLong("id"))) {
                addErrorMessage(curEde, personDesc
                        + ResManager.loadKDString("绩效评估流程正在启动，请稍后再试。", "StartEvaluatedValidator_3", "opmc-epa-opplugin", new Object[0]));
            } else if (Objects.isNull(flowCommonResultBo)
                    || HRStringUtils.equals(flowCommonResultBo.getCode(), "-1")) {
                addHandlerErrorMessage(curEde, personDesc, evalObj, flowCommonResultBo);
            }
        }
    }

    private void addHandlerErrorMessage(ExtendedDataEntity curEde, String personDesc, DynamicObject evalObj, FlowCommonResultBo flowCommonResultBo) {
        // A null result adds no message, even though the caller chose this branch for it.
        if (Objects.isNull(flowCommonResultBo)) {
            return;
        }
        // Both maps are keyed by evaluation object id. Each value is a list of maps whose string
        // values become separate messages.
        Map<Long, List<Map<Long, String>>> msgMap = flowCommonResultBo.getMsgMap();
        Map<Long, List<Map<Long, String>>> corssNodemsgMap = flowCommonResultBo.getCorssNodemsgMap();
        if (ObjectUtils.isEmpty(msgMap) && ObjectUtils.isEmpty(corssNodemsgMap)) {
            return;
        }

        long evalObjId = evalObj.getLong("id");
        // The emptiness checks avoid calling get on an empty or null map; a missing id yields
        // null, which addDetailMessage ignores.
        addDetailMessage(curEde, personDesc, ObjectUtils.isEmpty(msgMap) ? null : msgMap.get(evalObjId));
        addDetailMessage(curEde, personDesc, ObjectUtils.isEmpty(corssNodemsgMap) ? null : corssNodemsgMap.get(evalObjId));
    }

    private void addDetailMessage(ExtendedDataEntity curEde, String personDesc, List<Map<Long, String>> detail) {
        if (detail == null || detail.isEmpty()) {
            return;
        }
        // Every value in every map becomes its own error prefixed with the person text. For
        // example, two maps with one entry each yield two messages for the same object.
        for (Map<Long, String> detailInfo : detail) {
            for (Map.Entry<Long, String> entry : detailInfo.entrySet()) {
                addErrorMessage(curEde, personDesc + entry.getValue());
            }
        }
    }
}
