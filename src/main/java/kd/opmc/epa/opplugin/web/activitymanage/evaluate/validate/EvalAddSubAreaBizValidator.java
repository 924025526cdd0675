/*
 * Checks the scores entered in plus/minus areas against configured limits. Area data arrives as
 * Base64-serialized operation options: evaluation records keyed by area config id, area instances,
 * and area configs keyed by config id. validate keeps only the plus/minus area instances and looks
 * up each one's config and evaluation record by config id. It then calls checkLimitScore, which
 * first checks every indicator score against that indicator's own range and then checks the area
 * total against the area's bounds.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evaluate.validate;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.common.constants.AssessRuleConstants;

public class EvalAddSubAreaBizValidator extends AbstractValidator {

	public void validate() {

		ValidateContext validateContext = this.getValidateContext();
		ValidateResultCollection validateResults = validateContext.getValidateResults();
		List<ValidateResult> validateErrors = validateResults.getValidateErrors();
		// Later rules skip their checks when earlier validators have already recorded errors.
		// Messages are then reported only for data that passed the earlier rules.
		if(!validateErrors.isEmpty()){ //如果存在前序规则未通过，本次校验不执行
			return;
		}

		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		// The options are read through getOption, not from the data entity. Every entity in the
		// batch is therefore checked against the same deserialized area data.
		for(ExtendedDataEntity dataEntity: dataEntities){

			//1.获取扩展参数传入的区域评估数据(Map<区域配置id, 评估数据>)
			String areaEntitiesStr = this.getOption().getVariableValue("areaEntities");
			// If the option is missing or empty, the entity is skipped and no error is raised.
			if(!HRStringUtils.isNotEmpty(areaEntitiesStr)) continue;
			Map<Long, DynamicObject> areaEvalRecordMap = (Map<Long, DynamicObject>) SerializationUtils.deSerializeFromBase64(areaEntitiesStr);

			//2.获取扩展参数传入的区域实例数据，筛选出加减项区域实例数据
			String areaInstancesStr = this.getOption().getVariableValue("areaInstances");
			if(!HRStringUtils.isNotEmpty(areaInstancesStr)) continue;
			List<DynamicObject> areaInsList = (List<DynamicObject>) SerializationUtils.deSerializeFromBase64(areaInstancesStr);
			// Only instances whose area registration id equals PLUS_MINUS_AREA_PK are checked. All
			// other area types are ignored here.
			List<DynamicObject> addSubAreaInsList = areaInsList.stream()
					.filter(area -> AssessRuleConstants.PLUS_MINUS_AREA_PK.equals(area.getLong("areareg.id")))
					.collect(Collectors.toList());

			String areaConfMapStr = this.getOption().getVariableValue("areaConfMap");
			if(!HRStringUtils.isNotEmpty(areaConfMapStr)) continue;
			Map<Long, DynamicObject> areaConfMap = (Map<Long, DynamicObject>) SerializationUtils.deSerializeFromBase64(areaConfMapStr);

			//校验区域评估记录指标是否满足配置要求
			boolean checkValid = true;
			// Each area instance's config id must have an entry in both areaConfMap and
			// areaEvalRecordMap, because checkLimitScore reads from both objects directly.
			for(DynamicObject addSubAreaIns : addSubAreaInsList) {
				Long areaConfId = addSubAreaIns.getLong("areaconf");
				DynamicObject conf = areaConfMap.get(areaConfId);
				DynamicObject evalAreaRecord = areaEvalRecordMap.get(areaConfId);

				// Stops at the first area that fails, so each entity gets at most one score-limit
				// message from this validator.
				checkValid = checkLimitScore(dataEntity, conf, evalAreaRecord);
				if(!checkValid){
					break;
				}
			}
		}
	}

	/**
	 * 检查指标评分是否满足指标加减分的取值范围、区域得分是否在区域评分上下限内
	 * @param dataEntity 当前操作数据
	 * @param conf 区域配置
	 * @param evalAreaRecord 区域评估记录
	 * @return true:满足；false：不满足
	 */
	public Boolean checkLimitScore(kd.bos.entity.ExtendedDataEntity dataEntity, DynamicObject conf, DynamicObject evalAreaRecord) {

		boolean isValid = true;

		BigDecimal areaSoe = BigDecimal.ZERO; //区域得分
		// Only the entryentity rows of the area's evaluation record are checked, and they are also
		// used to accumulate the area total.
		DynamicObjectCollection evalRecords = evalAreaRecord.getDynamicObjectCollection("entryentity"); //区域评估记录
		DataEntityPropertyCollection properties = evalRecords.getDynamicObjectType().getProperties();
		String areaName = conf.getString("areacustname"); //区域名称

		//1.校验是否满足指标评分规则
		if(properties.containsKey("soe")){

			// Rows with a null soe are neither summed nor range-checked. Summing stops at the
			// first out-of-range row, but the area-total check runs only when no row failed.
			for(DynamicObject evalRecord : evalRecords) {

				BigDecimal soe = evalRecord.getBigDecimal("soe"); //评分
				if(soe != null){
					areaSoe = areaSoe.add(soe);
					String indicatorName = evalRecord.getString("indicator.indctrname"); //指标名称
					// Missing indicator limits default to 0..100. For example, soe 105 with no
					// addscoremax is above 100 and is rejected. With addscoremax 10 and
					// subscoremin -5, soe -6 is rejected.
					BigDecimal maxScore = evalRecord.getBigDecimal("indicator.addscoremax") != null ? evalRecord.getBigDecimal("indicator.addscoremax") : new BigDecimal("100"); //指标加分上限
					BigDecimal minScore = evalRecord.getBigDecimal("indicator.subscoremin") != null ? evalRecord.getBigDecimal("indicator.subscoremin") : new BigDecimal("0"); //指标减分下限

					// The bounds are inclusive: a score exactly equal to maxScore or minScore
					// passes.
					if(soe.compareTo(maxScore) > 0 || soe.compareTo(minScore) < 0){
						addFatalErrorMessage(dataEntity, ResManager.loadKDString("{0}的指标：{1}的评分范围：{2}~{3}。",
								"EvalAddSubAreaBizValidator_0", "opmc-epa-opplugin", areaName, indicatorName, minScore, maxScore));
						isValid = false;
						break;
					}
				}
			}
		}

		//2.校验区域得分是否在区域评分上下限内
		if(isValid){
			// Either bound may be null, and a null bound is not checked. For example, scores 3 and
			// -2 sum to 1. With minareascore 2 that total fails; with only maxareascore 5 it
			// passes. The same message is used for both too low and too high.
			BigDecimal minAreaScore = evalAreaRecord.getBigDecimal("area.minareascore"); //区域评分下限
			BigDecimal maxAreaScore = evalAreaRecord.getBigDecimal("area.maxareascore"); //区域评分上限

			if(minAreaScore != null && areaSoe.compareTo(minAreaScore) < 0){
				//区域得分低于下限
				addFatalErrorMessage(dataEntity, ResManager.loadKDString("{0}的区域评分上下限为：{1}~{2}。",
						"EvalAddSubAreaBizValidator_1", "opmc-epa-opplugin", areaName, minAreaScore, maxAreaScore));
				isValid = false;
			} else if(maxAreaScore != null && areaSoe.compareTo(maxAreaScore) > 0){
				//区域得分高于上限
				addFatalErrorMessage(dataEntity, ResManager.loadKDString("{0}的区域评分上下限为：{1}~{2}。",
						"EvalAddSubAreaBizValidator_1", "opmc-epa-opplugin", areaName, minAreaScore, maxAreaScore));
				isValid = false;
			}
		}

		return isValid;
	}
}
