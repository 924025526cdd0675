/*
 * The redistribution of indicator weights is driven by the genAreaInstance_saveScoreCalcWay and
 * genAreaInstance_saveObjId option variables, and the weights are recomputed for a single
 * evaluation object.
 */
package kd.opmc.epa.opplugin.web.activitymanage.assignindicator;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;

/**
 * 一级领域实例保存后，评分计算方式为平均权重时，重新均分指标权重
 */
public final class GenAreaInstanceSaveOp extends HRDataBaseOp {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        OperateOption option = getOption();
        String scoreCalcWay = option.getVariableValue(
                "genAreaInstance_saveScoreCalcWay", "");
        // The calculation way is checked first, so any other way, or none, returns before the
        // object id is even read.
        if (!ScoreCalcWayEnum.AVG_WEIGHT.getValue().equals(scoreCalcWay)) {
            return;
        }
        String objIdStr = option.getVariableValue(
                "genAreaInstance_saveObjId", "");
        // A blank, non-numeric or zero id stops the step quietly. Unlike the assign plugins, no
        // re-save of the evaluation object follows the averaging.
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
        new ActivityEvaluationObjectApplicationService().averageIndicatorWeight(objId);
    }
}
