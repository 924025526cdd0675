/*
 * Checks a batch of evaluation-task rows before their evaluators are removed, and removes those
 * that pass. Each row's evaluation object ("flowruproc.actevalobj") is loaded to read its node and
 * node status. A row qualifies only when its task status is one of six codes (processing, waiting,
 * not active, pending, rejected, to-be-waiting) and its object is in the evaluation-process node
 * with the evaluating status. The qualifying rows are deleted through deleteEvalPerson. Afterwards
 * each row is checked again: rows with no result get a reason worked out from the same two
 * conditions, and rows whose result reports failure get the service's message.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evalschedule.validate;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.vo.AssignHandlerVO;
import kd.opmc.pbs.common.utils.EntityMetaDataUtils;

/**
 * @Description 删除评估人校验（评估人）
 */
public class DeleteEvalTaskValidator extends AbstractValidator {
    @Override
    public void validate() {
        ActEvalObjManageApplicationService actEvalObjManageApplicationService =
                new ActEvalObjManageApplicationService();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // Object ids are collected per row, so repeated objects appear more than once in the query
        // list.
        List<Long> objIds = Arrays.stream(dataEntities).map(entity -> entity.getDataEntity().getLong("flowruproc.actevalobj")).collect(Collectors.toList());
        // KEY=评估对象ID
        Map<Long, DynamicObject> objMap = actEvalObjManageApplicationService.queryEvalObjById(objIds);

        // This filter uses the same six status codes and node test as the check in the loop below.
        // If one list changes, the other must change with it, or rows can be skipped without any
        // message.
        List<DynamicObject> taskDys =
        Arrays.stream(dataEntities).filter(dataEntity -> {
           String taskStatus = dataEntity.getDataEntity().getString("taskstatus");
            long objId = dataEntity.getDataEntity().getLong("flowruproc.actevalobj");
            DynamicObject objDy = objMap.get(objId);
            boolean inEval = NodeTabMapEnum.EVAL_PROCESS.getNodeId().equals(objDy.getLong("assessnode.id")) &&
                    AssessNodeStatusEnum.EVALUATING.getStatus().equals(objDy.getString("nodestatus"));
           return (StringUtils.equals(taskStatus, FlowRuTaskStatusEnum.PROCESSING.getCode())
           || StringUtils.equals(taskStatus, FlowRuTaskStatusEnum.WAITING.getCode()) || StringUtils.equals(taskStatus, FlowRuTaskStatusEnum.NOT_ACTIVE.getCode())
                   || StringUtils.equals(taskStatus, FlowRuTaskStatusEnum.PENDING.getCode()) ||
                    StringUtils.equals(taskStatus, FlowRuTaskStatusEnum.REJECTED.getCode()) ||
                    StringUtils.equals(taskStatus, FlowRuTaskStatusEnum.BE_WAITTING.getCode())) && inEval;
        }).map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());
        // Only the filtered rows reach the service. The returned map is keyed by task id, which is
        // matched against each row's bill primary key.
        Map<Long, AssignHandlerVO> resultMap = actEvalObjManageApplicationService.deleteEvalPerson(taskDys);

        for (ExtendedDataEntity dataEntity : dataEntities) {
            AssignHandlerVO result = resultMap.get(dataEntity.getBillPkId());
            long objId = dataEntity.getDataEntity().getLong("flowruproc.actevalobj");
            DynamicObject objDy = objMap.get(objId);
            String taskStatus = dataEntity.getDataEntity().getString("taskstatus");
            // A null result means the row was not sent for deletion, or the service returned no
            // entry for it. The nested checks explain which condition failed.
            if (result == null) {
                if (NodeTabMapEnum.EVAL_PROCESS.getNodeId().equals(objDy.getLong("assessnode.id")) &&
                        AssessNodeStatusEnum.EVALUATING.getStatus().equals(objDy.getString("nodestatus"))) {
                    // This branch is reached only when the object is in the evaluating state, so
                    // the status must have been outside the six allowed codes. If it was inside
                    // them, no error is added.
                    if (!StringUtils.equals(taskStatus, FlowRuTaskStatusEnum.PROCESSING.getCode())
                            && !StringUtils.equals(taskStatus, FlowRuTaskStatusEnum.WAITING.getCode()) && !StringUtils.equals(taskStatus, FlowRuTaskStatusEnum.NOT_ACTIVE.getCode()) &&
                            !StringUtils.equals(taskStatus, FlowRuTaskStatusEnum.PENDING.getCode()) &&
                            !StringUtils.equals(taskStatus, FlowRuTaskStatusEnum.REJECTED.getCode()) &&
                            !StringUtils.equals(taskStatus, FlowRuTaskStatusEnum.BE_WAITTING.getCode())) {
                        // The raw status code is turned into its display name from the
                        // "taskstatus" combo field of "epa_evalflowrutask", so the message shows
                        // readable text.
                        String taskStatusStr = EntityMetaDataUtils.getEntityComboFieldItemName("epa_evalflowrutask", "taskstatus", taskStatus);
                        // 提示：{0}（{1}）：评估人“{2}”在当前节点的评估任务状态为“{3}”，不支持删除。
                        this.addErrorMessage(dataEntity,
                                ResManager.loadKDString("{0}（{1}）：评估人“{2}”在当前节点的评估任务状态为“{3}”，不支持删除。", "DeleteEvalTaskOp_1", "opmc-epa-opplugin",
                                        objDy.getString("employee.name"), objDy.getString("employee.empnumber"),
                                        dataEntity.getDataEntity().getString("handler.name"),
                                        taskStatusStr));
                    }
                } else {
                    // 提示：{0}（{1}）：评估流程“已结束”或被“重置”，不支持删除评估人。
                    this.addErrorMessage(dataEntity,
                            ResManager.loadKDString("{0}（{1}）：评估流程“已结束”或被“重置”，不支持删除评估人。", "DeleteEvalTaskOp_0", "opmc-epa-opplugin", objDy.getString("employee.name"), objDy.getString("employee.empnumber")));
                }
            } else if (!result.isSuccess()){
                // A result that exists but failed is reported with the service's own text.
                this.addErrorMessage(dataEntity, result.getErrorMessage());
            }
        }
    }
}
