/*
 * Checks a batch of evaluation flow tasks for an evaluator change, then hands the eligible ones to
 * the service that makes the change. Each row is linked to its evaluation object through
 * "flowruproc.actevalobj", and all the objects are loaded in one query. A row is eligible only
 * when its object sits in the eval-process node with status EVALUATING and its task status is one
 * of five open codes. Eligible tasks and the "evaluaties" option value go to modifyEvalPerson. Its
 * results are matched back to rows by bill primary key: rows with no result are told which
 * condition failed, and rows with an unsuccessful result get the service's own message.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evalschedule.validate;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.vo.AssignHandlerVO;
import kd.opmc.pbs.common.utils.EntityMetaDataUtils;

public class ModifyEvalPersonValidator extends AbstractValidator {

    @Override
    public void validate() {
        // The new evaluator value is read from the operation option "evaluaties". It falls back to
        // an empty string when unset and is passed to modifyEvalPerson unchanged.
        String evaluator = getOption().getVariableValue("evaluaties", "");
        ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
        ExtendedDataEntity[] dataEntities = getDataEntities();
        // Gathers one object id per row, duplicates included. They are fetched in a single bulk
        // query so that the filter and the error loop below can share objMap.
        List<Long> objIds = Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getDataEntity().getLong("flowruproc.actevalobj")).collect(Collectors.toList());
        Map<Long,DynamicObject> objMap = actEvalObjManageApplicationService.queryEvalObjById(objIds);
        List<DynamicObject> taskDys = Arrays.stream(dataEntities).filter(dataEntity -> {
            String taskStatus = dataEntity.getDataEntity().getString("taskstatus");
            long objId = dataEntity.getDataEntity().getLong("flowruproc.actevalobj");
            // Every row's object id must be present in objMap, because objDy is dereferenced
            // without a null check.
            DynamicObject objDy = objMap.get(objId);
            // Both parts must hold: the object's node id equals the EVAL_PROCESS node id, and its
            // node status equals EVALUATING.
            boolean inEval = NodeTabMapEnum.EVAL_PROCESS.getNodeId().equals(objDy.getLong("assessnode.id")) && AssessNodeStatusEnum.EVALUATING.getStatus().equals(objDy.getString("nodestatus"));
            // The accepted task statuses are NOT_ACTIVE, BE_WAITTING, WAITING, PROCESSING and
            // PENDING. The error loop tests the same five codes again, so the two lists must
            // change together.
            return (HRStringUtils.equals(taskStatus,FlowRuTaskStatusEnum.NOT_ACTIVE.getCode())
            || HRStringUtils.equals(taskStatus,FlowRuTaskStatusEnum.BE_WAITTING.getCode())
                    || HRStringUtils.equals(taskStatus,FlowRuTaskStatusEnum.WAITING.getCode())
                    || HRStringUtils.equals(taskStatus,FlowRuTaskStatusEnum.PROCESSING.getCode())
                    || HRStringUtils.equals(taskStatus,FlowRuTaskStatusEnum.PENDING.getCode()))
                    && inEval;
        }).map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());
        // Results are keyed by task primary key, and tasks that were filtered out have no entry.
        // The loop below relies on that absence to tell skipped rows apart from processed ones.
        Map<Long,AssignHandlerVO> resultMap = actEvalObjManageApplicationService.modifyEvalPerson(taskDys,evaluator);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            AssignHandlerVO result = resultMap.get(dataEntity.getBillPkId());
            // A missing result means the row was filtered out, so the conditions are tested again
            // to choose a message. The node check comes first, so a row that fails both checks is
            // reported as ended or reset. A row that passes both checks but still has no result
            // gets no error.
            if(result == null){
                long objId = dataEntity.getDataEntity().getLong("flowruproc.actevalobj");
                DynamicObject objDy = objMap.get(objId);
                String taskStatus = dataEntity.getDataEntity().getString("taskstatus");
                if( !(NodeTabMapEnum.EVAL_PROCESS.getNodeId().equals(objDy.getLong("assessnode.id")) && AssessNodeStatusEnum.EVALUATING.getStatus().equals(objDy.getString("nodestatus")))){
                    addErrorMessage(dataEntity, ResManager.loadKDString("{0}（{1}）：评估流程“已结束”或被“重置”，不支持调整评估人。",
                            "ModifyEvalPersonOp_0", "opmc-epa-opplugin",
                            objDy.getString("employee.name"),
                            objDy.getString("employee.empnumber")));
                }else if(!(HRStringUtils.equals(taskStatus,FlowRuTaskStatusEnum.NOT_ACTIVE.getCode())
                        || HRStringUtils.equals(taskStatus,FlowRuTaskStatusEnum.BE_WAITTING.getCode())
                        || HRStringUtils.equals(taskStatus,FlowRuTaskStatusEnum.WAITING.getCode())
                        || HRStringUtils.equals(taskStatus,FlowRuTaskStatusEnum.PROCESSING.getCode())
                        || HRStringUtils.equals(taskStatus,FlowRuTaskStatusEnum.PENDING.getCode()))){
                    // Converts the raw status code into its display name from the taskstatus combo
                    // field of epa_evalflowrutask, for use in the message.
                    String taskStatusStr =   EntityMetaDataUtils.getEntityComboFieldItemName("epa_evalflowrutask","taskstatus",taskStatus);
                    addErrorMessage(dataEntity, ResManager.loadKDString("{0}（{1}）：评估人“{2}”在当前节点的评估任务状态为“{3}”，不支持调整。",
                            "ModifyEvalPersonOp_1", "opmc-epa-opplugin",
                            objDy.getString("employee.name"),
                            objDy.getString("employee.empnumber"),
                            dataEntity.getDataEntity().getString("handler.name"),
                            taskStatusStr));
                }
            }else if(!result.isSuccess()){
                // The error text supplied by the service is attached exactly as returned.
                addErrorMessage(dataEntity, result.getErrorMessage());
            }
        }
    }

}
