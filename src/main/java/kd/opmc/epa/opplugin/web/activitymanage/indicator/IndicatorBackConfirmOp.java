/*
 * Operation plugin for returning a single-indicator scoring task. Its validator rejects the return
 * when the task is already processed or returned. After the transaction ends, it recalculates the
 * indicator weights and indicator scores of the evaluation object whose id arrives in the option
 * variable indBackConfirm_objId.
 */
package kd.opmc.epa.opplugin.web.activitymanage.indicator;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.opplugin.web.activitymanage.indicator.validate.IndicatorBackConfirmValidator;

/**
 * 单个指标评分流程，退回前索权判断
 */
public final class IndicatorBackConfirmOp extends HRDataBaseOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new IndicatorBackConfirmValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // The base handling runs first, and the recalculation follows only when a usable object id
        // is present.
        super.endOperationTransaction(e);

        OperateOption option = this.getOption();
        // 评价对象，此处是指标所属评价对象
        String objIdStr = option.getVariableValue("indBackConfirm_objId", "");
        // An empty, non-numeric or zero object id ends the method quietly, so the recalculation is
        // skipped without failing the operation.
        if (HRStringUtils.isEmpty(objIdStr)) {
            return;
        }
        long objId;
        try {
            objId = Long.parseLong(objIdStr);
        } catch (NumberFormatException ex) {
            return;
        }
        if (objId == 0) {
            return;
        }

        // 更改该评价对象下的指标项权重及指标得分
        new ActivityEvaluationObjectApplicationService().updateWeightAndIndctrScore(objId);
    }
}
