/*
 * Row validator for the calibration-task import; it decodes the page-cache JSON once in the
 * constructor and then checks every row in validate. Every row is rejected when the task is
 * expired or processed. Rows are also reported when their file number is not in the calibration
 * group or their level is not in the level-name map. Errors go to the import log by sheet and row
 * range, and rows are never removed from the list.
 */
package kd.opmc.epa.opplugin.web.calibration.task.validator;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.dto.ImportRowErrorLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hrmp.hies.multientry.common.dto.EntryImptBillData;
import kd.hrmp.hies.multientry.core.validate.AbstractEntryValidateHandler;
import kd.opmc.epa.business.application.service.calibration.CalibGroupApplicationService;
import kd.opmc.epa.common.enums.calibration.CalibWayEnum;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;

/**
 * @Description 绩效校准任务-后台导入任务数据校验
 */
public class CalibScoreImportTaskValidator extends AbstractEntryValidateHandler {

	private static final Log LOG = LogFactory.getLog(CalibScoreImportTaskValidator.class);

	// 校准组id
	private String calibGroupId = "";
	// 校准任务id
	private String taskId = "";
	// 等级名称和序号的对应关系
	private Map<String, String> levelNameMap;
	// 是否按分数并开启标准分布换算等级
	private boolean openScoreSwitchLevel = false;

	/**
	 * extParams must hold isOpenNorDisrule, calibWay and levelNameMap as written by the import
	 * plugin's init hook.
	 */
	public CalibScoreImportTaskValidator(String calibGroupId, String taskId, String extParams) {
		Map extParamMap = JSONObject.parseObject(extParams, Map.class);
		Map<String, String> levelNameMap = (Map<String, String>) extParamMap.get("levelNameMap");
		this.calibGroupId = calibGroupId;
		this.taskId = taskId;
		this.levelNameMap = levelNameMap;
		boolean isOpenNorDisrule = (boolean) extParamMap.get("isOpenNorDisrule");
		String calibWay = (String) extParamMap.get("calibWay");
		// Same condition the backfill uses to derive levels from scores, so a blank level is
		// tolerated exactly when it would be computed there.
		if (HRStringUtils.equals(CalibWayEnum.BY_SCORE.getValue(), calibWay) && isOpenNorDisrule) {
			openScoreSwitchLevel = true;
		}

	}

	@Override
	public ValidatorOrderEnum setValidatorRole() {
		return ValidatorOrderEnum.AFTER;
	}

	@Override
	public void validate(List<EntryImptBillData> billDataList, ImportLog importLog) {
		// Stays true when the task cannot be found, so only a found task in an expired or
		// processed state blocks the import.
		Boolean taskStatusMark = true;
		// 任务是否结束
		DynamicObject taskDyn = new FlowRuTaskEntityService().queryOne(Long.valueOf(taskId));
		if (taskDyn != null) {
			String taskStatus = taskDyn.getString("taskstatus");
			// 已失效、已办理状态的数据不能导入
			if (HRStringUtils.equals(taskStatus, FlowRuTaskStatusEnum.EXPIRED.getCode())
					|| HRStringUtils.equals(taskStatus, FlowRuTaskStatusEnum.PROCESSED.getCode())) {
				taskStatusMark = false;
			}
		}

		// The group's objects supply the set of file numbers an imported row may refer to.
		DynamicObject[] calibGroupObjs = new CalibGroupApplicationService()
				.queryCalibGroupObjsByCalibGroupId(Long.valueOf(calibGroupId));
		// 档案编号
		Set<String> perfFileNumbers = Stream.of(calibGroupObjs).map(e -> e.getString("perffilev.number"))
				.collect(Collectors.toSet());
		for (EntryImptBillData data : billDataList) {
			// The status error is logged on every row, yet the row still goes through the other
			// checks and can collect several messages.
			if (!taskStatusMark) {
				importLog.writeRowLog(data.getSheetName(), data.getStartIndex(), data.getEndIndex(),
						ResManager.loadKDString("只有状态为“校准中”的数据才能导入。", "CalibScoreImportTaskValidator_0",
								"opmc-epa-opplugin", new Object[0]));
			}
			JSONObject entryentity = (JSONObject) data.getData().get("entryentity");
			// 绩效档案编号
			String perffilenumber = (String) entryentity.get("perffilenumber");
			// An empty file number is never in the set, so it reaches the required-field message.
			if (!perfFileNumbers.contains(perffilenumber)) {
				String errorMsg = "";
				if (HRStringUtils.isEmpty(perffilenumber)) {
					errorMsg = ResManager.loadKDString("第B列的必录字段“*档案编号”无数据，请维护数据后上传。",
							"CalibScoreImportTaskValidator_1", "opmc-epa-opplugin", new Object[0]);
				} else {
					errorMsg = ResManager.loadKDString("第B列“*档案编号”字段维护的“{0}”未在系统中匹配到，请检查数据。",
							"CalibScoreImportTaskValidator_2", "opmc-epa-opplugin", new Object[] { perffilenumber });
				}
				importLog.writeRowLog(data.getSheetName(), data.getStartIndex(), data.getEndIndex(), errorMsg);
			}

			// 本次校准等级
			String importClop = entryentity.getString("clop");
			// A level passes only when it is a key of the name map with a non-empty sequence; the
			// check uses names, while the backfill later stores the sequence.
			if (HRStringUtils.isEmpty(levelNameMap.get(importClop))) {
				String errorMsg = "";
				if (HRStringUtils.isEmpty(importClop)) {
					// 不能按分数换算等级时，本次校准等级不能为空
					if (!openScoreSwitchLevel) {
						errorMsg = ResManager.loadKDString("第F列的必录字段“*本次校准等级”无数据，请维护数据后上传。",
								"CalibScoreImportTaskValidator_3", "opmc-epa-opplugin", new Object[0]);
					}
				} else {
					errorMsg = ResManager.loadKDString("第F列“*本次校准等级”字段维护的“{0}”下拉值填写错误，请检查数据。",
							"CalibScoreImportTaskValidator_4", "opmc-epa-opplugin", new Object[] { importClop });
				}
				if (HRStringUtils.isNotEmpty(errorMsg)) {
					importLog.writeRowLog(data.getSheetName(), data.getStartIndex(), data.getEndIndex(), errorMsg);
				}
			}
			// bcsop and ocsop are cleared in every row's data, so later steps see null for them
			// whatever the file held.
			entryentity.put("bcsop", null);
			entryentity.put("ocsop", null);
		}

		// 其他提示信息
		if (billDataList.size() > 0 && importLog.getRowErrors().size() > 0) {
			Map<Integer, ImportRowErrorLog> errorLogMap = importLog.getRowErrors()
					.get(billDataList.get(0).getSheetName());
			if (errorLogMap != null && errorLogMap.size() > 0) {
				// 出错行号
				Set<Integer> errorLine = errorLogMap.keySet();
				for (EntryImptBillData data : billDataList) {
					if (!errorLine.contains(data.getStartIndex())) {
						importLog.writeRowLog(data.getSheetName(), data.getStartIndex(), data.getEndIndex(),
								ResManager.loadKDString("数据校验正确", "CalibScoreImportTaskValidator_5",
										"opmc-epa-opplugin", new Object[0]));
					}
				}
			}
		}

	}

}
