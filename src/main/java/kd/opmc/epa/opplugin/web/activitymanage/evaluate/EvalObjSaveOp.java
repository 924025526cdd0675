/*
 * Saves the evaluation record built from the operation options, after EvalTaskStatusValidator is
 * added to the inherited validators. Unlike submit and rollback, it leaves workflow tasks
 * untouched.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evaluate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.opplugin.web.activitymanage.evaluate.utils.EvalObjDataPersisterHelper;
import kd.opmc.epa.opplugin.web.activitymanage.evaluate.validate.EvalTaskStatusValidator;

/**
 * @className: EvalObjSaveOp
 * @description: 评价对象-保存操作插件
 **/
public final class EvalObjSaveOp extends HRDataBaseOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new EvalTaskStatusValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        OperateOption option = this.getOption();
        EvalObjDataPersisterHelper evalObjDataPersisterHelper = new EvalObjDataPersisterHelper(option);
        // The helper reads everything it saves from the option passed to its constructor.
        evalObjDataPersisterHelper.saveEvalRecord();
    }
}
