/*
 * Import plugin for the calibration-task entry form. It makes the file number each row's unique
 * key, decides which columns skip validation, and backfills imported levels, scores and remarks
 * into the form's entries before saving them as calibration records. afterInitContext must run
 * first, because it writes the "extParam" JSON (rule flag, calibration way, level-name map) to the
 * page cache. beforeInitValidator and beforeBackFillData both read that JSON back.
 * beforeInitValidator hands it, with the task and group ids from the form's custom parameters, to
 * CalibScoreImportTaskValidator.
 */
package kd.opmc.epa.opplugin.web.calibration.task;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hies.multientry.common.dto.EntryImptBillData;
import kd.hrmp.hies.multientry.common.enu.EntryValidatorEnum;
import kd.hrmp.hies.multientry.common.plugin.impt.AfterInitContextArgs;
import kd.hrmp.hies.multientry.common.plugin.impt.BeforeBackFillDataEventArgs;
import kd.hrmp.hies.multientry.common.plugin.impt.BeforeInitValidatorEventArgs;
import kd.hrmp.hies.multientry.common.plugin.impt.BeforeTemplateValidateEventArgs;
import kd.hrmp.hies.multientry.common.plugin.impt.HREntryImportPlugin;
import kd.opmc.epa.business.application.service.calibration.CalibGroupApplicationService;
import kd.opmc.epa.business.domain.calibration.service.helper.CalibGroupNordisRuleHelper;
import kd.opmc.epa.business.utils.CalibrationBusinessUtils;
import kd.opmc.epa.common.enums.calibration.CalibWayEnum;
import kd.opmc.epa.opplugin.web.calibration.task.validator.CalibScoreImportTaskValidator;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.PerfLevelEntityService;

/**
 *@Description 绩效校准任务信息后台导入操作插件
 */
public class CalibTaskImportOp implements HREntryImportPlugin {

	private static final Log LOG = LogFactory.getLog(CalibTaskImportOp.class);

	/**
	 * Base list of entry columns excluded from validation. Every hook copies it before adding its
	 * own fields, so per-import additions never reach this shared static list.
	 */
	private static final ArrayList ignoreValidateField = new ArrayList();

	static {
		ignoreValidateField.add("name");
		ignoreValidateField.add("number");
		ignoreValidateField.add("entryentity_id");
		ignoreValidateField.add("bclop");
		ignoreValidateField.add("bcsop");
		ignoreValidateField.add("ocsop");
		ignoreValidateField.add("oclop");
		ignoreValidateField.add("description");
		ignoreValidateField.add("adminorg");
		ignoreValidateField.add("position");
		ignoreValidateField.add("jobname");
		ignoreValidateField.add("joblevel");
		ignoreValidateField.add("jobseq");
		ignoreValidateField.add("bcloptext");
		ignoreValidateField.add("ocloptext");
		ignoreValidateField.add("perffilev");

		ignoreValidateField.add("adminorg");
		ignoreValidateField.add("position");
		ignoreValidateField.add("jobname");
		ignoreValidateField.add("joblevel");
		ignoreValidateField.add("jobseq");
	}

