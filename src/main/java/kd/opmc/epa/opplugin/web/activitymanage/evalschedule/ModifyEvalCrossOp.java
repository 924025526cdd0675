/*
 * Edit operation for cross-evaluation records. It loads the rutask and indicator fields and
 * registers ModifyEvalCrossValidator.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evalschedule;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.opplugin.web.activitymanage.evalschedule.validate.ModifyEvalCrossValidator;

/**
 * 交叉评估-编辑-前端操作插件
 *
 */
public final class ModifyEvalCrossOp extends HRDataBaseOp {

	/**
	 * 准备数据属性事件
	 *
	 * @param e PreparePropertysEventArgs
	 */
	@Override
	public void onPreparePropertys(final PreparePropertysEventArgs e) {
		// Adds these fields to the set loaded for the operation, so the records passed to the
		// validator carry them.
		e.getFieldKeys().add("rutask");
		e.getFieldKeys().add("indicator");
	}

	/**
	 * 添加验证器
	 *
	 * @param e AddValidatorsEventArgs
	 */
	@Override
	public void onAddValidators(final AddValidatorsEventArgs e) {
		// 编辑-校验器
		e.addValidator(new ModifyEvalCrossValidator());
	}

}
