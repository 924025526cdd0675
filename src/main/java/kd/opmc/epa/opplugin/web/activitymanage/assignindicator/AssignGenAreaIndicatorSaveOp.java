/*
 * After an assigned general-area indicator is saved, recomputes the indicator weights of the
 * owning evaluation object and then re-saves that object. The object id and the score calculation
 * way arrive as the genAreaInd_objId and genAreaInd_scoreCalcWay option variables. The
 * recalculation always runs before the parent is loaded and passed to the epa_actevalobj save.
 */
package kd.opmc.epa.opplugin.web.activitymanage.assignindicator;

import java.util.Collections;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.domain.activitymanage.service.ActEvalObjManageDomainService;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.epa.opplugin.web.activitymanage.assignindicator.validate.AssignGenAreaIndicatorSaveValidator;

/**
 * 指派一级领域指标保存后，按评分计算方式重算权重与得分，并重新保存所属被评对象
 */
public final class AssignGenAreaIndicatorSaveOp extends HRDataBaseOp {

    private static final ActEvalObjManageDomainService DOMAIN_SERVICE = new ActEvalObjManageDomainService();

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new AssignGenAreaIndicatorSaveValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        OperateOption option = getOption();
        String objIdStr = option.getVariableValue("genAreaInd_objId", "");
        // An empty, non-numeric or zero id ends the step before any recalculation.
        if (HRStringUtils.isEmpty(objIdStr)) {
            return;
        }
        long objId;
        try {
            objId = Long.parseLong(objIdStr);
        } catch (NumberFormatException ex) {
            return;
        }
        if (objId == 0L) {
            return;
        }

        String scoreCalcWay = option.getVariableValue("genAreaInd_scoreCalcWay", "");
        ActivityEvaluationObjectApplicationService appService = new ActivityEvaluationObjectApplicationService();
        // Only the AVG_WEIGHT value spreads the weight evenly through averageIndicatorWeight. Any
        // other value, including an empty or missing variable, goes to updateWeightAndIndctrScore.
        if (ScoreCalcWayEnum.AVG_WEIGHT.getValue().equals(scoreCalcWay)) {
            appService.averageIndicatorWeight(objId);
        } else {
            appService.updateWeightAndIndctrScore(objId);
        }

        DynamicObject[] parents = DOMAIN_SERVICE.queryActEvalObjByIds(Collections.singletonList(objId));
        // If the object can't be found, the weights have already been recalculated but no re-save
        // follows.
        if (parents == null || parents.length == 0) {
            return;
        }
        OperateOption saveOption = OperateOption.create();
        String isHasRight = option.getVariableValue("ishasright", "");
        // When the caller sent ishasright as true, the nested save receives it too, along with the
        // two skip-check variables. Otherwise the save option carries no variables.
        if (HRStringUtils.equals(isHasRight, "true")) {
            saveOption.setVariableValue("ishasright", "true");
            saveOption.setVariableValue("skipCheckDataPermission", "true");
            saveOption.setVariableValue("skipCheckSpecialDataPermission", "true");
        }
        OperationServiceHelper.executeOperate("save", "epa_actevalobj", parents, saveOption);
    }
}