	/**
	 * 回填弹窗数据
	 * 
	 * @param beforeBackFillDataEventArgs
	 */
	@Override
	public void beforeBackFillData(BeforeBackFillDataEventArgs beforeBackFillDataEventArgs) {
		// Only entries already on the form can be updated; with none, the method returns before
		// anything is read or saved.
		DynamicObject dataEntity = beforeBackFillDataEventArgs.getDataModel().getDataEntity(true);
		DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection("entryentity");
		if (dynamicObjectCollection == null || dynamicObjectCollection.size() <= 0) {
			return;
		}
		// 绩效档案编号和分录对应
		Map<String, DynamicObject> perffileNumberToDy = dynamicObjectCollection.stream()
				.collect(Collectors.toMap(dy -> dy.getString("perffilenumber"), dy -> dy, (oldValue, newValue) -> {
					// On a repeated file number the first entry is kept, so later entries with
					// that number are neither filled nor saved.
					return oldValue;
				}));

		DynamicObject calibGroupDyn = dataEntity.getDynamicObject("calibgroup");

		String extParams = beforeBackFillDataEventArgs.getFormView().getPageCache().get("extParam");
		// The value must already have been stored by afterInitContext; the flag, calibration way
		// and level map below all come from it.
		Map extParamMap = JSONObject.parseObject(extParams, Map.class);

		// 是否开启标准分布规则
		boolean isOpenNorDisrule = (boolean) extParamMap.get("isOpenNorDisrule");
		String calibWay = (String) extParamMap.get("calibWay");
		boolean isOpenScoreSwitchLevel = false;
		long nordisruleId = 0;
		// Scores are turned into levels only when the group calibrates by score, the rule's level
		// flag was on at init, and the group has a distribution rule, whose id is kept for the
		// lookup.
		if (HRStringUtils.equals(CalibWayEnum.BY_SCORE.getValue(), calibWay) && isOpenNorDisrule) {
			DynamicObject nordisrule = calibGroupDyn.getDynamicObject("nordisrule");
			if (nordisrule != null) {
				nordisruleId = nordisrule.getLong("id");
				isOpenScoreSwitchLevel = true;
			}
		}

		// 等级名称表头和序号的对应关系
		Map<String, String> levelNameMap = (Map<String, String>) extParamMap.get("levelNameMap");
		List<EntryImptBillData> rowData = beforeBackFillDataEventArgs.getRowData();
		for (int i = 0; i < rowData.size(); i++) {
			EntryImptBillData importBillData = rowData.get(i);
			// Each imported row carries its entry fields as a JSON object under the entry name.
			JSONObject importEntry = (JSONObject) importBillData.getData().get("entryentity");
			// 导入绩效档案编号
			String importPerffileNumber = importEntry.getString("perffilenumber");
			// 绩效档案信息
			DynamicObject calibRecordDy = perffileNumberToDy.get(importPerffileNumber);
			// Rows whose file number matches no entry are skipped here and change nothing on the
			// form.
			if (calibRecordDy != null) {
				// 本次校准等级
				String importClop = importEntry.getString("clop");
				BigDecimal importCsop = importEntry.getBigDecimal("csop");
				// 按分数校准且开启分布规则、只导入了分数时，才用分数计算等级
				if (isOpenScoreSwitchLevel && null != importCsop && null == importClop) {
					importClop = CalibGroupNordisRuleHelper.calculateLevelStringByScore(importCsop, nordisruleId);
				}
				// The entry stores the level's sequence, not its name: in a scheme where level "A"
				// has seq 1, an imported or derived "A" is saved as "1", and an unknown or missing
				// name stores null.
				importClop = levelNameMap.get(importClop);
				calibRecordDy.set("clop", importClop);
				// In level mode the entry's existing score is left untouched.
				if (HRStringUtils.equals(CalibWayEnum.BY_SCORE.getValue(), calibWay)) {
					calibRecordDy.set("csop", importCsop);
				}
				// 备注
				calibRecordDy.set("remark", importEntry.getString("remark"));
			}
		}

		// The task and group ids come from the form's custom parameters as numeric strings;
		// Long.valueOf throws if either is missing or not a number.
		List<DynamicObject> calibRecords = new ArrayList<>(10);
		// 校准任务id
		Long taskId = Long.valueOf(
				(String) beforeBackFillDataEventArgs.getFormView().getFormShowParameter().getCustomParam("taskId"));
		// 校准组id
		Long calibGroupId = Long.valueOf(
				(String) beforeBackFillDataEventArgs.getFormView().getFormShowParameter().getCustomParam("pkId"));
		DynamicObject ruTask = dataEntity.getDynamicObject("rutask");
		DynamicObject calibActivity = dataEntity.getDynamicObject("calibactivity");
		// Records are built from every entry in the map, not only from imported rows, so entries
		// the file did not touch are saved again as well.
		perffileNumberToDy.values()
				.forEach(e -> calibRecords.add(CalibrationBusinessUtils.generateCalibRecord(e, ruTask, calibActivity)));
		// 根据任务id和校准组id更新校准记录
		new CalibGroupApplicationService().saveCalibRecordByTaskId(calibRecords, taskId, calibGroupId);

	}

	/**
	 * 模板校验
	 * 
	 * @param beforeTemplateValidateEventArgs
	 */
	@Override
	public void beforeTemplateValidate(BeforeTemplateValidateEventArgs beforeTemplateValidateEventArgs) {
		// 忽略校验字段
		ArrayList<String> ignore = new ArrayList(ignoreValidateField);
		// 校准方式
		DynamicObject model = (DynamicObject) beforeTemplateValidateEventArgs.getFormView().getModel()
				.getDataEntity();
		// Unlike afterInitContext, this list never adds clop, so the template check keeps the
		// level column whatever the rule setting.
		DynamicObject calibgroup = model.getDynamicObject("calibgroup");
		String calibWay = calibgroup.getString("calibway");
		// 如果是按照等级方式那么就不需要校验本次校准分数
		if (HRStringUtils.equals(CalibWayEnum.BY_LEVEL.getValue(), calibWay)) {
			ignore.add("csop");
		}

		// Ignored fields are keyed by entry name, so the list applies only to the entryentity
		// columns.
		beforeTemplateValidateEventArgs.setIgnoreValidateField(Collections.singletonMap("entryentity", ignore));
	}

