/*
 * Checks one normal-area configuration against form-level settings that arrive as operation option
 * variables rather than as entity fields. In SUM mode the area score may not exceed maxScore. In
 * WEIGHT mode the area weight may not exceed the form's maximum ratio when the whole-form limit is
 * the weight ratio limit, and may not exceed 100 otherwise. Any other score calculation way adds
 * no error.
 */
package kd.opmc.epa.opplugin.web.assessform.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.opmc.epa.common.enums.assessrule.EvaSumLimit;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;

/**
 * 单独的常规区域评分校验器
 */
public class SingleNormalScoreValidator extends AbstractValidator {
    @Override
    public void validate() {
        OperateOption option = this.getOption();
        // 评分方式
        String scoreCalcWay = option.getVariableValue("scorecalcway");
        // 评估表中“限制最高比例”
        String limitMaxRatioStr = option.getVariableValue("limitmaxratio");
        // 数值精确位
        String numAccuracyStr = option.getVariableValue("numaccuracy");
        // 整单评估限制
        String evaSumLimitStr = option.getVariableValue("evasumlimit");

        ExtendedDataEntity[] dataEntities = getDataEntities();
        for (ExtendedDataEntity extendDataEntity : dataEntities) {
            DynamicObject dataEntity = extendDataEntity.getDataEntity();
            if (ScoreCalcWayEnum.SUM.getValue().equals(scoreCalcWay)) {
                // 评分: 总分值
                BigDecimal maxScore = new BigDecimal(option.getVariableValue("maxScore"));
                // 区域分值
                BigDecimal areaConfigScore = dataEntity.getBigDecimal("areascore");
                if (areaConfigScore.compareTo(maxScore) > 0) {
                    addErrorMessage(extendDataEntity,
                        ResManager.loadKDString("区域分值需要小于等于评分分制基准最高分，请重新设置区域分值。", "SingleNormalScoreValidator_0",
                            "opmc-epa-opplugin", new Object[] {}));
                }
            } else if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)) {
                BigDecimal areaConfigWeight = dataEntity.getBigDecimal("weight");
                // 整单评估限制为“权重最高限制”时
                if (evaSumLimitStr != null && EvaSumLimit.WEIGHT_RATIO_LIMIT.getValue().equals(evaSumLimitStr)) {
                    // Defaults to 100 when no limitmaxratio variable is given; the accuracy is
                    // applied only to a supplied ratio.
                    BigDecimal limitMaxRatioBD = new BigDecimal(100);
                    if (limitMaxRatioStr != null) {
                        limitMaxRatioBD = new BigDecimal(limitMaxRatioStr);

                        if (numAccuracyStr != null) {
                            int numAccuracy = Integer.parseInt(numAccuracyStr);
                            // setScale without a rounding mode only adds or keeps decimals, e.g.
                            // 80 with accuracy 2 becomes 80.00 in the message, and it throws
                            // ArithmeticException if digits would have to be dropped.
                            limitMaxRatioBD = limitMaxRatioBD.setScale(numAccuracy);
                        }
                    }
                    if (areaConfigWeight.compareTo(limitMaxRatioBD) > 0) {
                        addErrorMessage(extendDataEntity, ResManager.loadKDString("区域权重不能超过{0}%，请重新设置。", "SingleNormalScoreValidator_1",
                            "opmc-epa-opplugin", new Object[] {limitMaxRatioBD}));
                    }
                } else {

                    // compareTo ignores scale, so 100 and 100.00 both pass while 100.01 fails.
                    if (areaConfigWeight.compareTo(new BigDecimal("100.0")) > 0) {
                        addErrorMessage(extendDataEntity, ResManager.loadKDString("区域“权重”应小于或等于100%，请重新设置。",
                            "SingleNormalScoreValidator_2", "opmc-epa-opplugin", new Object[] {}));
                    }
                }
            }
        }
    }
}
