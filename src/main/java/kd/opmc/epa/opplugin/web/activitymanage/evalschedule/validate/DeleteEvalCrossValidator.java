/*
 * Checks a batch of rows before evaluators are removed, and then removes the ones that qualify.
 * Each row's flow role id ("rutask.flowrurole.id") is mapped by the service to an evaluation
 * object, and that object's assessment node and node status are loaded. Rows whose object is in
 * the evaluation-process node with the evaluating status are gathered and passed, with the
 * role-to-object map, to deleteEvalPersonCross. Every other row gets an error naming the employee.
 * The deletion runs inside validate itself, so the service's per-row results are then turned into
 * error messages.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evalschedule.validate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.workflow.vo.AssignHandlerVO;

/**
 * @Description 删除评估人校验
 */
public class DeleteEvalCrossValidator extends AbstractValidator {
    @Override
    public void validate() {
        ActEvalObjManageApplicationService actEvalObjManageApplicationService =
                new ActEvalObjManageApplicationService();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // Role ids are collected in row order, and duplicates are kept.
        List<Long> ruRoleIds =
                Arrays.stream(dataEntities).map(entity -> entity.getDataEntity().getLong("rutask.flowrurole.id"))
                        .collect(Collectors.toList());
        // KEY-流程角色ID VALUE-对应的评估对象ID
        Map<Object, Long> roleToObjMap = actEvalObjManageApplicationService.getEvalObjMap(ruRoleIds);

        // 根据评估对象ID获取节点及状态
        Map<Long, DynamicObject> objMap = actEvalObjManageApplicationService.queryEvalObjById(new ArrayList<>(roleToObjMap.values()));

        List<DynamicObject> delList = new ArrayList<>(10);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            long ruRoleId = dataEntity.getDataEntity().getLong("rutask.flowrurole.id");
            // The map's keys are typed Object and the primitive id is boxed to Long here, so a row
            // finds its object only when the service stores its keys as Long.
            Long objId = roleToObjMap.get(ruRoleId);
            DynamicObject objDy = objMap.get(objId);
            // Both conditions must hold. An object in the evaluation-process node whose status is
            // anything other than evaluating is rejected.
            boolean isEval = NodeTabMapEnum.EVAL_PROCESS.getNodeId().equals(objDy.getLong("assessnode.id")) &&
                    AssessNodeStatusEnum.EVALUATING.getStatus().equals(objDy.getString("nodestatus"));
            // 仅在评估流程中的“评估中”的数据才能删除
            if (isEval) {
                delList.add(dataEntity.getDataEntity());
            } else {
                // 提示：{0}（{1}）：评估流程“已结束”或被“重置”，不支持删除评估人。
                this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("{0}（{1}）：评估流程“已结束”或被“重置”，不支持删除评估人。", "DeleteEvalCrossOp_0", "opmc-epa-opplugin", objDy.getString("employee.name"), objDy.getString("employee.empnumber")));
            }
        }
        // 删除评估人，并记录失败结果
        Map<Long, AssignHandlerVO> resultMap = actEvalObjManageApplicationService.deleteEvalPersonCross(delList, roleToObjMap);
        // Results are keyed by each row's bill primary key. Rows rejected above are not in the map
        // and get no second message, and a successful result adds nothing.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            AssignHandlerVO result = resultMap.get(dataEntity.getBillPkId());
            if (result != null && !result.isSuccess()) {
                this.addErrorMessage(dataEntity, result.getErrorMessage());
            }
        }
    }
}
