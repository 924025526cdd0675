/*
 * Saves an assessment form: it registers two validators, then inside the save transaction adjusts
 * each form and the area configurations it refers to. For each form it blanks the control fields
 * that the chosen score calculation way does not use. When consistentwitharea is "1" it copies the
 * form's score system onto the form's normal-area configurations. For an already stored form whose
 * score system differs from the stored one, it resets the first plus-minus area configuration.
 */
package kd.opmc.epa.opplugin.web.assessform;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.AssessRuleApplicationService;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.assessrule.EvalModeEnum;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.epa.opplugin.web.assessform.validator.AssessFormArithmeticSumValidator;
import kd.opmc.epa.opplugin.web.assessform.validator.SumModeNormalScoreValidator;

/**
 * 评估表单保存操作插件
 */
public final class AssessFormSaveOp extends HRDataBaseOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AssessFormArithmeticSumValidator());
        e.addValidator(new SumModeNormalScoreValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        AssessRuleApplicationService assessRuleApplicationService = new AssessRuleApplicationService();
        for (DynamicObject dataEntity : dataEntities) {
            // 清除隐藏的控制字段
            this.clearHideFieldValue(dataEntity);

            String consistentWithArea = dataEntity.getString("consistentwitharea");

            // 一致时更新所有的常规区域方案为与区域方案一致，取与区域方案数据不一致的方案
            long scoreSystemId = dataEntity.getLong("scoresystem.id");

            DynamicObjectCollection areaConfColl = dataEntity.getDynamicObjectCollection("areaconfentry");

            // 获取区域方案类型为常规区域的方案ID
            Set<Long> normalAreaConfIdSet = areaConfColl.stream()
                    .filter(dynObj -> AssessRuleConstants.NORM_INDCTR_AREA_PK
                            .longValue() == dynObj.getLong("areareg.id"))
                    .map(dynObj -> dynObj.getLong("areaconf")).collect(Collectors.toSet());
            // Loads the normal-area configurations referenced by entries whose area register is
            // the normal indicator area; the set drops duplicate ids before the query.
            DynamicObject[] normalConfDynObjArr = assessRuleApplicationService
                    .queryNormalConfigByIds(normalAreaConfIdSet);

            List<DynamicObject> needUpdateScoreSystemList = new ArrayList<>(10);

            for (DynamicObject normalConfDynObj : normalConfDynObjArr) {

                long areaScoreSystemId = normalConfDynObj.getLong("scoresystem.id");

                // Only configurations whose score system differs are changed; e.g. form score
                // system 5 and configuration score system 7 gives a configuration set to 5 with
                // its evaluation option cleared.
                if ("1".equals(consistentWithArea) && scoreSystemId != areaScoreSystemId) {
                    normalConfDynObj.set("scoresystem", scoreSystemId);
                    // 清空评估选项
                    normalConfDynObj.set("evaloption", null);
                    needUpdateScoreSystemList.add(normalConfDynObj);
                }

            }

            // Called once per form even when nothing changed, in which case it receives an empty
            // array.
            assessRuleApplicationService.updateNormalConfigArr(needUpdateScoreSystemList.toArray(new DynamicObject[0]));

            // 当表单修改时，如果评估分制发生变更，清空加减分方案中的评估选项并重置评估方式
            long id = dataEntity.getLong("id");
            // An id of 0 marks a form that is not yet stored, so there is no earlier score system
            // to compare and the plus-minus reset is skipped.
            if (id == 0) {
                continue;
            }

            DynamicObject assessFormDy = assessRuleApplicationService.queryScoreSystem(id);

            if (assessFormDy == null) {
                continue;
            }

            long scoreSystemIdNew = dataEntity.getLong("scoresystem.id");

            // The stored score system is compared with the one on the entity being saved; equal
            // ids leave the plus-minus configuration untouched.
            long scoreSystemIdOld = assessFormDy.getLong("scoresystem.id");

            if (scoreSystemIdNew == scoreSystemIdOld) {
                continue;
            }

            DynamicObjectCollection coll = dataEntity.getDynamicObjectCollection("areaconfentry");

            if (coll == null) {
                continue;
            }

            // 获取区域方案类型为加减分区域的方案ID
            List<Long> pmAreaConfIdList = coll.stream()
                    .filter(dynObj -> AssessRuleConstants.PLUS_MINUS_AREA_PK.longValue() == dynObj
                            .getLong("areareg.id"))
                    .map(dynObj -> dynObj.getLong("areaconf")).collect(Collectors.toList());

            if (pmAreaConfIdList.size() == 0) {
                continue;
            }

            // Only the first plus-minus configuration id is used; its evaluation option is cleared
            // and its evaluation mode set to FULL_IN before it is written back.
            DynamicObject plusMinusConf = assessRuleApplicationService
                    .queryPlusMinusConfigByPk(pmAreaConfIdList.get(0));
            plusMinusConf.set("evaloption", null);
            plusMinusConf.set("evalmode", EvalModeEnum.FULL_IN.getValue());
            assessRuleApplicationService.updatePlusMinusConfig(plusMinusConf);

        }
    }

    /**
     * 清除隐藏掉的字段值
     * 
     * @param dataEntity
     */
    private void clearHideFieldValue(DynamicObject dataEntity) {
        // WEIGHT clears both score controls, SUM clears both weight controls, and AVG_WEIGHT
        // clears both score controls and the area weight control but keeps indweightctrl; any
        // other value leaves all four fields as they are.
        String scoreCalWay = dataEntity.getString("scorecalcway");

        if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalWay)) {
            dataEntity.set("areascorectrl", null);
            dataEntity.set("indscorectrl", null);
        } else if (ScoreCalcWayEnum.SUM.getValue().equals(scoreCalWay)) {
            dataEntity.set("areaweightctrl", null);
            dataEntity.set("indweightctrl", null);
        } else if (ScoreCalcWayEnum.AVG_WEIGHT.getValue().equals(scoreCalWay)) {
            // 评分: 本期指标平均权重
            dataEntity.set("areascorectrl", null);
            dataEntity.set("indscorectrl", null);
            dataEntity.set("areaweightctrl", null);
        }
    }
}
