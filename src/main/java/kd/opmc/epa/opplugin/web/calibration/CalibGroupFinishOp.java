/*
 * Ends calibration groups by hand. Inside a TX.required transaction handle, it sets every group's
 * datastatus and saves the groups. It then passes the group ids to finishCalibGroup and the ids of
 * their ruproc records to endCalibrationProcess; ruproc is loaded in onPreparePropertys for this
 * purpose. Any exception marks the transaction for rollback and is rethrown as a KDException, so
 * the status save and both service calls succeed or fail together.
 */
package kd.opmc.epa.opplugin.web.calibration;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.domain.calibration.service.CalibGroupDomainService;
import kd.opmc.epa.opplugin.web.calibration.validator.CalibGroupFinishValidator;
import kd.opmc.pbs.business.domain.workflow.service.CalibrationFlowRunDomainService;

/**
 * @className: CalibGroupFinishOp
 * @description: 校准组手工结束工作流插件
 */
public final class CalibGroupFinishOp extends HRDataBaseOp {

	private static final Log LOGGER = LogFactory.getLog(CalibGroupFinishOp.class);

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs args) {
		args.getFieldKeys().add("workflow");
		args.getFieldKeys().add("calibactivity");
		args.getFieldKeys().add("nordisruleentry");
		args.getFieldKeys().add("datastatus");
		args.getFieldKeys().add("dividetype");
		args.getFieldKeys().add("number");
		args.getFieldKeys().add("ruproc");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs args) {
		args.addValidator(new CalibGroupFinishValidator());
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		TXHandle txhandle = TX.required();
		try {
			DynamicObject[] dataEntities = e.getDataEntities();
			// The handle is still closed in finally when an empty array causes this early return.
			if (ObjectUtils.isEmpty(dataEntities)) {
				return;
			}
			for (int i = 0; i < dataEntities.length; i++) {
				DynamicObject dataEntity = dataEntities[i];
				// The new status is set and saved before either domain service runs.
				dataEntity.set("datastatus", "30");
			}
			// 获取业务实体帮助类
			HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper("epa_calibgroup");
			// 开始更新状态数据
			baseServiceHelper.save(dataEntities);
			// 组装主键集合
			List<Long> calibGroupIds = Stream.of(dataEntities).map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toList());
			CalibGroupDomainService calibGroupDomainService = new CalibGroupDomainService();
			calibGroupDomainService.finishCalibGroup(calibGroupIds);
			// 组装流程ID集合
			List<Long> ruProcIds = Stream.of(dataEntities).map(dynamicObject -> dynamicObject.getLong("ruproc.id")).collect(Collectors.toList());

			CalibrationFlowRunDomainService calibrationFlowRunDomainService = new CalibrationFlowRunDomainService();
			calibrationFlowRunDomainService.endCalibrationProcess(ruProcIds);
		}catch (Exception exception) {
			LOGGER.error("手工结束工作流报错：", exception.getMessage());
			// 本事务标记回滚
			txhandle.markRollback();
			throw new KDException(exception, new ErrorCode(this.getClass().getName(), exception.getMessage()));
		} finally {
			txhandle.close();
		}
	}
}
