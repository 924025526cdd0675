/*
 * Blocks saving an evaluation activity when its execute scheme already has an activity for the
 * same assessment period. Each entity's executescheme reference is read. Entities without one are
 * skipped. Otherwise the activity service is asked whether an activity exists for the scheme id,
 * the year date and this record's id, and a hit adds a localized error naming the scheme.
 */
package kd.opmc.epa.opplugin.web.activity.validator;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;

public class EvaluationActivitySaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        // One service instance is created per validation run and reused for every entity in the
        // batch.
        AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            DynamicObject executeSchemeDy = dataEntity.getDynamicObject("executescheme");
            // An id of 0 is handled like a missing reference, so the duplicate check never runs
            // against an empty scheme.
            if(executeSchemeDy == null || executeSchemeDy.getLong("id") == 0l){
                // 选择方案为空
                continue;
            }
            long executeSchemeId = executeSchemeDy.getLong("id");
            Date year = dataEntity.getDate("year");
            boolean existActivityByExecuteScheme =
                assessActivityApplicationService.isExistActivityByExecuteSchemeId(executeSchemeId, year, dataEntity.getLong("id"));
            if(existActivityByExecuteScheme){
                String errorMessage =
                    String.format(
                        ResManager.loadKDString("考核执行计划“%s”已生成当前“考核周期”的考核活动，请检查后重试。",
                            "EvaluationActivitySaveValidator_1", "opmc-epa-formplugin"),
                        executeSchemeDy.getString("name"));
                // The error is attached to this entity only, and the loop goes on checking the
                // remaining entities.
                addErrorMessage(extendedDataEntity, errorMessage);
            }
        }
    }
}
