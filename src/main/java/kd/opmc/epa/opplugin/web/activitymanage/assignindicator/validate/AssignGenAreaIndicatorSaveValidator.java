/*
 * Runs the save-time checks for an indicator inside an evaluation area, taking settings from
 * string variables on the operation option. validate calls the checks in a fixed order for each
 * entity; each check adds a fatal error and returns true, or returns false to pass the entity on,
 * so an entity gets at most one message. Several checks reload the same area instance through
 * genAreaInd_pId and compare the indicator with that instance's entryentity rows, leaving out the
 * row that has the same primary key. The score-sum and weight-sum checks are skipped when
 * genAreaInd_taskId is set.
 */
package kd.opmc.epa.opplugin.web.activitymanage.assignindicator.validate;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.domain.activitymanage.service.ActEvalObjManageDomainService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.activitymanage.EevalModeEnum;
import kd.opmc.epa.common.enums.assessrule.AdjustTypeEnum;
import kd.opmc.epa.common.enums.assessrule.EvaSumLimit;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;

/**
 * Holds no state between calls beyond the two static lookup tables, so every result comes from the
 * entity and option passed in by the framework.
 */
public class AssignGenAreaIndicatorSaveValidator extends AbstractValidator {
    /**
     * 质量指标相关字段（当评价类型为“20”时，任一不为空则必须为数字）。
     */
    private static final String[] FIELDS = {"qualitytarget", "qualitydare", "qualitybase", "qualityres"};

    /**
     * 质量指标字段中文名称映射，用于错误提示时展示用户可理解的名称（如“目标值”）。
     */
    private static final Map<String, String> NUMBER_FIELD_DISPLAY_NAMES = new HashMap<>(8);

    static {
        // Keys here must match the entries of FIELDS; any field left out shows its raw key in the
        // message through getFieldDisplayName.
        NUMBER_FIELD_DISPLAY_NAMES.put("qualitytarget", "目标值");
        NUMBER_FIELD_DISPLAY_NAMES.put("qualitydare", "挑战值");
        NUMBER_FIELD_DISPLAY_NAMES.put("qualitybase", "底线值");
        NUMBER_FIELD_DISPLAY_NAMES.put("qualityres", "实际完成值");
    }


    /**
     * Order matters: status comes first so a locked object reports only that, and validateName
     * runs before validateDuplicateName, which relies on the name being non-empty.
     */
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        OperateOption option = this.getOption();

