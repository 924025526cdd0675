/*
 * Disable operation: loads schstatus with the records, sets it to "20" on each one before the
 * transaction, and saves the whole batch through AssessSchemeApplicationService.
 */
package kd.opmc.epa.opplugin.web.scheme;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.scheme.AssessSchemeApplicationService;

/**
 * <p>
 * 方案基本信息 停用操作插件
 * </p>
 */
public final class SchemeBaseInfoStopOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        // Adds schstatus to the loaded fields so that the later set has a loaded property to
        // write.
        fieldKeys.add("schstatus");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        super.beforeExecuteOperationTransaction(args);
        DynamicObject[] dataEntities = args.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            dataEntity.set("schstatus","20");
        }
        AssessSchemeApplicationService assessSchemeApplicationService = new AssessSchemeApplicationService();
        // Saves explicitly, once, after the status has been set on every entity.
        assessSchemeApplicationService.save(dataEntities);
    }
}
