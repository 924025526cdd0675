/*
 * Checks indicator scores in regular-indicator areas against a score range that depends on the
 * area's score calculation method. Area evaluation records, area instances and area configs come
 * from Base64-serialized operation options, and are matched by area config id. The "scorecalcway"
 * option picks the check. SUM checks each score against that indicator's own total. WEIGHT and
 * AVG_WEIGHT check each score against a single range, taken either from the area's score system or
 * from the operation's maxscore/minscore options. Areas marked reversepoints skip the range check
 * entirely.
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
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;

public class EvalGenAreaBizValidator extends AbstractValidator {

	public void validate() {

		ValidateContext validateContext = this.getValidateContext();
		ValidateResultCollection validateResults = validateContext.getValidateResults();
		List<ValidateResult> validateErrors = validateResults.getValidateErrors();
		// Does nothing when an earlier validator has already recorded errors, so failures are
		// reported only once.
		if(!validateErrors.isEmpty()){ //如果存在前序规则未通过，本次校验不执行
			return;
		}

		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		// The options do not depend on the entity, so every entity in the batch is validated
		// against the same area data.
		for(ExtendedDataEntity dataEntity: dataEntities){

			//1.获取扩展参数传入的区域评估数据(Map<区域配置id, 评估数据>)
			String areaEntitiesStr = this.getOption().getVariableValue("areaEntities");
			if(!HRStringUtils.isNotEmpty(areaEntitiesStr)) continue;
			Map<Long, DynamicObject> areaEvalRecordMap = (Map<Long, DynamicObject>) SerializationUtils.deSerializeFromBase64(areaEntitiesStr);

			//2.获取扩展参数传入的区域实例数据，筛选出常规指标区域实例数据
			String areaInstancesStr = this.getOption().getVariableValue("areaInstances");
			if(!HRStringUtils.isNotEmpty(areaInstancesStr)) continue;
			List<DynamicObject> areaInsList = (List<DynamicObject>) SerializationUtils.deSerializeFromBase64(areaInstancesStr);
			// Only instances whose area registration id equals NORM_INDCTR_AREA_PK are checked.
			// Plus/minus and other areas are left to other validators.
			List<DynamicObject> genAreaInsList = areaInsList.stream()
					.filter(area -> AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(area.getLong("areareg.id")))
					.collect(Collectors.toList());

			//3.获取扩展参数传入的区域配置数据
			String areaConfMapStr = this.getOption().getVariableValue("areaConfMap");
			if(!HRStringUtils.isNotEmpty(areaConfMapStr)) continue;
			Map<Long, DynamicObject> areaConfMap = (Map<Long, DynamicObject>) SerializationUtils.deSerializeFromBase64(areaConfMapStr);

			//校验区域评估记录指标是否满足配置要求
			boolean checkValid = true;
			// Each instance's config id is expected to have entries in both areaConfMap and
			// areaEvalRecordMap.
			for(DynamicObject genAreaIns : genAreaInsList) {
				Long areaConfId = genAreaIns.getLong("areaconf");
				DynamicObject conf = areaConfMap.get(areaConfId);
				DynamicObject evalAreaRecord = areaEvalRecordMap.get(areaConfId);

				//区域计分规则：累计评分（评分相加）
				String scoreCalcWay = this.getOption().getVariableValue("scorecalcway");
				// scorecalcway is the same for every area. Any value other than SUM, WEIGHT or
				// AVG_WEIGHT matches neither branch, so no range check runs.
				if(ScoreCalcWayEnum.SUM.getValue().equals(scoreCalcWay)){
					checkValid = checkSumLimitScore(dataEntity, conf, evalAreaRecord);
					if(!checkValid){
						break;
					}
				} else if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay) ||
						ScoreCalcWayEnum.AVG_WEIGHT.getValue().equals(scoreCalcWay)){
					//区域计分规则：权重评分（加权得分）或 平均得分（平均分）
					String consistentWithArea = this.getOption().getVariableValue("consistentwitharea");
					// For the weighted branches the area config must carry a scoresystem. The
					// "scoresystem" option must be a parsable long, or Long.parseLong throws.
					DynamicObject areaScoreSystem = conf.getDynamicObject("scoresystem"); //区域评分体系
					Long areaSystemScoreId = areaScoreSystem.getLong("id");
					Long scoreSystemId = Long.parseLong(this.getOption().getVariableValue("scoresystem")); //计分体系

					BigDecimal maxScore = new BigDecimal("100"); //评分上限，默认100
					BigDecimal minScore = new BigDecimal("0"); //评分下限，默认0
					// The area's own score system bounds apply only when consistentwitharea is
					// exactly "0" and the ids differ. For example, if the option scoresystem is 5,
					// the area system id is 7 and consistentwitharea is "0", the area system's
					// minscore and maxscore are used. If the ids are both 5, or the flag is "1",
					// the option values are used instead.
					if("0".equals(consistentWithArea) && !areaSystemScoreId.equals(scoreSystemId)){
						//未与区域保持一致且区域评分体系与计分体系不同时，取区域评分体系的上下限
						maxScore = areaScoreSystem.getBigDecimal("maxscore");
						minScore = areaScoreSystem.getBigDecimal("minscore");
					} else {
						// An empty option keeps the default, so the range may end up mixed, such
						// as 0..80 when only maxscore "80" is given.
						String maxScoreStr = this.getOption().getVariableValue("maxscore");
						if(HRStringUtils.isNotEmpty(maxScoreStr)) maxScore = new BigDecimal(maxScoreStr);
						String minScoreStr = this.getOption().getVariableValue("minscore");
						if(HRStringUtils.isNotEmpty(minScoreStr)) minScore = new BigDecimal(minScoreStr);
					}

					// Stops at the first failing area, giving at most one message per entity.
					checkValid = checkLimitScore(dataEntity, conf, evalAreaRecord, maxScore, minScore);
					if(!checkValid){
						break;
					}

				}
			}
		}
	}

	/**
	 * 累计评分（评分相加）：检查指标评分是否满足指标分值的取值范围
	 * @param dataEntity 当前操作数据
	 * @param conf 区域配置
	 * @param evalAreaRecord 区域评估记录
	 * @return true:满足；false：不满足
	 */
	public Boolean checkSumLimitScore(ExtendedDataEntity dataEntity, DynamicObject conf, DynamicObject evalAreaRecord) {

		boolean isValid = true;

		// Only entryentity rows are checked. Rows with a null soe are skipped.
		DynamicObjectCollection evalRecords = evalAreaRecord.getDynamicObjectCollection("entryentity"); //区域评估记录
		DataEntityPropertyCollection properties = evalRecords.getDynamicObjectType().getProperties();
		//反向积分不校验指标评分取值范围
		boolean reversePoints = conf.getBoolean("reversepoints"); //是否反向积分

		//1.校验是否满足指标评分规则
		if(properties.containsKey("soe") && !reversePoints){
			// A reversed-points area returns true without looking at any rows.
			String areaName = conf.getString("areacustname"); //区域名称

			for(DynamicObject evalRecord : evalRecords) {

				BigDecimal soe = evalRecord.getBigDecimal("soe"); //评分
				if(soe != null){
					String indicatorName = evalRecord.getString("indicator.indctrname"); //指标名称
					// The upper bound is the indicator's indctrscore, or 100 when that is null.
					// The lower bound is always 0. For example, with indctrscore 20, a soe of 25
					// or -1 fails and 20 passes. Both bounds are inclusive.
					BigDecimal maxScore = evalRecord.getBigDecimal("indicator.indctrscore") != null ? evalRecord.getBigDecimal("indicator.indctrscore") : new BigDecimal("100"); //指标总分
					BigDecimal minScore = new BigDecimal("0"); //指标评分下限为0分

					if(soe.compareTo(maxScore) > 0 || soe.compareTo(minScore) < 0){
						// Reports the first failing indicator only; the loop then stops.
						addFatalErrorMessage(dataEntity, ResManager.loadKDString("{0}的指标:{1}的评分范围：{2}~{3}。",
								"EvalGenAreaBizValidator_0", "opmc-epa-opplugin", areaName, indicatorName, minScore, maxScore));
						isValid = false;
						break;
					}
				}
			}
		}
		return isValid;
	}

	/**
	 * 权重评分（加权得分）/平均得分（平均分）：检查指标评分是否在给定的评分上下限内
	 * @param dataEntity 当前操作数据
	 * @param conf 区域配置
	 * @param evalAreaRecord 区域评估记录
	 * @param maxScore 评分上限
	 * @param minScore 评分下限
	 * @return true:满足；false：不满足
	 */
	public Boolean checkLimitScore(ExtendedDataEntity dataEntity, DynamicObject conf, DynamicObject evalAreaRecord, BigDecimal maxScore, BigDecimal minScore) {

		// Same flow as checkSumLimitScore, except that one caller-supplied range applies to every
		// indicator in the area.
		boolean isValid = true;

		DynamicObjectCollection evalRecords = evalAreaRecord.getDynamicObjectCollection("entryentity"); //区域评估记录
		DataEntityPropertyCollection properties = evalRecords.getDynamicObjectType().getProperties();
		//反向积分不校验指标评分取值范围
		boolean reversePoints = conf.getBoolean("reversepoints"); //是否反向积分

		//1.校验是否满足指标评分规则
		if(properties.containsKey("soe") && !reversePoints){
			String areaName = conf.getString("areacustname"); //区域名称

			for(DynamicObject evalRecord : evalRecords) {

				BigDecimal soe = evalRecord.getBigDecimal("soe"); //评分
				if(soe != null){
					String indicatorName = evalRecord.getString("indicator.indctrname"); //指标名称

					// Inclusive bounds. For example, with a range of 0..100, a score of 100 passes
					// and 100.5 fails.
					if(soe.compareTo(maxScore) > 0 || soe.compareTo(minScore) < 0){
						addFatalErrorMessage(dataEntity, ResManager.loadKDString("{0}的指标:{1}的评分范围：{2}~{3}。",
								"EvalGenAreaBizValidator_0", "opmc-epa-opplugin", areaName, indicatorName, minScore, maxScore));
						isValid = false;
						break;
					}
				}
			}
		}
		return isValid;
	}
}
