/*
 * Rejects saving an area interval-score setting when, under option-style evaluation, an input-mode
 * row points to a score interval that does not fit the indicator's calculation rules. validate
 * looks up the area config named by each row's areaconfid. Only when that config's evalmode is the
 * OPTION value and the row's evalmode is the INPUT code does it call isInterValValid. That method
 * reads the calculation way and the score system id from the operation options and compares the
 * chosen hbss_scoreinterval record's bounds against them. A failed check adds a fatal error for
 * that row.
 */
package kd.opmc.epa.opplugin.web.activitymanage.assignindicator.validate;

import java.math.BigDecimal;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.assessrule.entityservice.NormalConfigEntityService;
import kd.opmc.epa.common.enums.activitymanage.EevalModeEnum;
import kd.opmc.epa.common.enums.assessrule.EvalModeEnum;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.ScoreSystemEntityService;

/**
 * @类名: GenAreaIntervalScoreSaveValidator
 * @说明: 领域评分结果保存校验器，用于校验领域评分配置中的评分结果是否有效。
 */
public class GenAreaIntervalScoreSaveValidator extends AbstractValidator {

    /**
     * 执行校验逻辑。
     * 遍历所有数据实体，检查评分方式、评分值等是否符合要求。
     *
     * @方法名: validate
     */
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();

            long areaConfId = dataEntity.getLong("areaconfid");
            // A new service is created and one query is made per entity; when no config is found
            // (null), the row is not checked and passes.
            NormalConfigEntityService normalConfigEntityService = new NormalConfigEntityService();
            DynamicObject normalConfigDynObj = normalConfigEntityService.queryOne(areaConfId);
            if (normalConfigDynObj != null
                    && EvalModeEnum.OPTION.getValue().equals(normalConfigDynObj.getString("evalmode"))) {
                // 选项卡方式输入打分时，保存的时候要校验设置的评分值是否符合考核系统评分配置
                if (EevalModeEnum.INPUT.getCode().equals(dataEntity.getString("evalmode"))
                        && !isInterValValid(dataEntity.getLong("intervalscore.id"), dataEntity)) {
                    addFatalErrorMessage(extendedDataEntity,
                            ResManager.loadKDString("评分选项方案不符合指标评分范围，请重新选择。", "GenAreaIntervalScoreSaveValidator_0",
                                    "opmc-epa-opplugin", new Object[]{}));
                }
            }
        }
    }

    /**
     * 判断当前评分区间是否符合分配指标的评分规则。
     *
     * @param interValScoreId 当前评分区间的ID
     * @param dataEntity      当前评分数据实体（用于评估评分值是否在合理范围内）
     * @return 如果评分区间有效返回true，否则返回false
     * @方法名: isInterValValid
     */
    private boolean isInterValValid(Long interValScoreId, DynamicObject dataEntity) {
        OperateOption option = getOption();
        // Both values come from the calling operation's options and fall back to "0" when absent;
        // a non-numeric scoreSystemId makes Long.parseLong throw.
        String scoreCalWay = option.getVariableValue("scoreCalWay", "0");
        long scoreSystemId = Long.parseLong(option.getVariableValue("scoreSystemId", "0"));

        HRBaseServiceHelper intervalServiceHelper = new HRBaseServiceHelper("hbss_scoreinterval");
        DynamicObject interValScore = intervalServiceHelper.queryOne("id,maxvalue,minvalue", interValScoreId);
        // An interval id that no longer resolves to a record is reported as an invalid choice
        // rather than raised as an exception.
        if (interValScore == null) {
            return false;
        }

        BigDecimal maxValue = interValScore.getBigDecimal("maxvalue");
        BigDecimal minValue = interValScore.getBigDecimal("minvalue");

        // 累计计算方式：校验评分值是否在合法范围内
        if (ScoreCalcWayEnum.SUM.getValue().equals(scoreCalWay)) {
            BigDecimal indCtrScore = dataEntity.getBigDecimal("indctrscore");
            // Under SUM the interval passes only if its max, or the indicator score, is missing or
            // max <= indctrscore, and its min is not negative. For example, with indctrscore 10,
            // an interval of 0..10 passes, 0..12 fails and -1..10 fails.
            if (maxValue == null || indCtrScore == null || maxValue.compareTo(indCtrScore) <= 0) {
                if (minValue != null && minValue.compareTo(BigDecimal.ZERO) < 0) {
                    return false;
                }
            } else {
                return false;
            }
        }
        // 加权算术平均、累计加权平均：校验最大值、最小值是否在考核方案评分制的范围内
        else if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalWay)
                || ScoreCalcWayEnum.AVG_WEIGHT.getValue().equals(scoreCalWay)) {
            // The weighted modes require the interval to lie inside the score system's [minscore,
            // maxscore], and a missing bound on either side means no limit. For example, a system
            // of 0..100 accepts 20..80 but rejects 20..120 and -5..80. A score system that cannot
            // be found fails the check.
            DynamicObject scoreSystemDynObj = new ScoreSystemEntityService().queryOne(scoreSystemId);
            if (scoreSystemDynObj == null) {
                return false;
            }
            BigDecimal maxScore = scoreSystemDynObj.getBigDecimal("maxscore");
            BigDecimal minScore = scoreSystemDynObj.getBigDecimal("minscore");

            if (maxValue == null || maxScore == null || maxValue.compareTo(maxScore) <= 0) {
                if (minValue == null || minScore == null || minValue.compareTo(minScore) >= 0) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }

        // Any other calculation way puts no limit on the interval, so it is accepted.
        return true;
    }
}
