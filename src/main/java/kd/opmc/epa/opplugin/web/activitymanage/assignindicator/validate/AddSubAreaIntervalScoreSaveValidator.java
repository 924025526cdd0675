/*
 * Rejects saving an add-sub-area indicator when the chosen score interval does not fit inside the
 * entity's plus/minus score range. The check runs only when the plus/minus config linked by
 * areaconfid uses the option evaluation mode. For each data entity, validate loads that config and
 * delegates the bound comparison to isInterValValid, which reads the interval's own bounds from
 * hbss_scoreinterval.
 */
package kd.opmc.epa.opplugin.web.activitymanage.assignindicator.validate;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.assessrule.entityservice.PlusMinusConfigEntityService;
import kd.opmc.epa.common.enums.assessrule.EvalModeEnum;

/**
 * 【AddSubAreaIntervalScoreSaveValidator：添加子区域分区间评分保存校验器】
 * 所选区间方案的上下限值必须在加减分分制的范围内
 */
public class AddSubAreaIntervalScoreSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity extendedDataEntity: dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // 1、评核方式为选项时：所选区间方案的上下限值必须在加减分分制的范围内
            long areaConfId = dataEntity.getLong("areaconfid");
            PlusMinusConfigEntityService plusMinusConfigEntityService = new PlusMinusConfigEntityService();
            DynamicObject plusMinusConfigDynObj = plusMinusConfigEntityService.queryOne(areaConfId);
            // A missing config, or any mode other than option, skips the entity without an error.
            if (plusMinusConfigDynObj != null && EvalModeEnum.OPTION.getValue().equals(
                plusMinusConfigDynObj.getString("evalmode"))) {
                // 通过评分区间id获取评分区间的上下界
                if (!isInterValValid(dataEntity.getLong("intervalscore.id"), dataEntity)) {
                    this.addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString(
                        "评分选项方案不符合指标评分范围，请重新选择。", "AddSubAreaIntervalScoreSaveValidator_0",
                        "opmc-epa-opplugin", new Object[0]));
                }
            }
        }
    }

    /**
     * Returns false when the interval row cannot be found, so an unknown or unset interval id also
     * counts as invalid; a null bound on either side skips that side's comparison.
     */
    private boolean isInterValValid(Long interValScoreId, DynamicObject dataEntity) {
        // 评分区间
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_scoreinterval");
        DynamicObject interValScore = serviceHelper.queryOne("id,maxvalue,minvalue", interValScoreId);
        // No interval record means the option cannot be checked, so it is treated as failing and
        // the caller reports the fatal error.
        if (interValScore == null) {
            return false;
        }
        BigDecimal maxValue = interValScore.getBigDecimal("maxvalue");
        BigDecimal minValue = interValScore.getBigDecimal("minvalue");
        BigDecimal addScoreMax = dataEntity.getBigDecimal("addscoremax");
        BigDecimal subScoreMin = dataEntity.getBigDecimal("subscoremin");
        // 评分区间最大值 <= 加分上限
        // 评分区间最小值 >= 减分下限
        if (maxValue != null && addScoreMax != null && maxValue.compareTo(addScoreMax) > 0) {
            // Example: interval maxvalue 10 with addscoremax 8 gives compareTo 1, so the interval
            // reaches above the allowed bonus ceiling and fails.
            return false;
        } else if (minValue != null && subScoreMin != null && minValue.compareTo(subScoreMin) < 0) {
            // Example: interval minvalue -5 with subscoremin -3 gives compareTo -1, so the
            // interval goes below the deduction floor and fails; equal bounds pass.
            return false;
        } else {
            return true;
        }
    }
}