        // Each entity is checked on its own; one entity failing does not stop the loop for the
        // others.
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // continue skips the rest of the checks once a message has been added, so a later rule
            // never stacks a second error on the same entity.
            if (validateObjStatus(extendedDataEntity, option)) {
                continue;
            }
            if (validateName(extendedDataEntity, dataEntity)) {
                continue;
            }
            if (validateDuplicateName(extendedDataEntity, dataEntity, option)) {
                continue;
            }
            if (validateIntervalScore(extendedDataEntity, dataEntity, option)) {
                continue;
            }
            if (validateNonNegativeOnTask(extendedDataEntity, dataEntity, option)) {
                continue;
            }
            if (validateAdjustScore(extendedDataEntity, dataEntity, option)) {
                continue;
            }
            // 质量指标：当评价类型为“20”时，目标值/挑战值/底线值/实际完成值有值则必须为数字
            if (validateNumberFields(extendedDataEntity, dataEntity)) {
                continue;
            }
            if (validateWeightSum(extendedDataEntity,dataEntity,option)){
                continue;
            }
            // Last step, so its result is not needed to skip anything and it returns nothing.
            validateScoreSum(extendedDataEntity,dataEntity,option);
        }

    }

    /**
     * 质量指标：当评价类型为“20”时，校验 qualitytarget / qualitydare / qualitybase / qualityres，
     * 任一值不为空则必须为数字。若存在非数字则添加错误信息并返回 true。
     */
    private boolean validateNumberFields(ExtendedDataEntity ede, DynamicObject dataEntity) {
        String evalType = dataEntity.getString("evaltype");
        // Only indicators whose evaltype is exactly "20" are checked; any other value, including
        // null, passes.
        if (!HRStringUtils.equals(evalType, "20")) {
            return false;
        }
        // Fields are checked in FIELDS order and the first bad one ends the check, so only one
        // field is named even if several are wrong.
        for (String field : FIELDS) {
            String value = dataEntity.getString(field);
            // Empty values are allowed; only a filled, non-numeric value is an error.
            if (!ObjectUtils.isEmpty(value) && !isValidNumber(value)) {
                String displayName = getFieldDisplayName(field);
                this.addFatalErrorMessage(ede,
                        ResManager.loadKDString("字段“{0}”：须输入数字。",
                                "AssignGenAreaIndicatorSaveValidator_22",
                                "opmc-epa-opplugin", displayName));
                return true;
            }
        }
        return false;
    }

    /**
     * 判断字符串是否为数字（整数或小数，不允许字母、文字等）。
     */
    private static boolean isValidNumber(String value) {
        // Accepts an optional minus sign followed by a plain integer without leading zeros or a
        // decimal with digits on both sides of the point: "12.5", "0.05", "0.00", "0" and "-3"
        // pass, while "01", "1.", ".5", "+1" and "1e3" fail.
        return value.matches("^-?([1-9]\\d*\\.\\d+|0\\.\\d*[1-9]\\d*|0\\.0+|[1-9]\\d*|0)$");
    }


    /**
     * 获取质量指标字段中文名称用于提示，未配置时返回字段 key。
     */
    private static String getFieldDisplayName(String fieldKey) {
        // Falls back to the field key when the map has no display name for it.
        return NUMBER_FIELD_DISPLAY_NAMES.getOrDefault(fieldKey, fieldKey);
    }

    /**
     * 进行校验，当计算方式为分值时，指标分值以及区域下所有指标的分值之和不能大于区域分值以及分制最高基准分
     * @param ede   当前实体数据
     * @param dataEntity    当前指标数据
     * @param option    参数
     */
    private void validateScoreSum(ExtendedDataEntity ede, DynamicObject dataEntity, OperateOption option) {
        // Any non-empty task id turns off this whole check.
        String taskIdStr = option.getVariableValue("genAreaInd_taskId", "");
        if (HRStringUtils.isNotEmpty(taskIdStr)) {
            // 传入了 taskId 时不校验分值之和
            return;
        }
        // Only the SUM calculation mode is checked; an empty or other mode returns at once.
        String scoreCalcWay = option.getVariableValue("genAreaInd_scoreCalcWay", "");
        if (!ScoreCalcWayEnum.SUM.getValue().equals(scoreCalcWay)) {
            // 只有计分方式为分值时才校验分值之和
            return;
        }
        // A null score counts as zero, so an indicator with no score can still be saved when the
        // siblings fit under the limits.
        BigDecimal indicatorScore = dataEntity.getBigDecimal("indctrscore");
        if (null == indicatorScore) {
            indicatorScore = BigDecimal.ZERO;
        }
        if (indicatorScore.compareTo(BigDecimal.ZERO) < 0) {
            // 分值不能为负数
            this.addFatalErrorMessage(ede,
                    ResManager.loadKDString("“分值”应大于或等于0。",
                            "AssignGenAreaIndicatorSaveValidator_7",
                            "opmc-epa-opplugin"));
            return;
        }
        // Without a parent area id there are no siblings to add up, so neither limit is checked.
        String pIdStr = option.getVariableValue("genAreaInd_pId", "");
        if (HRStringUtils.isEmpty(pIdStr)) {
            return;
        }
        // Expects a numeric id; the value comes straight from the option variable.
        long pId = Long.parseLong(pIdStr);
        ActivityEvaluationObjectApplicationService appService = new ActivityEvaluationObjectApplicationService();
        DynamicObject instanceObj = appService.getObjGenareaIns(pId);
        if (null == instanceObj) {
            return;
        }
        DynamicObjectCollection siblings = instanceObj.getDynamicObjectCollection("entryentity");
        // The id is 0 for a record not yet saved, which never matches a sibling key, so every
        // sibling is counted.
        Long pkValue = dataEntity.getLong("id");
        BigDecimal currentSum = BigDecimal.ZERO;
        for (DynamicObject sibling : siblings) {
            if (null == sibling) {
                continue;
            }
            Object siblingPk = sibling.getPkValue();
            // 排除当前正在编辑的那条记录（通过主键判定，对新增、编辑均适用）
            if (pkValue != null && pkValue != 0L && pkValue.equals(siblingPk)) {
                continue;
            }
            BigDecimal score = sibling.getBigDecimal("indctrscore");
            if (null != score) {
                currentSum = currentSum.add(score);
            }
        }
        // Example: siblings of 30 and 40, editing the 40 row to 50 gives 30 + 50 = 80; with an
        // area score of 70 this fails, and exactly 70 would pass because only a strictly greater
        // sum is rejected.
        BigDecimal sum = currentSum.add(indicatorScore);
        // 区域分值上限校验（optionvariable/genAreaInd_areaScore）
        String areaScoreStr = option.getVariableValue("genAreaInd_areaScore", "");
        if (!HRStringUtils.isEmpty(areaScoreStr)) {
            try {
                BigDecimal areaScore = new BigDecimal(areaScoreStr);
                // A non-numeric area score is skipped without a message, and the system maximum is
                // still checked next.
                if (sum.compareTo(areaScore) > 0) {
                    this.addFatalErrorMessage(ede,
                            ResManager.loadKDString("区域中指标“分值”之和已超过区域“分值”，请重新设置。",
                                    "AssignGenAreaIndicatorSaveValidator_8",
                                    "opmc-epa-opplugin"));
                    return;
                }
            } catch (NumberFormatException e) {
                // 区域分值格式非数字时忽略
            }
        }
        // 系统最高基准分校验（optionvariable/genAreaInd_maxScoreOfSystem）
        String maxScoreStr = option.getVariableValue("genAreaInd_maxScoreOfSystem", "");
        // The same sum is checked against the scoring system's highest base score, which appears
        // in the message.
        if (HRStringUtils.isEmpty(maxScoreStr)) {
            return;
        }
        try {
            BigDecimal maxScoreOfSystem = new BigDecimal(maxScoreStr);
            if (sum.compareTo(maxScoreOfSystem) > 0) {
                this.addFatalErrorMessage(ede,
                        ResManager.loadKDString("指标分值之和已超过分制最高基准分“{0}”。",
                                "AssignGenAreaIndicatorSaveValidator_9",
                                "opmc-epa-opplugin", maxScoreOfSystem));
            }
        } catch (NumberFormatException e) {
            // 最高基准分不是数字，直接忽略
        }
    }

    // 调整方式为自定义且计分方式为分值时，校验调整分上下限必填，
    // 且上限大于下限、不超出评分分制的基准分范围
    private boolean validateAdjustScore(ExtendedDataEntity ede, DynamicObject dataEntity,OperateOption option) {
        // All three conditions are needed: CUSTOM adjustment, a scoring system id and the SUM
        // calculation mode; if any is missing or the id is not a number, the adjustment bounds are
        // not checked.
        String adjustType = option.getVariableValue("genAreaInd_adjusTtype","");
        if (!AdjustTypeEnum.CUSTOM.getValue().equals(adjustType)) {
            return false;
        }
        String scoreSystemIdStr = option.getVariableValue("genAreaInd_scoreSystemId","");
        if (HRStringUtils.isEmpty(scoreSystemIdStr)) {
            return false;
        }
        // 计分方式
        String scoreCalcWay = option.getVariableValue("genAreaInd_scoreCalcWay","");
        if (!ScoreCalcWayEnum.SUM.getValue().equals(scoreCalcWay)) {
            return false;
        }
        long scoreSystemId;
        try {
            scoreSystemId = Long.parseLong(scoreSystemIdStr);
        } catch (NumberFormatException e) {
            return false;
        }
        AssessActivityApplicationService appService = new AssessActivityApplicationService();
        // The scoring system record supplies maxscore and minscore; if none is found the check
        // passes.
        DynamicObject scoreSystem = appService.queryScoreSystemById(scoreSystemId);
        if (null == scoreSystem) {
            return false;
        }
        // Allowed ranges, worked through: with maxscore 100, the upper bound must be at most 100
        // and the lower bound at least -100, so -120 fails; with maxscore -10 and minscore -50,
        // the lower bound must lie between -50 and -10. minscore is used only in the second case.
        BigDecimal maxScore = scoreSystem.getBigDecimal("maxscore");
        BigDecimal minScore = scoreSystem.getBigDecimal("minscore");
        // 调整分下限
        BigDecimal lowerScore = dataEntity.getBigDecimal("minevalscore");
        // 调整分上限
        BigDecimal upperScore = dataEntity.getBigDecimal("maxevalscore");


        // The upper bound is checked before the lower bound, so when both are empty only the
        // upper-bound message is shown.
        if (null == upperScore) {
            this.addFatalErrorMessage(ede,
                    ResManager.loadKDString("请填写“调整分上限”。",
                            "AssignGenAreaIndicatorSaveValidator_10",
                            "opmc-epa-opplugin"));
            return true;
        }

        if (null == lowerScore) {
            this.addFatalErrorMessage(ede,
                    ResManager.loadKDString("请填写“调整分下限”。",
                            "AssignGenAreaIndicatorSaveValidator_11",
                            "opmc-epa-opplugin"));
            return true;
        }
        // 调整分下限 ≥ 调整分上限（下限不可大于等于上限，即下限必须小于上限）
        if (lowerScore.compareTo(upperScore) >= 0) {
            this.addFatalErrorMessage(ede,
                    ResManager.loadKDString("“调整分上限”应大于“调整分下限”。",
                            "AssignGenAreaIndicatorSaveValidator_12",
                            "opmc-epa-opplugin"));
            return true;
        }

        // 调整分上限 ≤ 评分分制“基准最高分”
        if (upperScore.compareTo(maxScore) > 0) {
            // Runs only after the bounds are known to be in order, so an upper bound above
            // maxscore is reported here rather than as a bound-order error.
            this.addFatalErrorMessage(ede,
                    ResManager.loadKDString("“调整分上限”应小于或等于评分分制“基准最高分”。",
                            "AssignGenAreaIndicatorSaveValidator_13",
                            "opmc-epa-opplugin"));
            return true;
        }
        // 调整分下限范围：
        if (maxScore.compareTo(BigDecimal.ZERO) > 0) {
            // 基准最高分 > 0：调整分下限 ≥ 基准最高分的相反数（即 ≥ -基准最高分）
            if (lowerScore.compareTo(maxScore.negate()) < 0) {
                // Reached when maxscore is positive and the lower bound is below its negation.
                this.addFatalErrorMessage(ede,
                        ResManager.loadKDString("“调整分下限”分值应大于或等于评分分制“基准最高分”的相反数。",
                                "AssignGenAreaIndicatorSaveValidator_14",
                                "opmc-epa-opplugin"));
                return true;
            }
        } else {
            // 基准最高分 ≤ 0：调整分下限 ≤ 基准最高分（即下限必须小于或等于基准最高分）
            if (lowerScore.compareTo(maxScore) > 0) {
                // With a zero or negative maxscore, a lower bound above it is rejected.
                this.addFatalErrorMessage(ede,
                        ResManager.loadKDString("“调整分下限”应小于或等于评分分制“基准最高分”。",
                                "AssignGenAreaIndicatorSaveValidator_15",
                                "opmc-epa-opplugin"));
                return true;
            }
            // 基准最高分 ≤ 0 且 调整分下限 ≥ 基准最低分（即下限必须大于或等于基准最低分）
            if (lowerScore.compareTo(minScore) < 0) {
                // With a zero or negative maxscore, a lower bound below minscore is rejected too.
                this.addFatalErrorMessage(ede,
                        ResManager.loadKDString("“调整分下限”应大于或等于评分分制的“基准最低分”。",
                                "AssignGenAreaIndicatorSaveValidator_16",
                                "opmc-epa-opplugin"));
                return true;
            }
        }



        // Also reached when every bound fits; no error was added.
        return false;
    }

    /**
     * Checks the total weight of the area against three possible caps, chosen by isIndWeightCtrl
     * and evasumlimit, and returns true after the first cap that is exceeded.
     */
    private boolean validateWeightSum(ExtendedDataEntity ede, DynamicObject dataEntity, OperateOption option) {
        // 传入了 taskId 时不进行权重之和校验
        String taskIdStr = option.getVariableValue("genAreaInd_taskId", "");
        // A non-empty task id turns off every weight check below, including the form-level ratio
        // and the 100 cap.
        if (HRStringUtils.isNotEmpty(taskIdStr)) {
            return false;
        }
        String scoreCalcWay = option.getVariableValue("genAreaInd_scoreCalcWay", "");
        // Only the WEIGHT calculation mode is checked.
        if (!ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)) {
            // 只有计算方式为权重时才需要校验权重之和
            return false;
        }

        String pIdStr = option.getVariableValue("genAreaInd_pId", "");
        if (HRStringUtils.isEmpty(pIdStr)) {
            return false;
        }
        // Expects a numeric id, the same one validateDuplicateName and validateScoreSum use.
        long pId = Long.parseLong(pIdStr);

        ActivityEvaluationObjectApplicationService appService = new ActivityEvaluationObjectApplicationService();
        DynamicObject instanceObj = appService.getObjGenareaIns(pId);
        if (null == instanceObj) {
            return false;
        }
        DynamicObjectCollection siblings = instanceObj.getDynamicObjectCollection("entryentity");
        // 用主键判定是编辑还是新增；无主键为新增，不排除任何已有记录
        Long pkValue = dataEntity.getLong("id");
        BigDecimal currentSum = BigDecimal.ZERO;
        for (DynamicObject sibling : siblings) {
            if (null == sibling) {
                continue;
            }
            Object siblingPk = sibling.getPkValue();
            // Adds a sibling's weight unless it is the stored row being edited; with no id or id 0
            // every sibling is counted.
            if (pkValue == null || pkValue == 0L || !pkValue.equals(siblingPk)) {
                BigDecimal w = sibling.getBigDecimal("weight");
                if (null != w) {
                    currentSum = currentSum.add(w);
                }
            }
        }
        // A null weight counts as zero, the same as in validateScoreSum.
        BigDecimal indicatorWeight = dataEntity.getBigDecimal("weight");
        if (null == indicatorWeight) {
            indicatorWeight = BigDecimal.ZERO;
        }
        BigDecimal sum = currentSum.add(indicatorWeight);

        // 指标权重不能为负数
        if (indicatorWeight.compareTo(BigDecimal.ZERO) < 0) {
            this.addFatalErrorMessage(ede,
                    ResManager.loadKDString("“权重”应大于或等于0。",
                            "AssignGenAreaIndicatorSaveValidator_17",
                            "opmc-epa-opplugin"));
            return true;
        }


        // 区域权重上限：指标权重控制关闭时，区域中指标权重之和不能超过区域权重，允许等于（未设置区域权重则不做本条校验）
        boolean isIndWeightCtrl = Boolean.parseBoolean(option.getVariableValue("isIndWeightCtrl", "false"));
        // The area weight cap applies only when weight control is off and the value parses as a
        // number; an empty or non-numeric value skips just this cap.
        String areaWeightStr = option.getVariableValue("genAreaInd_areaWeight", "");
        BigDecimal areaWeight = null;
        if (!HRStringUtils.isEmpty(areaWeightStr)) {
            try {
                areaWeight = new BigDecimal(areaWeightStr);
            } catch (NumberFormatException e) {
                // 区域权重格式非数字时忽略本条权重区域校验
            }
        }
        // Example: area weight 60, siblings 20 and 30, new weight 15 gives 65 and fails; exactly
        // 60 passes.
        if (null != areaWeight && !isIndWeightCtrl && sum.compareTo(areaWeight) > 0) {
            this.addFatalErrorMessage(ede,
                    ResManager.loadKDString("区域中指标“权重”之和已超过区域“权重”，请重新设置。",
                            "AssignGenAreaIndicatorSaveValidator_18",
                            "opmc-epa-opplugin"));
            return true;
        }
        // 指标权重控制打开时，权重之和不能超过100，允许等于
        if (isIndWeightCtrl && sum.compareTo(new BigDecimal(100)) > 0) {
            // With weight control on, the cap is a fixed 100 and the area weight is not used.
            this.addFatalErrorMessage(ede,
                    ResManager.loadKDString("区域中指标“权重”之和已超过100%，请重新设置。",
                            "AssignGenAreaIndicatorSaveValidator_19",
                            "opmc-epa-opplugin"));
            return true;
        }

        //评价表单权重控制之和
        String evaSumLimit = option.getVariableValue("evasumlimit", "");
        // The ratio limit defaults to 100 when the variable is missing or not a number.
        String limitMaxRatioStr = option.getVariableValue("limitmaxratio", "100");
        BigDecimal limitMaxRatio = new BigDecimal(100);
        try {
            limitMaxRatio = new BigDecimal(limitMaxRatioStr);
        } catch (NumberFormatException e) {
            // 权重比例限制格式非数字时使用默认值100
        }
        // 提示中最高比例显示的小数位数
        String numAccuracyStr = option.getVariableValue("numaccuracy", "0");
        // Sets the number of decimal places for the limit in the message; example: limitmaxratio
        // "80" with numaccuracy "2" is shown as 80.00. A non-numeric value leaves it at 0.
        int numAccuracy = 0;
        try {
            numAccuracy = Integer.parseInt(numAccuracyStr);
        } catch (NumberFormatException e) {
        }
        // The ratio cap applies only when evasumlimit equals WEIGHT_RATIO_LIMIT, and it is checked
        // whether weight control is on or off.
        if (EvaSumLimit.WEIGHT_RATIO_LIMIT.getValue().equals(evaSumLimit) && sum.compareTo(limitMaxRatio) > 0) {
            this.addFatalErrorMessage(ede,
                    ResManager.loadKDString("表单中指标“权重”之和已超过评估表单制定权重限制最高比例：{0}。",
                            "AssignGenAreaIndicatorSaveValidator_20",
                            "opmc-epa-opplugin", limitMaxRatio.setScale(numAccuracy, RoundingMode.HALF_UP)));
            return true;
        }
        // The default 100 cap is used only when neither weight control nor the ratio limit is in
        // force, so with weight control on the total is never checked twice against 100.
        if (!isIndWeightCtrl && !EvaSumLimit.WEIGHT_RATIO_LIMIT.getValue().equals(evaSumLimit)
                && sum.compareTo(new BigDecimal(100)) > 0) {
            this.addFatalErrorMessage(ede,
                    ResManager.loadKDString("表单中所有指标“权重”之和已超过100%。",
                            "AssignGenAreaIndicatorSaveValidator_21",
                            "opmc-epa-opplugin"));
            return true;
        }

        return false;
    }

    /**
     * Unlike the sum checks, this runs even when a task id is set, so a negative weight or score
     * is rejected in every save path.
     */
    private boolean validateNonNegativeOnTask(ExtendedDataEntity ede, DynamicObject dataEntity, OperateOption option) {
        String scoreCalcWay = option.getVariableValue("genAreaInd_scoreCalcWay", "");
        // The calculation mode decides which field is checked; any other mode checks neither
        // field.
        if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)) {
            // 权重之和的具体校验在 validateWeightSum 中完成
            BigDecimal indicatorWeight = dataEntity.getBigDecimal("weight");
            // 指标权重不能为负数
            if (null != indicatorWeight && indicatorWeight.compareTo(BigDecimal.ZERO) < 0) {
                this.addFatalErrorMessage(ede,
                        ResManager.loadKDString("“权重”应大于或等于0。",
                                "AssignGenAreaIndicatorSaveValidator_5",
                                "opmc-epa-opplugin"));
                return true;
            }
        } else if (ScoreCalcWayEnum.SUM.getValue().equals(scoreCalcWay)) {
            // A null score passes here; validateScoreSum later counts it as zero.
            BigDecimal indctrScore = dataEntity.getBigDecimal("indctrscore");
            if (null != indctrScore && indctrScore.compareTo(BigDecimal.ZERO) < 0) {
                // 分值不能为负数
                this.addFatalErrorMessage(ede,
                        ResManager.loadKDString("“分值”应大于或等于0。",
                                "AssignGenAreaIndicatorSaveValidator_6",
                                "opmc-epa-opplugin"));
                return true;
            }
        }
        // Also reached when the field is empty or zero or more.
        return false;
    }

    /**
     * Requires intervalscore only when the configured mode is INTERVAL and this indicator's
     * evalmode is "10".
     */
    private boolean validateIntervalScore(ExtendedDataEntity ede, DynamicObject dataEntity, OperateOption option) {
        // 确定计分方式为区间计分方式
        String confEvalMode = option.getVariableValue("genAreaInd_confEvalMode", "");
        if (!EevalModeEnum.INTERVAL.getCode().equals(confEvalMode)) {
            return false;
        }
        // 计分模式
        String evalMode = dataEntity.getString("evalmode");
        if (!EevalModeEnum.INPUT.getCode().equals(evalMode)) {
            return false;
        }
        // Read as an Object so that ObjectUtils.isEmpty decides emptiness for whatever type the
        // field holds.
        Object interValScore = dataEntity.get("intervalscore");
        if (ObjectUtils.isEmpty(interValScore)) {
            this.addFatalErrorMessage(ede, ResManager.loadKDString("请填写必填项。", "AssignGenAreaIndicatorSaveValidator_4", "opmc-epa-opplugin"));
            return true;
        }
        return false;
    }

    /**
     * Blocks adding or editing once the object's node has left TARGET_FORMULATING; the add/edit
     * flag only picks which message is shown.
     */
    private boolean validateObjStatus(ExtendedDataEntity ede, OperateOption option) {
        String taskIdStr = option.getVariableValue("genAreaInd_taskId", "");
        // With a task id present the status check is not run at all.
        if (!HRStringUtils.isEmpty(taskIdStr)) {
            return false;
        }
        String objIdStr = option.getVariableValue("genAreaInd_objId", "");
        if (HRStringUtils.isEmpty(objIdStr)) {
            return false;
        }
        // Expects a numeric object id; only the first record returned is used.
        long objId = Long.parseLong(objIdStr);
        ActEvalObjManageDomainService domainService = new ActEvalObjManageDomainService();
        DynamicObject[] dynamicObjects = domainService.queryActEvalObjByIds(Collections.singletonList(objId));
        // A missing object lets the save continue rather than failing.
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return false;
        }
        String nodeStatus = dynamicObjects[0].getString("nodestatus");
        // 判断当前是否启动或者完成了指标制定，启动或者完成以后不允许添加或编辑指标
        if (!HRStringUtils.equals(nodeStatus, AssessNodeStatusEnum.TARGET_FORMULATING.getStatus())) {
            // The flag defaults to false, so the edit message is shown when it is absent.
            boolean isAddNew = Boolean.parseBoolean(option.getVariableValue("genAreaInd_isAddNew", "false"));
            String msg = isAddNew
                ? ResManager.loadKDString("该制定对象已启动或完成了指标制定，不支持添加指标。", "AssignGenAreaIndicatorSaveValidator_0", "opmc-epa-opplugin")
                : ResManager.loadKDString("该制定对象已启动或完成了指标制定，不支持编辑指标。", "AssignGenAreaIndicatorSaveValidator_1", "opmc-epa-opplugin");
            this.addFatalErrorMessage(ede, msg);

            return true;
        }
        return false;
    }

    private boolean validateName(ExtendedDataEntity ede, DynamicObject dataEntity) {
        // 校验名称是否填写(indctrname)
        String name = dataEntity.getString("indctrname");
        // Both null and empty names are rejected here, which lets validateDuplicateName compare
        // names without a null check.
        if (HRStringUtils.isEmpty(name)) {
            // 添加错误信息
            this.addFatalErrorMessage(ede, ResManager.loadKDString("请填写“名称”。", "AssignGenAreaIndicatorSaveValidator_2", "opmc-epa-opplugin"));
            return true;
        }
        return false;
    }

    /**
     * Rejects the save when another row of the same area already has the same indicator name.
     */
    private boolean validateDuplicateName(ExtendedDataEntity ede, DynamicObject dataEntity, OperateOption option) {
        // 校验指标名称是否重名（之前设置的指标中是否有名称相同的，相同不允许添加或者编辑指标）
        String pIdStr = option.getVariableValue("genAreaInd_pId", "");
        if (HRStringUtils.isEmpty(pIdStr)) {
            return false;
        }
        // Expects a numeric parent id; without one no duplicate check is done.
        long pId = Long.parseLong(pIdStr);
        ActivityEvaluationObjectApplicationService appService = new ActivityEvaluationObjectApplicationService();
        DynamicObject instanceObj =  appService.getObjGenareaIns(pId);
        if (null == instanceObj){
            return false;
        }
        DynamicObjectCollection entryEntity = instanceObj.getDynamicObjectCollection("entryentity");
        String name = dataEntity.getString("indctrname");
        // 添加情况没有ID
        Long cId = dataEntity.getLong("id");
        for (DynamicObject entry : entryEntity) {
            // Example: editing row 5 named "A" skips row 5 itself but fails on row 7 named "A";
            // for a new record (id 0) any row named "A" fails. The match is exact and
            // case-sensitive.
            if (name.equals(entry.getString("indctrname")) && (cId.equals(0L) || !cId.equals(entry.getPkValue()))) {
                this.addFatalErrorMessage(ede, ResManager.loadKDString("与区域中已有指标“{0}”重名，不支持“添加”或“编辑”。", "AssignGenAreaIndicatorSaveValidator_3", "opmc-epa-opplugin", name));
                return true;
            }
        }
        return false;
    }





}
