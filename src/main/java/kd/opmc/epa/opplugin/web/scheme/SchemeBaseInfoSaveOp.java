/*
 * Before the save transaction, copies createorg into org and useorg and moves endyear to December
 * 31 of the same year. After the transaction ends, it creates default object-scope data for each
 * scheme that has none yet.
 */
package kd.opmc.epa.opplugin.web.scheme;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.scheme.ObjectScopeApplicationService;

/**
 * <p>
 * 方案基本信息 保存操作插件
 * </p>
 */
public final class SchemeBaseInfoSaveOp extends HRDataBaseOp {

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        super.beforeExecuteOperationTransaction(args);
        DynamicObject[] dataEntities = args.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            // Both org fields always follow createorg and overwrite any value already set.
            dataEntity.set("org",dataEntity.get("createorg"));
            dataEntity.set("useorg",dataEntity.get("createorg"));
            Date endYear = dataEntity.getDate("endyear");
            if (!HRObjectUtils.isEmpty(endYear)) {
                // 结束年份统一取当年最后一天
                LocalDate localDate = endYear.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
                // Keeps only the year. Any day of year Y becomes December 31 of year Y, at
                // midnight in the system default zone, the same zone used for the conversion in.
                LocalDate endLocalDate = localDate.withMonth(12).withDayOfMonth(31);
                Date endDate = Date.from(endLocalDate.atStartOfDay(ZoneId.systemDefault()).toInstant());
                dataEntity.set("endyear",endDate);
            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        ObjectScopeApplicationService objectScopeApplicationService = new ObjectScopeApplicationService();
        for (DynamicObject dataEntity : args.getDataEntities()) {
            Long schemeId = dataEntity.getLong("id");
            int count = objectScopeApplicationService.queryCountBySchemeId(schemeId);
            // A zero count means no scope rows exist for the scheme, so defaults are generated on
            // the first save; later saves find rows and skip this.
            if (count == 0) {
                objectScopeApplicationService.generateDefaultData(schemeId);
            }
        }
    }
}
