/*
 * Remove-cooperator operation for evaluation tasks. It loads the same process, status, handler,
 * node and role fields as the cross-evaluation variant and registers EvalDelCooperatorValidator.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evalschedule;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.opplugin.web.activitymanage.evalschedule.validate.EvalDelCooperatorValidator;

/**
 * 评估任务--移除协办-前端操作插件
 * 
 *
 */
public final class EvalDelCooperatorOp extends HRDataBaseOp {

	private static final Log LOG = LogFactory.getLog(EvalDelCooperatorOp.class);

	/**
	 * 准备数据属性事件
	 *
	 * @param evt 类 PreparePropertysEventArgs 的事件
	 */
	@Override
	public void onPreparePropertys(final PreparePropertysEventArgs evt) {
		// Adds these keys to the fields loaded for the operation, so the validator can read them
		// on each record.
		evt.getFieldKeys().add("flowruproc");
		evt.getFieldKeys().add("taskstatus");
		evt.getFieldKeys().add("handler");
		evt.getFieldKeys().add("flowrunode");
		evt.getFieldKeys().add("flowrurole");
	}

	/**
	 * 添加验证器
	 *
	 * @param evt 类 AddValidatorsEventArgs 的事件
	 */
	@Override
	public void onAddValidators(final AddValidatorsEventArgs evt) {
		// Only this validator is added, and the base class validators are not requested.
		evt.addValidator(new EvalDelCooperatorValidator());
	}

}
