/*
 * Launches calibration group workflows in two stages around the database transaction. Inside the
 * transaction, each group gets its own batch number and a FlowRuProcBo, and its datastatus and
 * launcher are set. The groups are then saved, and the batch task data generated from the
 * collected process objects is stored as JSON in the operation option under startEvaResultBo.
 * After the transaction that JSON is read back and its task ids and type are published, so
 * publishing depends on the option variable set earlier in the same operation.
 */
package kd.opmc.epa.opplugin.web.calibration;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.calibration.CalibActivityApplicationService;
import kd.opmc.epa.business.domain.calibration.enums.CalibActivityDataStatusEnum;
import kd.opmc.epa.opplugin.web.calibration.validator.CalibGroupBeginProcessValidator;
import kd.opmc.pbs.business.application.impl.mq.StartProcessPublisher;
import kd.opmc.pbs.business.domain.flowscan.entity.BatchFlowTaskResultBo;
import kd.opmc.pbs.business.domain.flowscan.entityservice.BatchStartEvalEntityService;
import kd.opmc.pbs.business.domain.flowscan.enums.TaskTypeEnum;
import kd.opmc.pbs.business.domain.flowscan.service.BatchFlowTaskService;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo;

/**
 * 校准任务启动
 *
 */
public final class CalibGroupBeginProcessOp extends HRDataBaseOp {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs args) {
		args.getFieldKeys().add("workflow");
		args.getFieldKeys().add("calibactivity");
		args.getFieldKeys().add("nordisruleentry");
		args.getFieldKeys().add("datastatus");
		args.getFieldKeys().add("dividetype");
		args.getFieldKeys().add("number");
		args.getFieldKeys().add("nordisrule");
		args.getFieldKeys().add("perflevel");
		args.getFieldKeys().add("launcher");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs args) {
		args.addValidator(new CalibGroupBeginProcessValidator());
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper("epa_calibgroup");
		List<FlowRuProcBo> evalFlowRuProcBoList = new ArrayList<>(10);
		DynamicObject calibActivityDy = null;
		// 更新字段
		long currentUserId = UserServiceHelper.getCurrentUserId();
		for (final DynamicObject dataEntity : e.getDataEntities()) {
			// 获取任务批次号
			String batchNo = new BatchFlowTaskService().requireBatchNoByBatchTask(TaskTypeEnum.CALIBRATION_START);
			//构造流程启动对象
			FlowRuProcBo flowRuProcBo = buildEvaluationProcBo(dataEntity, batchNo);
			evalFlowRuProcBoList.add(flowRuProcBo);
			// update status
			dataEntity.set("datastatus", "20");
			dataEntity.set("launcher", currentUserId);
			// Only the first group's calibactivity is kept, so an activity referenced only by a
			// later group in the same call never reaches the activation check below.
			if (calibActivityDy == null) {
				calibActivityDy = dataEntity.getDynamicObject("calibactivity");
			}
		}
		// 如果校准活动状态为待启动，则启动校准活动
		if (calibActivityDy != null && CalibActivityDataStatusEnum.TO_BE_START.getValue().equals(calibActivityDy.getString("datastatus"))) {
			new CalibActivityApplicationService().activateCalibActivity(calibActivityDy.getLong("id"));
		}
		// save status
		baseServiceHelper.save(e.getDataEntities());
		//构建校准任务启动对象
		BatchFlowTaskResultBo startEvaResultBo = new BatchStartEvalEntityService().generateBatchFlowTaskData(evalFlowRuProcBoList, TaskTypeEnum.CALIBRATION_START.getValue());
		// Serializing into the option carries the result from this transaction hook to
		// afterExecuteOperationTransaction, which has no other access to it.
		getOption().setVariableValue("startEvaResultBo", SerializationUtils.toJsonString(startEvaResultBo));
	}

	@Override
	public void afterExecuteOperationTransaction(final AfterOperationArgs e) {
		String startEvaResultBoStr = getOption().getVariableValue("startEvaResultBo", null);
		// If the variable was never set, the null default comes back and nothing is published.
		if (null != startEvaResultBoStr) {
			BatchFlowTaskResultBo startEvaResultBo = SerializationUtils.fromJsonString(startEvaResultBoStr, BatchFlowTaskResultBo.class);
			StartProcessPublisher.publish(startEvaResultBo.getBatchTaskIdList(), startEvaResultBo.getTaskType());
		}
	}

	private FlowRuProcBo buildEvaluationProcBo(final DynamicObject evaluationObj, final String batchNo) {
		long flowVid = evaluationObj.getLong("workflow");
		long actEvalObjId = evaluationObj.getLong("id");
		Long activityId = evaluationObj.getLong("calibactivity.id");
		// The group's own id is passed as actEvalObjId, and the setting mode and workflow type are
		// fixed codes, identical for every group.
		final FlowRuProcBo flowRuProcBo = FlowRuProcBo.builder().flowId(flowVid).actEvalObjId(actEvalObjId).activityId(activityId)
				.settingMode("20").workflowType("4").batchNo(batchNo).build();
		return flowRuProcBo;
	}
}
