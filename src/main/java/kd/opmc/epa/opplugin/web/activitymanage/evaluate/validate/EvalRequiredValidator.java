/*
 * Checks that required fields are filled in on each evaluated area. Area instances, area configs,
 * evaluation records and per-area entry permissions (ContentAreaEntryEvaDto) come from
 * Base64-serialized operation options, and are matched by area config id. For each area instance,
 * validate passes these to checkRequired. That method collects the fields flagged as must-input
 * and resolves them through the config's field entries to property numbers. It then checks each
 * evaluation row, or the area record itself, depending on the area type.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evaluate.validate;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.activitymanage.enums.EvalModeEnum;
import kd.opmc.epa.business.domain.evaluating.entity.ContentAreaEntryEvaDto;
import kd.opmc.epa.business.domain.evaluating.entity.ContentFieldEntryEvaDto;
import kd.opmc.epa.common.constants.AssessRuleConstants;

public class EvalRequiredValidator extends AbstractValidator {

	public void validate() {

		ValidateContext validateContext = this.getValidateContext();
		ValidateResultCollection validateResults = validateContext.getValidateResults();
		List<ValidateResult> validateErrors = validateResults.getValidateErrors();
		// Does nothing when earlier validators have already failed.
		if(!validateErrors.isEmpty()){ //如果存在前序规则未通过，本次校验不执行
			return;
		}

		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		// The options are read per entity but are the same for every entity, so each entity is
		// checked against identical area data.
		for(ExtendedDataEntity dataEntity: dataEntities){

			//1.获取扩展参数传入的区域评估数据(Map<区域配置id, 评估数据>)
			String areaEntitiesStr = this.getOption().getVariableValue("areaEntities");
			if(!HRStringUtils.isNotEmpty(areaEntitiesStr)) continue;
			Map<Long, DynamicObject> areaEvalRecordMap = (Map<Long, DynamicObject>) SerializationUtils.deSerializeFromBase64(areaEntitiesStr);

			//2.获取扩展参数传入的区域实例数据
			String areaInstancesStr = this.getOption().getVariableValue("areaInstances");
			if(!HRStringUtils.isNotEmpty(areaInstancesStr)) continue;
			List<DynamicObject> areaInsList = (List<DynamicObject>) SerializationUtils.deSerializeFromBase64(areaInstancesStr);

			String areaEntryPermContentStr = this.getOption().getVariableValue("areaEntryPermContent");
			if(!HRStringUtils.isNotEmpty(areaEntryPermContentStr)) continue;
			Map<Long, ContentAreaEntryEvaDto> areaEntryEvaDtoMap = (Map<Long, ContentAreaEntryEvaDto>) SerializationUtils.deSerializeFromBase64(areaEntryPermContentStr);

			String areaConfMapStr = this.getOption().getVariableValue("areaConfMap");
			if(!HRStringUtils.isNotEmpty(areaConfMapStr)) continue;
			Map<Long, DynamicObject> areaConfMap = (Map<Long, DynamicObject>) SerializationUtils.deSerializeFromBase64(areaConfMapStr);

			//校验区域评估记录必填项是否填写
			boolean isValidRequired = true;
			// Unlike the score validators, this loop checks every area type. Each config id must
			// have entries in areaConfMap, areaEntryPermContent and areaEvalRecordMap.
			for(DynamicObject areaObj : areaInsList) {
				Long areaConfId = areaObj.getLong("areaconf");
				Long areaRegId = areaObj.getLong("areareg.id"); //区域登记id
				DynamicObject areaConf = areaConfMap.get(areaConfId); //区域配置
				ContentAreaEntryEvaDto areaEntryEvaDto = areaEntryEvaDtoMap.get(areaConfId); //区域录入权限信息
				DynamicObject areaEvalRecord = areaEvalRecordMap.get(areaConfId); //区域评估记录

				// The loop stops at the first area with a missing required value, so at most one
				// message is added per entity.
				isValidRequired = checkRequired(dataEntity, areaRegId, areaConf, areaEntryEvaDto, areaEvalRecord);

				if(!isValidRequired){
					break;
				}
			}
		}
	}

	public Boolean checkRequired(ExtendedDataEntity dataEntity, Long areaRegId, DynamicObject conf, ContentAreaEntryEvaDto areaEntryEvaDto, DynamicObject areaEvalRecord) {

		boolean isValidRequired = true;

		// A field is required only when getFieldMustInputItem is true. With no required fields,
		// the method returns true.
		List<ContentFieldEntryEvaDto> contentFieldEntry = areaEntryEvaDto.getContentfieldentry(); //字段录入权限信息
		List<ContentFieldEntryEvaDto> mustInputFields = contentFieldEntry.stream()
				.filter(ContentFieldEntryEvaDto::getFieldMustInputItem).collect(Collectors.toList()); //筛选出必填字段

		DynamicObjectCollection entryEntity = conf.getDynamicObjectCollection("entryentity");
		// Field entries are keyed by areafield.id. If two entries share an id, the later one is
		// kept. Every required field's area field id is expected to be present in this map.
		Map<Object, DynamicObject> areaFieldMap = entryEntity.stream().collect(Collectors
				.toMap(x -> x.getLong("areafield.id"), Function.identity(), (v1, v2) -> v2)); //区域配置字段分录
		String areaName = conf.getString("areacustname"); //区域名称

		//1.常规指标区域、加减项区域、附件区域：逐条校验评估记录的必填字段
		if(AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaRegId) || AssessRuleConstants.PLUS_MINUS_AREA_PK.equals(areaRegId) || AssessRuleConstants.ATTACH_AREA_PK.equals(areaRegId)){

			// Regular-indicator, plus/minus and attachment areas are checked row by row over their
			// entryentity records.
			DynamicObjectCollection evalRecords = areaEvalRecord.getDynamicObjectCollection("entryentity"); //区域评估记录
			for(DynamicObject evalRecord: evalRecords){

				// In regular-indicator areas, rows whose indicator eval mode is SYS_INPUT are
				// skipped.
				if(AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaRegId) && EvalModeEnum.SYS_INPUT.getCode().equals(evalRecord.getString("indicator.evalmode"))){
					//系统录入的指标不校验其填写值
					continue;
				}

				for(int i = 0; i < mustInputFields.size(); i++){
					ContentFieldEntryEvaDto contentFieldEntryEvaDto = mustInputFields.get(i);
					Long areaFieldId = contentFieldEntryEvaDto.getAreaFieldId();
					DynamicObject fieldConf = areaFieldMap.get(areaFieldId);
					// The configured field number "evalscore" is read from the row's "soe"
					// property. Any other number is used as the property name unchanged.
					String number = "evalscore".equals(fieldConf.getString("areafield.number")) ? "soe" : fieldConf.getString("areafield.number");
					fieldConf.getString("fieldcustname");

					// A value counts as missing when getString returns an empty result. The
					// message names only the area, not the field.
					if(HRStringUtils.isEmpty(evalRecord.getString(number))){
						//区域评估记录中存在未填写的必填项，抛出错误
						addFatalErrorMessage(dataEntity, ResManager.loadKDString("{0}存在必填项未填写。",
								"EvalRequiredValidator_0", "opmc-epa-opplugin", areaName));
						isValidRequired = false;
						break;
					}
				}
				// Leaves the row loop once a missing value is found, so only one message is added.
				if(!isValidRequired){
					break;
				}
			}
		} else if(AssessRuleConstants.CUSTOM_AREA_PK.equals(areaRegId) || AssessRuleConstants.SUM_AREA_PK.equals(areaRegId)){
			//2.自定义区域、汇总区域：校验区域评估记录本身的必填字段
			for(int i = 0; i < mustInputFields.size(); i++){
				// Custom and summary areas have no per-row check. The required fields are read
				// directly from the area's evaluation record.
				ContentFieldEntryEvaDto contentFieldEntryEvaDto = mustInputFields.get(i);
				Long areaFieldId = contentFieldEntryEvaDto.getAreaFieldId();
				DynamicObject fieldConf = areaFieldMap.get(areaFieldId);
				String number = fieldConf.getString("areafield.number");
				fieldConf.getString("fieldcustname");

				if(HRStringUtils.isEmpty(areaEvalRecord.getString(number))){
					//区域评估记录中存在未填写的必填项，抛出错误
					addFatalErrorMessage(dataEntity, ResManager.loadKDString("{0}存在必填项未填写。",
							"EvalRequiredValidator_0", "opmc-epa-opplugin", areaName));
					isValidRequired = false;
					break;
				}
			}
		}

		// Area types not listed in either branch are not checked, so the method returns true for
		// them.
		return isValidRequired;
	}
}
