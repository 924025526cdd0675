/*
 * Submits evaluation objects. Once validation passes, each object is moved to the
 * target-formulated assessment node and status and stamped with the current user and time. The
 * objects are then saved through the application service and passed to updateActivityRecordInfo.
 * onPreparePropertys loads the area entry fields and the activity, group, node and audit fields,
 * so they are present on the loaded objects.
 */
package kd.opmc.epa.opplugin.web.activitymanage.assignindicator;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.opplugin.web.activitymanage.assignindicator.validate.EvaluationObjectValidator;

public final class EvaluationObjectSubmitOp extends HRDataBaseOp {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        args.getFieldKeys().add("areaentry.areareg");
        args.getFieldKeys().add("areaentry.areains");
        args.getFieldKeys().add("areaentry.areaconf");
        args.getFieldKeys().add("activity");
        args.getFieldKeys().add("assgroup");
        args.getFieldKeys().add("assessnode");
        args.getFieldKeys().add("nodestatus");
        args.getFieldKeys().add("modifier");
        args.getFieldKeys().add("modifytime");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        // Only EvaluationObjectValidator is added here; the base class hook is not called first,
        // unlike the other plugins in this package.
        args.addValidator(new EvaluationObjectValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        long userId = RequestContext.get().getCurrUserId();
        // One user id and one timestamp are taken before the loop, so every object in a batch gets
        // the same modifier and modify time.
        Date currentDate = new Date();
        for (DynamicObject dataEntity : dataEntities) {
            dataEntity.set("assessnode", AssessNodeStatusEnum.TARGET_FORMULATED.getNodeId());
            dataEntity.set("nodestatus", AssessNodeStatusEnum.TARGET_FORMULATED.getStatus());
            dataEntity.set("modifier", userId);
            dataEntity.set("modifytime", currentDate);
        }
        ActivityEvaluationObjectApplicationService activityEvaluationObjectApplicationService =  new ActivityEvaluationObjectApplicationService();
        // The save comes before updateActivityRecordInfo, which receives the same updated objects.
        activityEvaluationObjectApplicationService.save(dataEntities);
        activityEvaluationObjectApplicationService.updateActivityRecordInfo(dataEntities);

    }
}
