/*
 * Checks objects whose evaluation is finished for a reset, then resets the eligible ones. The
 * activity id and node index come from operation options. The activity's highest node index is
 * looked up so that completed objects also qualify when the last node is the one requested.
 * Qualifying ids are screened by ResetEvalUtil.checkEvalCompletedReset, the ids it flags are
 * dropped, and the rest go to resetEval. Errors are then reported per row in this order of
 * precedence: reset failure, check failure, then ineligible.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evalschedule.validate;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.utils.ResetEvalUtil;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;

public class ResetEvalCompleteValidator extends AbstractValidator {

    @Override
    public void validate() {
        ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
        AssessActivityEntityService assessActivityEntityService = new AssessActivityEntityService();
        // Both options default to "0". A value that is not numeric makes parseLong or parseInt
        // throw NumberFormatException.
        String activityId = getOption().getVariableValue("activity", "0");
        int nodeIndex = Integer.parseInt(getOption().getVariableValue("nodeindex", "0"));
        DynamicObject activity = assessActivityEntityService.queryActivityPAssessNode(Long.parseLong(activityId));
        int maxNodeIndex = assessActivityEntityService.queryMaxNodeIndexByActivity(activity);
        ExtendedDataEntity[] dataEntities = getDataEntities();
        List<Long> objIds = Arrays.stream(dataEntities).filter(dataEntity -> {
            DynamicObject objDy = dataEntity.getDataEntity();
            // An evaluated row needs all three: status EVALUATED, a nodeindex equal to the
            // requested index, and the node id of EVALUATED.
            boolean evaled = AssessNodeStatusEnum.EVALUATED.getStatus().equals(objDy.getString("nodestatus"))
                    && nodeIndex == objDy.getInt("nodeindex")
                    && AssessNodeStatusEnum.EVALUATED.getNodeId().equals(objDy.getLong("assessnode.id"));
            // This path ignores node status and needs only the last node to be requested plus
            // assess status COMPLETED. For example, with maxNodeIndex 3 and nodeIndex 3, a
            // COMPLETED object qualifies. With nodeIndex 2, the object must meet the evaluated
            // test instead.
            boolean complete = nodeIndex == maxNodeIndex
                    && AssessStausEnum.COMPLETED.getStatus().equals(objDy.getString("assessstaus"));
            return evaled || complete;
        }).map(dataEntity -> dataEntity.getDataEntity().getLong("id")).collect(Collectors.toList());
        Map<Long, String> checkResult = ResetEvalUtil.checkEvalCompletedReset(objIds, false);
        // This mutates objIds, which the loop below also uses. Flagged ids are caught by the
        // checkResult branch before the not-in-objIds branch, so they never receive the generic
        // message.
        objIds.removeIf(checkResult::containsKey);
        // Every key in the returned map counts as a failure, and its value is the message shown to
        // the user.
        Map<Long, String> resultMap = actEvalObjManageApplicationService.resetEval(objIds);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // The bill primary key is compared with the collected "id" values, so the two are
            // taken to be the same key.
            Long billPkId = (Long) dataEntity.getBillPkId();
            DynamicObject obj = dataEntity.getDataEntity();
            if (resultMap.containsKey(billPkId)) {
                String message = resultMap.get(billPkId);
                addErrorMessage(dataEntity, message);
            } else if (checkResult.containsKey(billPkId)) {
                String message = checkResult.get(billPkId);
                // Builds the message with MessageFormat from the name, employee number and the
                // check's reason, with no resource lookup.
                addErrorMessage(dataEntity, MessageFormat.format("{0}（{1}）：{2}", obj.getString("employee.name"), obj.getString("employee.empnumber"), message));
            } else if (!objIds.contains(billPkId)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("{0}（{1}）：已进入其它“考核步骤”或已被“重置”，不支持重置。",
                        "ResetEvalCompleteOp_1", "opmc-epa-opplugin",
                        obj.getString("employee.name"),
                        obj.getString("employee.empnumber")));
            }
        }
    }
}
