/*
 * Rejects any performance-result record that has neither an overall score nor an assessment-level
 * text, adding a fatal error for that record and leaving the others to pass.
 */
package kd.opmc.epa.opplugin.web.perfresult.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.business.bizrule.validate.validator.AbstractHRBizRuleBaseValidator;

public class PrefResultRequiredValidator extends AbstractHRBizRuleBaseValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject prefResultDy = dataEntity.getDataEntity();
            BigDecimal score = prefResultDy.getBigDecimal("score");
            String assessLevelText = prefResultDy.getString("assessleveltext");
            // The check needs both values to be missing: a score of 0 is not null, so it passes
            // even with a blank level text, and any non-empty level text passes with no score.
            if (score == null && ObjectUtils.isEmpty(assessLevelText)) {
                // A fatal error on one record does not stop the loop, so every failing record in
                // the batch gets its own message asking for either the overall score or the
                // overall level.
                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("请填写”综合绩效得分“或“综合绩效等级”。", "PrefResultRequiredValidator_0", "opmc-epa-opplugin", new Object[0]));
            }
        }
    }
}
