/*
 * Runs the batch archive operation on completed assessment objects. onPreparePropertys loads every
 * field of the epa_actevalobj entity so that the validator and the service receive fully loaded
 * rows. onAddValidators adds EvalObjectFileValidator to reject rows that may not be archived.
 * beginOperationTransaction then passes the rows, together with a single activity id, to
 * AssessActivityApplicationService.fileActivity inside the operation's transaction.
 */
package kd.opmc.epa.opplugin.web.activitymanage.complete;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.opplugin.web.activitymanage.complete.validator.EvalObjectFileValidator;

/**
 * 考核完成单-批量归档按钮;
 * 更新考核活动、考核对象数据
 */
public final class EvalObjectFileOp extends HRDataBaseOp{

    private static final Log LOGGER = LogFactory.getLog(EvalObjectFileOp.class);

    /**
     * 准备需要填充的属性列表
     * @param e
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e){
        List<String> fieldKeys = e.getFieldKeys();
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("epa_actevalobj");
        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        fieldKeys.addAll(new ArrayList<String>(allFields.keySet()));
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs args) {
        args.addValidator(new EvalObjectFileValidator());
    }

    /**
     * 取得考核活动ID后执行归档业务处理
     * @param e
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // 获取考核对象数据
        DynamicObject[] dataEntities = e.getDataEntities();
        // 获取考核活动ID
        Long activityId = dataEntities[0].getLong("activity.id");
        // The activity id is read from the first row only, so all rows in one call are treated as
        // belonging to that activity. When the flattened activity.id is 0, the activity reference
        // object is read instead; if that is also null, the id stays 0.
        if (activityId == 0) {
            DynamicObject activityObj = dataEntities[0].getDynamicObject("activity");
            if (activityObj!=null){
                activityId = activityObj.getLong("id");
            }
        }

        // 归档考核活动及考核对象
        AssessActivityApplicationService applicationService = new AssessActivityApplicationService();
        applicationService.fileActivity(dataEntities,activityId);
    }
}
