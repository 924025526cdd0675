/*
 * Save operation for indicator score records. Before the transaction, it copies the administrative
 * organization id and employee id from each record's referenced evaluation object onto the
 * record's own fields. After the transaction, it passes all saved records to the indicator score
 * import service for score processing.
 */
package kd.opmc.epa.opplugin.web.activitymanage.importindsoi;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.activitymanage.IndicatorScoreImportApplicationService;

/**
 * 指标评分保存操作
 */
public final class IndScoreSavaOp extends HRDataBaseOp {

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            // The ids are read through the actevalobj reference path, so each record keeps flat
            // copies of its evaluation object's organization and employee.
            dataEntity.set("affiliateadminorg",dataEntity.getLong("actevalobj.affiliateadminorg.id"));
            dataEntity.set("employee",dataEntity.getLong("actevalobj.employee.id"));
        }

    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        IndicatorScoreImportApplicationService indicatorScoreImportApplicationService
            = new IndicatorScoreImportApplicationService();
        // This runs after the save transaction, so the service receives records that already hold
        // the ids copied in the before step.
        indicatorScoreImportApplicationService.processScoreOfIndicator(dataEntities);
    }
}
