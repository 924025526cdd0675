/*
 * Rejects score recalculation for evaluation objects that are no longer at an evaluation step.
 * Each row's node id and node status are resolved to an AssessNodeStatusEnum value, and every row
 * that resolves to anything other than EVALUATED or EVALUATING gets an error naming the employee.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evalschedule.validate;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;

public class RefreshScoreValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            String nodeStatus = dataEntity.getDataEntity().getString("nodestatus");
            Long assessNode = dataEntity.getDataEntity().getLong("assessnode.id");
            AssessNodeStatusEnum nodeStatusEnum = AssessNodeStatusEnum.getEnumByIdAndStatus(assessNode, nodeStatus);
            // A null result from the lookup also fails this test, so unmatched id and status pairs
            // are rejected too.
            if (nodeStatusEnum != AssessNodeStatusEnum.EVALUATED && nodeStatusEnum != AssessNodeStatusEnum.EVALUATING) {
                addErrorMessage(dataEntity, ResManager.loadKDString("{0}（{1}）：已不在评估节点，不支持重新算分。",
                        "RefreshScoreOp_0", "opmc-epa-opplugin"
                        , dataEntity.getDataEntity().getString("employee.name")
                        , dataEntity.getDataEntity().getString("employee.empnumber")));
            }
        }
    }
}
