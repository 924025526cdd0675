/*
 * Reassigns handlers on running calibration workflow nodes. For each group, the procentry rows
 * flagged ischange become CalibrationRuNodeBo objects. Each object carries the chosen user, the
 * task id and the node status. These are wrapped in a CalibrationWFRunBo and sent to
 * adjustCalibrationWFHandler, and a result code of 0 aborts the operation with a business
 * exception. No validators are registered, so nothing filters the groups before this hook.
 */
package kd.opmc.epa.opplugin.web.calibration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.pbs.business.domain.workflow.model.CalibrationRuNodeBo;
import kd.opmc.pbs.business.domain.workflow.model.CalibrationWFRunBo;
import kd.opmc.pbs.business.domain.workflow.service.CalibrationFlowRunDomainService;
import kd.opmc.pbs.common.utils.CommonResultBo;

/**
 * @className: CalibGroupChangeHandlerOp
 * @description: 校准组调整处理人
 */
public final class CalibGroupChangeHandlerOp extends HRDataBaseOp {

	private static final Log LOGGER = LogFactory.getLog(CalibGroupChangeHandlerOp.class);

	@Override
	public void onAddValidators(AddValidatorsEventArgs args) {
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		DynamicObject[] dataEntities = e.getDataEntities();
		if (dataEntities != null) {
			CalibrationFlowRunDomainService calibrationFlowRunDomainService = new CalibrationFlowRunDomainService();
			for (DynamicObject dataEntity : dataEntities) {
				if (dataEntity != null) {
					DynamicObjectCollection procEntry = dataEntity.getDynamicObjectCollection("procentry");
					// A group with no procentry rows is skipped.
					if (procEntry == null || procEntry.isEmpty()) {
						continue;
					}
					// Each group sends only its own nodes.
					List<CalibrationRuNodeBo> calibrationRuNodeBoS = new ArrayList<>(10);
					buildCalibrationWFRunBos(calibrationRuNodeBoS, procEntry);

					CalibrationWFRunBo calibrationWFRunBo = new CalibrationWFRunBo();
					calibrationWFRunBo.setCalibrationRuNodeBoList(calibrationRuNodeBoS);
					CommonResultBo commonResultBo = calibrationFlowRunDomainService.adjustCalibrationWFHandler(Collections.singletonList(calibrationWFRunBo));
					// A code of 0 is treated as the failure case and throws, which ends the
					// operation before any later group is sent.
					if (0 == commonResultBo.getCode()) {
						throw new KDBizException(ResManager.loadKDString("存在校准人已提交校准任务，无法调整处理人。",
								"CalibGroupChangeHandlerOp_0", "opmc-epa-formplugin"));
					}
				}
			}
		}

	}

	/**
	 * 构建校准工作流运行.数据参数.
	 */
	public void buildCalibrationWFRunBos(List<CalibrationRuNodeBo> nodeList, DynamicObjectCollection procEntry) {
		if (procEntry != null) {
			for (int i = 0; i < procEntry.size(); i++) {
				DynamicObject entry = procEntry.get(i);
				// Rows not flagged ischange are skipped, so only changed handlers reach the
				// service, and each node gets a single-user list.
				if (entry != null && entry.getBoolean("ischange")) {
					CalibrationRuNodeBo nodeBo = new CalibrationRuNodeBo();
					// 处理人ID
					Long userId = entry.getLong("dealuser.id");
					// 任务ID
					Long taskid = entry.getLong("taskid");
					// 任务状态
					String nodestatus = entry.getString("nodestatus");
					nodeBo.setUserIdList(Collections.singletonList(userId));
					nodeBo.setTaskId(taskid);
					nodeBo.setNodeStatus(nodestatus);
					nodeList.add(nodeBo);
				}
			}
		}
	}
}
