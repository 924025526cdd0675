/*
 * Checks the totals of a form's normal-area configurations before an assessment form is saved. For
 * each form it gathers the ids of its normal indicator area configurations, loads them, and then
 * branches on the score calculation way. SUM requires the area scores to add up exactly to the
 * score system's maximum score. WEIGHT and AVG_WEIGHT add up the area weights and test the sum
 * against the form's weight limit. Along the way it requires an evaluation option or a score
 * system on configurations that need one; every failure is fatal, and one form may collect several
 * messages.
 */
package kd.opmc.epa.opplugin.web.assessform.validator;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.AssessRuleApplicationService;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.assessrule.EvaSumLimit;
import kd.opmc.epa.common.enums.assessrule.EvalModeEnum;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;

/**
 * 统计模式的常规区域评分校验器
 */
public class SumModeNormalScoreValidator extends AbstractValidator {

    private static final Log LOG = LogFactory.getLog(SumModeNormalScoreValidator.class);

    @Override
    public void validate() {

        ExtendedDataEntity[] dataEntities = getDataEntities();
        AssessRuleApplicationService assessRuleApplicationService = new AssessRuleApplicationService();
        boolean isExistNormalAreaOrSubAreaConf = false;

        for (ExtendedDataEntity extendDataEntity : dataEntities) {
            // 表单中是否存在常规区域配置，存在时才需要校验整单区域权重之和为100
            boolean isExistNormalAreaConf = false;
            DynamicObject dataEntity = extendDataEntity.getDataEntity();

            String scoreCalcWay = dataEntity.getString("scorecalcway");
            DynamicObjectCollection areaConfColl = dataEntity.getDynamicObjectCollection("areaconfentry");

            // 常规区域配置信息id集合
            Set<Long> areaConfIdSet = new HashSet<>(16);

            // 遍历表单的方案区域配置集合
            for (DynamicObject areaConf : areaConfColl) {
                Long areaRegId = areaConf.getLong("areareg.id");
                if (areaRegId == AssessRuleConstants.NORM_INDCTR_AREA_PK.longValue() || areaRegId == AssessRuleConstants.PLUS_MINUS_AREA_PK.longValue()) {
                    isExistNormalAreaOrSubAreaConf = true;
                }
                if (areaRegId == AssessRuleConstants.NORM_INDCTR_AREA_PK.longValue()) {
                    isExistNormalAreaConf = true;
                }
                String areaRegNumber = areaConf.getString("areareg.number");
                // 如果是常规指标区域
                if ("epa_normindctrarea".equals(areaRegNumber)) {
                    // A non-zero areaconfnew takes precedence over areaconf; e.g. areaconfnew 0
                    // with areaconf 15 adds 15, while areaconfnew 22 adds 22.
                    Long areaConfId = areaConf.getLong("areaconfnew") == 0 ? areaConf.getLong("areaconf")
                            : areaConf.getLong("areaconfnew");
                    areaConfIdSet.add(areaConfId);
                }
            }

            // Loaded before the branch on score calculation way, so it also runs for ways that no
            // check below uses.
            DynamicObject[] normalConfigDynObjArr = assessRuleApplicationService.queryNormalConfigByIds(areaConfIdSet);

            if (ScoreCalcWayEnum.SUM.getValue().equals(scoreCalcWay)) {
                // 评分:总分值
                if (areaConfIdSet.isEmpty()) {
                    // In SUM mode a form with no normal indicator area skips both the score-sum
                    // check and the evaluation-option check.
                    continue;
                }

                // 评分分制基准表最高分
                BigDecimal maxScore = dataEntity.getBigDecimal("scoresystem.maxscore");

                // 区域方案中常规区域的分值之和
                BigDecimal areaConfigScore = BigDecimal.ZERO;
                // 遍历常规区域配置子表，求出区域分值之和
                for (DynamicObject normalConfigDynObj : normalConfigDynObjArr) {

                    // Scores are summed over every loaded configuration; e.g. 40 and 60 against a
                    // maximum of 100 passes the equality check below, while 40 and 50 fails it.
                    areaConfigScore = areaConfigScore.add(normalConfigDynObj.getBigDecimal("areascore"));

                    // 如果评估方式是选项评估，但是评估选项却为空，则提示
                    if (HRStringUtils.equals(normalConfigDynObj.getString("evalmode"), EvalModeEnum.OPTION.getValue())
                            && normalConfigDynObj.get("evaloption") == null) {
                        // The field's display name from the epa_normalconf metadata fills the
                        // second placeholder, and the area's custom name fills the first.
                        String evalOptionName = EntityMetadataCache.getDataEntityType("epa_normalconf")
                                .getProperty("evaloption").getDisplayName().toString();

                        String tips = ResManager.loadKDString("请填写%1$s的%2$s。", "SumModeNormalScoreValidator_1",
                                "opmc-epa-opplugin", new Object[] {normalConfigDynObj.getString("areacustname"),
                                        evalOptionName});

                        addFatalErrorMessage(extendDataEntity, tips);
                    }
                }

                // 如果区域分值之和不等于分制表单最高分，报错
                if (areaConfigScore.compareTo(maxScore) != 0) {
                    addFatalErrorMessage(extendDataEntity, ResManager.loadKDString("整单分值和需要等于评分分制基准最高分，请重新设置区域分值。",
                        "SumModeNormalScoreValidator_0", "opmc-epa-opplugin", new Object[] {}));
                }

            } else if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)
                    || ScoreCalcWayEnum.AVG_WEIGHT.getValue().equals(scoreCalcWay)) {
                // 评分：目标权重，本期指标平均权重
                // 区域方案中常规区域的权重之和
                BigDecimal areaConfigWeight = BigDecimal.ZERO;
                // consistentwitharea picks the per-configuration rule: "0" requires each
                // configuration to have its own score system, and "1" checks each configuration
                // against the form's score system.
                String consistentWithArea = dataEntity.getString("consistentwitharea");
                for (DynamicObject normalConfigDynObj : normalConfigDynObjArr) {
                    areaConfigWeight = areaConfigWeight.add(normalConfigDynObj.getBigDecimal("weight"));
                    // 如果与区域一致为：0，并且对应的字段为空，则进行校验
                    if ("0".equals(consistentWithArea) && normalConfigDynObj.get("scoresystem") == null) {
                        String scoreSystemName = EntityMetadataCache.getDataEntityType("epa_assessform")
                                .getProperty("scoresystem").getDisplayName().toString();
                        LOG.info("sum mode score system name: " + scoreSystemName);
                        String tips = ResManager.loadKDString("请填写%1$s的%2$s。", "SumModeNormalScoreValidator_1",
                                "opmc-epa-opplugin", new Object[] {normalConfigDynObj.getString("areacustname"),
                                        scoreSystemName});
                        LOG.info("sum mode validate tips: " + tips);
                        this.addFatalErrorMessage(extendDataEntity, tips);
                    } else if ("1".equals(consistentWithArea)) {

                        long areaScoreSystemId = normalConfigDynObj.getLong("scoresystem.id");
                        long scoreSystemId = dataEntity.getLong("scoresystem.id");
                        // With "1" and differing score system ids, an OPTION-mode configuration is
                        // always reported without evaloption being read; AssessFormSaveOp copies
                        // the form's score system onto such configurations and clears their
                        // evaluation option.
                        if (scoreSystemId != areaScoreSystemId) {
                            if (HRStringUtils.equals(normalConfigDynObj.getString("evalmode"),
                                    EvalModeEnum.OPTION.getValue())) {
                                String evalOptionName = EntityMetadataCache.getDataEntityType("epa_normalconf")
                                        .getProperty("evaloption").getDisplayName().toString();

                                String tips = ResManager.loadKDString("请填写%1$s的%2$s。", "SumModeNormalScoreValidator_1",
                                        "opmc-epa-opplugin", new Object[] {normalConfigDynObj.getString("areacustname"),
                                                evalOptionName});

                                addFatalErrorMessage(extendDataEntity, tips);
                            }
                        }

                    }

                }

                // 获取区域权重限制类型
                if (EvaSumLimit.WEIGHT_RATIO_LIMIT.getValue()
                        .equals(extendDataEntity.getDataEntity().getString("evasumlimit"))) {
                    // 如果是权重限制最高比例：区域权重和应该小于等于最高比例并且要大于等于100
                    BigDecimal maxRatio = dataEntity.getBigDecimal("limitmaxratio");
                    // The sum must lie between 100 and limitmaxratio inclusive; e.g. with a
                    // maximum of 120, a sum of 110 passes, 95 fails for being under 100 and 130
                    // fails for being over 120.
                    if (areaConfigWeight.compareTo(maxRatio) > 0 || areaConfigWeight.compareTo(new BigDecimal(100)) < 0) {
                        // numaccuracy must be an integer string and is used only to format both
                        // bounds in the message, e.g. 120 with accuracy 2 shows as 120.00.
                        String scaleStr = extendDataEntity.getDataEntity().getString("numaccuracy");
                        int scale = Integer.parseInt(scaleStr);
                        addFatalErrorMessage(extendDataEntity,
                            ResManager.loadKDString("整单区域权重和需小于等于“评估表单制定权重限制最高比例”：{0}，大于等于{1}。",
                                "SumModeNormalScoreValidator_3", "opmc-epa-opplugin",
                                new Object[] {maxRatio.setScale(scale).toString(),
                                        new BigDecimal(100).setScale(scale).toString()}));
                    }
                } else {
                    // Without the ratio limit only WEIGHT is checked, and only when the form has
                    // a normal area; the sum must then equal 100, and because compareTo ignores
                    // scale, 100.00 passes.
                    if (!ScoreCalcWayEnum.AVG_WEIGHT.getValue().equals(scoreCalcWay)
                            && areaConfigWeight.compareTo(new BigDecimal("100.0")) != 0 && isExistNormalAreaConf) {
                        addFatalErrorMessage(extendDataEntity,
                            ResManager.loadKDString("表单中所有的区域“权重”之和须等于100%，请重新设置区域“权重”。",
                                "SumModeNormalScoreValidator_4", "opmc-epa-opplugin", new Object[] {}));
                    }
                }
            }
        }
    }
}