	/**
	 * 初始化
	 * 
	 * @param afterInitContextArgs
	 */
	@Override
	public void afterInitContext(AfterInitContextArgs afterInitContextArgs) {
		// 绩效档案编号
		List<String> list = new ArrayList<>(1);
		// The file number is the row key, the same value the backfill and the validator use to
		// match rows to entries.
		list.add("perffilenumber");
		afterInitContextArgs.setUniqueFields(Collections.singletonMap("entryentity", list));

		// 忽略校验字段
		List<String> listIgnore = new ArrayList(ignoreValidateField);
		DynamicObject dataEntity = afterInitContextArgs.getDataModel().getDataEntity(true);
		// 是否开启标准分布规则,如果启用标准分布那么本次校准等级不用校验
		DynamicObject calibGroupDyn = dataEntity.getDynamicObject("calibgroup");
		// The rule is re-read from pbs_nordisrule because only its isendeflevelrule flag decides
		// whether the level column may be left blank.
		DynamicObject nordisrule = calibGroupDyn.getDynamicObject("nordisrule");
		boolean isOpenNorDisrule = false;
		if (nordisrule != null) {
			long nordisruleId = nordisrule.getLong("id");
			HRBaseServiceHelper norDisRuleService = HRBaseServiceHelper.create("pbs_nordisrule");
			DynamicObject norDisruleObj = norDisRuleService.queryOne("isendeflevelrule,id", nordisruleId);
			// A missing rule record or property counts as disabled.
			isOpenNorDisrule = norDisruleObj != null && norDisruleObj.containsProperty("isendeflevelrule")
					? norDisruleObj.getBoolean("isendeflevelrule")
					: false;
		}
		// 校准组配置的绩效等级方案
		DynamicObject perfLevelDyn = calibGroupDyn.getDynamicObject("perflevel");
		// 等级名称和序号的对应关系
		Map<String, String> levelNameMap = new HashMap<>(16);
		PerfLevelEntityService perfLevelEntityService = new PerfLevelEntityService();
		// The group must reference a performance-level scheme; its entries give the level names
		// accepted in the import.
		DynamicObject sumPerfLevel = perfLevelEntityService.loadSingle(perfLevelDyn.getLong("id"));
		if (sumPerfLevel != null) {
			DynamicObjectCollection perfLevelEntryEntity = sumPerfLevel.getDynamicObjectCollection("entryentity");
			if (!CollectionUtils.isEmpty(perfLevelEntryEntity)) {
				for (DynamicObject entry : perfLevelEntryEntity) {
					// Maps level name to sequence; if two levels share a name, the later entry
					// overwrites the earlier one.
					levelNameMap.put(entry.getString("levelname"), entry.getString("seq"));
				}
			}
		}
		// With the flag on, the level column is exempt whatever the calibration way.
		if (isOpenNorDisrule) {
			listIgnore.add("clop");
		}
		// 校准方式
		String calibWay = calibGroupDyn.getString("calibway");
		// 如果是按照等级方式那么就不需要校验本次校准分数
		if (HRStringUtils.equals(CalibWayEnum.BY_LEVEL.getValue(), calibWay)) {
			listIgnore.add("csop");
		}
		// bclop 不需要校验
		listIgnore.add("bclop");

		// The backfill and the validator read these three keys by exactly these names.
		Map<String, Object> extParam = new HashMap<>(16);
		extParam.put("isOpenNorDisrule", isOpenNorDisrule);
		extParam.put("levelNameMap", levelNameMap);
		extParam.put("calibWay", calibWay);
		// Stored as a JSON string, so readers get the map back through a JSON parse rather than as
		// this HashMap.
		afterInitContextArgs.getFormView().getPageCache().put("extParam", JSONObject.toJSONString(extParam));
		afterInitContextArgs.setIgnoreValidateField(Collections.singletonMap("entryentity", listIgnore));
	}

	/**
	 * 初始化校验器
	 * 
	 * @param beforeInitValidatorEventArgs
	 */
	@Override
	public void beforeInitValidator(BeforeInitValidatorEventArgs beforeInitValidatorEventArgs) {
		String taskId = (String) beforeInitValidatorEventArgs.getFormView().getFormShowParameter()
				.getCustomParam("taskId");
		String calibGroupId = (String) beforeInitValidatorEventArgs.getFormView().getFormShowParameter()
				.getCustomParam("pkId");
		// The cached JSON is passed unparsed; the validator decodes it itself.
		String extParams = beforeInitValidatorEventArgs.getFormView().getPageCache().get("extParam");
		beforeInitValidatorEventArgs.setValidator(EntryValidatorEnum.CUSTOM_VALIDATOR,
				new CalibScoreImportTaskValidator(calibGroupId, taskId, extParams));

	}

}
