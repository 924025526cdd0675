/*
 * Checks that the overall score of each sum-type evaluation area falls inside the score range of
 * the evaluation object being scored. It runs only when no earlier validator has reported an
 * error. For each data entity it reads three Base64-serialized option variables: the area
 * evaluation records and the area configurations, both keyed by area config id, and the list of
 * area instances. It keeps the instances that belong to the sum area and passes each one's
 * configuration and record to checkLimitScore. That method fetches the min/max range for the
 * "actevalobj" option and adds a fatal error naming the area when the total is out of range.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evaluate.validate;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.common.constants.AssessRuleConstants;

public class EvalSumAreaBizValidator extends AbstractValidator {
    @Override
    public void validate() {
        ValidateContext validateContext = this.getValidateContext();
        ValidateResultCollection validateResults = validateContext.getValidateResults();
        List<ValidateResult> validateErrors = validateResults.getValidateErrors();
        // Earlier validators in the same context have already reported errors, so this check is
        // skipped and no further messages are added.
        if (!validateErrors.isEmpty()) {
            return;
        }
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // The option variables do not depend on the entity, so every entity is checked against
            // the same area data. If any of the three variables is missing or empty, the entity is
            // skipped without an error.
            String areaEntitiesStr = this.getOption().getVariableValue("areaEntities");
            if(!HRStringUtils.isNotEmpty(areaEntitiesStr)){
                continue;
            }
            Map<Long, DynamicObject> areaEvalRecordMap = (Map<Long, DynamicObject>)
                    SerializationUtils.deSerializeFromBase64(areaEntitiesStr);
            String areaInstancesStr = this.getOption().getVariableValue("areaInstances");
            if(!HRStringUtils.isNotEmpty(areaInstancesStr)){
                continue;
            }
            List<DynamicObject> areaInsList = (List<DynamicObject>) SerializationUtils.deSerializeFromBase64(areaInstancesStr);
            // Only instances whose registered area id equals SUM_AREA_PK are range-checked here;
            // every other area is ignored.
            List<DynamicObject> sumAreaInsList = areaInsList.stream()
                    .filter(area -> AssessRuleConstants.SUM_AREA_PK.equals(area.getLong("areareg.id")))
                    .collect(Collectors.toList());
            String areaConfMapStr = this.getOption().getVariableValue("areaConfMap");
            if(!HRStringUtils.isNotEmpty(areaConfMapStr)){
                continue;
            }
            Map<Long, DynamicObject> areaConfMap = (Map<Long, DynamicObject>)
                    SerializationUtils.deSerializeFromBase64(areaConfMapStr);
            boolean checkValid = true;
            for (DynamicObject sumAreaIns : sumAreaInsList) {
                // The area config id is the shared key: areaConfMap supplies the area's display
                // name and areaEvalRecordMap the scored record for the same area.
                Long areaConfId = sumAreaIns.getLong("areaconf");
                DynamicObject conf = areaConfMap.get(areaConfId);
                //检查得分范围
                DynamicObject evalAreaRecord = areaEvalRecordMap.get(areaConfId);
                checkValid = this.checkLimitScore(dataEntity, conf, evalAreaRecord);
                // The loop stops at the first failing sum area, so an entity gets at most one
                // range message.
                if (!checkValid) {
                    break;
                }
            }
        }
    }

    public Boolean checkLimitScore(ExtendedDataEntity dataEntity, DynamicObject conf, DynamicObject evalRecord){
        boolean isValid = true;
        // The record's type is inspected first, so records whose type has no "ose" (total score)
        // property pass without any lookup.
        DataEntityPropertyCollection properties = evalRecord.getDynamicObjectType().getProperties();
        if (properties.containsKey("ose")) {  //总分
            String areaName = conf.getString("areacustname");
            BigDecimal ose = evalRecord.getBigDecimal("ose");
            // A null total, or a missing "actevalobj" option, also passes the check.
            if (ose != null) {
                String actEvalObjIdStr = this.getOption().getVariableValue("actevalobj");
                if (HRStringUtils.isNotEmpty(actEvalObjIdStr)) {
                    Long actEvalObjId = Long.valueOf(actEvalObjIdStr);
                    //获取评估表评分表上下限
                    ActEvalObjDetailApplicationService actEvalObjDetailApplicationService = new ActEvalObjDetailApplicationService();
                    // The range is fetched from the evaluation object on each call, rather than
                    // from the area configuration.
                    Map<String, BigDecimal> scoreRangeMap = actEvalObjDetailApplicationService.getScoreRangeMap(actEvalObjId);
                    BigDecimal maxScore = scoreRangeMap.get("maxscore");
                    BigDecimal minScore = scoreRangeMap.get("minscore");
                    // Both bounds are inclusive. With minscore 0 and maxscore 100, a total of 100
                    // passes, while 100.5 or -1 adds "{area}的评分范围：0~100。" and returns false.
                    if(ose.compareTo(maxScore) > 0 || ose.compareTo(minScore) < 0){
                        this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("{0}的评分范围：{1}~{2}。","EvalSumAreaBizValidator_0","opmc-epa-opplugin", new Object[]{areaName, minScore, maxScore}));
                        isValid = false;
                    }
                }
            }
        }
        return isValid;
    }
}
