/*
 * Changes evaluators across all selected rows in one service call, using the "evaluaties" option
 * (empty when unset), and adds the service's error message to each row whose change failed.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evalschedule.validate;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.pbs.business.domain.workflow.vo.AssignHandlerVO;

public class ModifyEvalCrossValidator extends AbstractValidator {
    @Override
    public void validate() {
        String evaluator = this.getOption().getVariableValue("evaluaties", "");
        ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        List<DynamicObject> modifyList = Arrays.stream(dataEntities).map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());
        // The results are keyed by row id; each row is matched by its bill primary key, and the
        // service's own error text is attached to each failed row.
        Map<Long, AssignHandlerVO> resultMap = actEvalObjManageApplicationService.modifyEvalPersonCross(modifyList,evaluator);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            AssignHandlerVO result = resultMap.get(dataEntity.getBillPkId());
            if (!result.isSuccess()){
                this.addErrorMessage(dataEntity,result.getErrorMessage());
            }
        }

    }
}
