/*
 * Ends assessment activities. ActivityStatusValidator checks the selected activities before the
 * operation runs. At transaction end, each one is set to COMPLETED and the batch is saved through
 * AssessActivityApplicationService. Only activitystatus is loaded, since it is the one field this
 * code reads or writes.
 */
package kd.opmc.epa.opplugin.web.activity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.domain.activity.enums.ActivityStatusEnum;
import kd.opmc.epa.opplugin.web.activity.validator.ActivityStatusValidator;

/**
 * @Description 考核活动-结束操作
 */
public final class AssessActivityEndOp extends HRDataBaseOp {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs args) {
		// 加载活动状态字段
		args.getFieldKeys().add("activitystatus");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs args) {
		args.addValidator(new ActivityStatusValidator());
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		DynamicObject[] dataEntities = e.getDataEntities();
		// Every activity is set in memory first, so that one saveActivity call persists the whole
		// batch.
		for (DynamicObject dataEntity : dataEntities) {
			// 变更考核活动状态：已结束
			dataEntity.set("activitystatus", ActivityStatusEnum.COMPLETED.getValue());
		}
		AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
		assessActivityApplicationService.saveActivity(dataEntities);
	}
}
