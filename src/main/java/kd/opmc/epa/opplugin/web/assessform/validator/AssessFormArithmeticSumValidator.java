/*
 * Checks that the sums an assessment form asks for can be reached. When the form scores by the sum
 * of its area scores, its score system must give a maximum score above 0, which the area scores
 * are to add up to. When its area weights are limited by a maximum ratio, that ratio must be at
 * least 100, because the weights are to add up to 100 or more and not exceed it.
 */
package kd.opmc.epa.opplugin.web.assessform.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.opmc.epa.common.enums.assessrule.EvaSumLimit;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;

/**
 * 评估表单算术和校验器
 */
public class AssessFormArithmeticSumValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity extendDataEntity : getDataEntities()) {
            DynamicObject dataEntity = extendDataEntity.getDataEntity();
            String scoreCalcWay = dataEntity.getString("scorecalcway");
            if (ScoreCalcWayEnum.SUM.getValue().equals(scoreCalcWay)) {
                // 评分: 总分值，区域分值之和须等于评分分制基准最高分
                BigDecimal maxScore = dataEntity.getBigDecimal("scoresystem.maxscore");
                if (maxScore == null || maxScore.signum() <= 0) {
                    addFatalErrorMessage(extendDataEntity, ResManager.loadKDString("评分方式为“总分值”时，评分分制须设置大于0的基准最高分。",
                            "AssessFormArithmeticSumValidator_0", "opmc-epa-opplugin"));
                }
            } else if ((ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay) || ScoreCalcWayEnum.AVG_WEIGHT.getValue().equals(scoreCalcWay))
                    && EvaSumLimit.WEIGHT_RATIO_LIMIT.getValue().equals(dataEntity.getString("evasumlimit"))) {
                // 权重限制最高比例：区域权重和须大于等于100并且小于等于最高比例
                BigDecimal maxRatio = dataEntity.getBigDecimal("limitmaxratio");
                if (maxRatio == null || maxRatio.compareTo(new BigDecimal(100)) < 0) {
                    addFatalErrorMessage(extendDataEntity, ResManager.loadKDString("“限制最高比例”须大于等于100%，请重新设置。",
                            "AssessFormArithmeticSumValidator_1", "opmc-epa-opplugin"));
                }
            }
        }
    }
}
