/*
 * Return operation for cross-evaluation records. It loads the rutask and indicator fields and
 * registers ReturnEvalCrossValidator.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evalschedule;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.opplugin.web.activitymanage.evalschedule.validate.ReturnEvalCrossValidator;

/**
 * 交叉评估-退回-前端操作插件
 *
 */
public final class ReturnEvalCrossOp extends HRDataBaseOp {


	/**
	 * 准备数据属性事件
	 *
	 * @param e 类PreparePropertysEventArgs 的事件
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
	 * @param e 类AddValidatorsEventArgs 的事件
	 */
	@Override
	public void onAddValidators(final AddValidatorsEventArgs e) {
		// 退回-校验器
		e.addValidator(new ReturnEvalCrossValidator());
	}

}
