/*
 * Starts assessment activities. At transaction end, each selected activity is set to EXECUTING and
 * stamped with the current time in startupdate, then the batch is saved through the application
 * service. Both written fields are loaded in onPreparePropertys, and no validator is registered
 * here.
 */
package kd.opmc.epa.opplugin.web.activity;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.domain.activity.enums.ActivityStatusEnum;

/**
 * @Description 考核活动-开始执行操作 AssessActivityStartOp
 */
public final class AssessActivityStartOp extends HRDataBaseOp {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs args) {
		// 加载活动状态和执行时间字段
		args.getFieldKeys().add("activitystatus");
		args.getFieldKeys().add("startupdate");
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		DynamicObject[] dataEntities = e.getDataEntities();
		for (DynamicObject dataEntity : dataEntities) {
			// 变更考核活动状态：执行中，设置考核活动执行时间：当前系统时间
			dataEntity.set("activitystatus", ActivityStatusEnum.EXECUTING.getValue());
			// Each activity gets its own new Date, so activities in one batch can differ by a few
			// milliseconds.
			dataEntity.set("startupdate", new Date());
		}
		AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
		assessActivityApplicationService.saveActivity(dataEntities);
	}
}
