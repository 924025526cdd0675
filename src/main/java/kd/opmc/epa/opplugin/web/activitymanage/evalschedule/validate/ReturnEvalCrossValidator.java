/*
 * Returns evaluation rows to their evaluators, grouped by task, with a reason. Each row's flow
 * role id is mapped to its evaluation object through getEvalObjMap, and the objects are loaded in
 * one query. Rows whose object is in the eval-process node with status EVALUATING are kept, and
 * the others get a "no longer in evaluation" error. Kept rows are grouped into task id to
 * indicator ids and sent, with the "reason" option, to returnEvalPersonCross. Any message it
 * returns for a task id is attached to every row carrying that task id.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evalschedule.validate;

import java.util.ArrayList;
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

public class ReturnEvalCrossValidator extends AbstractValidator {

    @Override
    public void validate() {
        ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
        ExtendedDataEntity[] dataEntities = getDataEntities();

        List<Long> ruRoleIds = Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getDataEntity().getLong("rutask.flowrurole.id")).collect(Collectors.toList());
        Map<Object, Long> roleToObjMap = actEvalObjManageApplicationService.getEvalObjMap(ruRoleIds);
        Map<Long, DynamicObject> objMap = actEvalObjManageApplicationService.queryEvalObjById(new ArrayList<>(roleToObjMap.values()));
        List<DynamicObject> returnList = new ArrayList<>(10);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            long ruRoleId = dataEntity.getDataEntity().getLong("rutask.flowrurole.id");
            // ruRoleId is boxed to Long for the lookup, so it matches only if the map's keys are
            // Long values. Both objId and objDy are used without a null check.
            Long objId = roleToObjMap.get(ruRoleId);
            DynamicObject objDy = objMap.get(objId);
            boolean isEval = NodeTabMapEnum.EVAL_PROCESS.getNodeId().equals(objDy.getLong("assessnode.id")) && AssessNodeStatusEnum.EVALUATING.getStatus().equals(objDy.getString("nodestatus"));
            if (isEval) {
                returnList.add(dataEntity.getDataEntity());
            } else {
                addErrorMessage(dataEntity, ResManager.loadKDString("{0}（{1}）：已不在评估中。",
                        "ReturnEvalCrossOp_0", "opmc-epa-opplugin",
                        objDy.getString("employee.name"),
                        objDy.getString("employee.empnumber")));
            }
        }
        // For example, rows (task 5, indicator 11), (task 5, indicator 12) and (task 7, indicator
        // 11) become {5=[11, 12], 7=[11]}. Duplicate indicators are kept.
        Map<Long, List<Long>> taskToIndicatorMap =  returnList.stream()
                    .collect(Collectors.groupingBy(dy->   dy.getLong("rutask.id"),Collectors.mapping(dy->dy.getLong("indicator"), Collectors.toList())));
        String reason = getOption().getVariableValue("reason","");
        // When no row was kept, an empty map is passed. The reason defaults to an empty string.
        Map<Long,String> resultMap = actEvalObjManageApplicationService.returnEvalPersonCross(taskToIndicatorMap,reason);
        if(resultMap.size() != 0){
            for (ExtendedDataEntity dataEntity : dataEntities){
                // Messages are keyed by task id, so every row that shares a failing task receives
                // the same message.
                String message = resultMap.get(dataEntity.getDataEntity().getLong("rutask.id"));
                if(StringUtils.isNotBlank(message)){
                    addErrorMessage(dataEntity,message);
                }
            }
        }
    }
}
