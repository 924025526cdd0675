/*
 * Validates saving an area indicator requirement, one data entity at a time. First, the
 * application service checks whether the chosen indicator type is allowed for the instance; an
 * error there skips the score check for that entity. Then the entity's score is added to the sum
 * of the other indicators, and the total is checked against the area score and against the highest
 * base score of the scoring system. All three limits are read as strings from genAreaIndReq_
 * option variables.
 */
package kd.opmc.epa.opplugin.web.activitymanage.assignindicator.validate;

import java.math.BigDecimal;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;

/**
 * 【GenAreaIndReqSaveValidator：设置指标要求（新增/编辑）保存校验器】
 *
 * <p>校验规则口径：</p>
 * <ol>
 *     <li>所选指标类型合法性校验（由应用服务返回提示文案）。</li>
 *     <li>其他指标分值合计 + 本条指标分值不能超过区域分值（{@code genAreaIndReq_areaScore}）。</li>
 *     <li>其他指标分值合计 + 本条指标分值不能超过分制最高基准分（{@code genAreaIndReq_maxScoreOfSystem}）。</li>
 * </ol>
 *
 * <p>其他指标分值合计取自 {@code option} 中 key 为 {@code genAreaIndReq_otherIndSum} 的值。</p>
 */
public class GenAreaIndReqSaveValidator extends AbstractValidator {

    /**
     * One application service instance is held in a static field and shared by all validator
     * instances and calls.
     */
    private final static ActivityEvaluationObjectApplicationService APP_SERVICE = new ActivityEvaluationObjectApplicationService();

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        OperateOption option = this.getOption();
        for (ExtendedDataEntity extendedDataEntity: dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();

            // 1. 所选指标类型合法性校验
            if (validateIndicatorType(extendedDataEntity, dataEntity)) {
                continue;
            }

            // 2. 区域分数校验：指标总分不能超过区域分值上限 & 系统最大基准分
            validateScore(extendedDataEntity, dataEntity, option);
        }
    }

    /**
     * 校验本条所选的指标类型是否合法。
     *
     * @return true 存在错误并已添加消息，调用方应跳过后续校验
     */
    private boolean validateIndicatorType(ExtendedDataEntity ede, DynamicObject dataEntity) {
        DynamicObject indicatorType = dataEntity.getDynamicObject("indicatortype");
        Long instanceId = dataEntity.getLong("instanceid");
        // 返回非空串即不通过，内含提示文案
        String validateMsg = APP_SERVICE.validateAssessTableIndicatorReq(instanceId, indicatorType);
        if (!HRStringUtils.isEmpty(validateMsg)) {
            this.addFatalErrorMessage(ede, validateMsg);
            return true;
        }
        return false;
    }

    /**
     * 区域分数校验：
     * <ul>
     *     <li>当前指标 + 其他指标的分值和 &le; 区域分值上限</li>
     *     <li>当前指标 + 其他指标的分值和 &le; 分制最高基准分</li>
     * </ul>
     */
    private void validateScore(ExtendedDataEntity ede, DynamicObject dataEntity, OperateOption option) {
        // Each limit is parsed with new BigDecimal, so a non-numeric option value throws. A
        // missing value defaults to "0", and then any positive total fails that limit.
        BigDecimal areaScore = new BigDecimal(option.getVariableValue("genAreaIndReq_areaScore", "0"));
        BigDecimal maxScoreOfSystem = new BigDecimal(option.getVariableValue("genAreaIndReq_maxScoreOfSystem", "0"));
        BigDecimal otherSum = new BigDecimal(option.getVariableValue("genAreaIndReq_otherIndSum", "0"));


        // 本次输入的指标分值
        BigDecimal indicatorScore = dataEntity.getBigDecimal("score");
        // An unset score counts as zero, so only the other indicators' sum is compared.
        if (indicatorScore == null) {
            indicatorScore = BigDecimal.ZERO;
        }
        BigDecimal total = otherSum.add(indicatorScore);

        // 区域分值上限校验
        if (total.compareTo(areaScore) > 0) {
            this.addFatalErrorMessage(ede, ResManager.loadKDString("设置的指标类型分值不能超过区域分值",
                    "GenAreaIndReqSaveValidator_0", "opmc-epa-opplugin"));
            return;
        }
        // 分制最高基准分校验
        if (total.compareTo(maxScoreOfSystem) > 0) {
            this.addFatalErrorMessage(ede, ResManager.loadKDString("设置的指标类型分值不能超过分制最高基准分{0}",
                    "GenAreaIndReqSaveValidator_1", "opmc-epa-opplugin", maxScoreOfSystem));
        }
    }
}
