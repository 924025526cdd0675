/*
 * Removes evaluation objects from their group and then recalculates their performance summary. It
 * loads the grouping and rule fields and registers the evaluation-object status validator. Inside
 * the transaction it resets the group-related fields on each grouped record, saves all records,
 * and passes the ids of the reset records to batch summary calculation with the cancel-group task
 * type. A failure in the calculation is logged and rethrown as a business exception.
 */
package kd.opmc.epa.opplugin.web.perfsum;

import java.util.ArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.domain.perfsumcal.service.PerfSumCalDomainService;
import kd.opmc.epa.common.enums.activitymanage.PerfSumTaskTypeEnum;
import kd.opmc.epa.opplugin.web.perfsum.validator.EvalObjStatusValidator;

public final class GroupRemoveOP extends HRDataBaseOp {

    private static final Log LOG = LogFactory.getLog(GroupRemoveOP.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        args.getFieldKeys().add("mpgroup");
        args.getFieldKeys().add("assessstaus");
        args.getFieldKeys().add("assessnode");
        args.getFieldKeys().add("perffile");
        args.getFieldKeys().add("nodestatus");
        args.getFieldKeys().add("ismprmodify");
        args.getFieldKeys().add("mprsource");
        args.getFieldKeys().add("mprealrule");
    }


    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new EvalObjStatusValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // An empty batch returns before anything is saved or recalculated.
        if (dataEntities.length == 0) { return; }
        int length = dataEntities.length;
        ArrayList<Long> objids = new ArrayList<>();
        for (int i = 0; i < length; i++) {
            DynamicObject obj = dataEntities[i];
            // Only records that currently carry a group are reset and queued for recalculation;
            // records with a null mpgroup keep their values and are still included in the save
            // below.
            if (obj.get("mpgroup") != null) {
                obj.set("mpgroup", 0L);
                obj.set("mprealrule", 0L);
                obj.set("ismprmodify", false);
                obj.set("mprsource", "2");
                // The primary key is cast to Long, so the ids handed to the calculation are the
                // evaluation-object keys of the reset records only.
                objids.add((Long) obj.getPkValue());
            }
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("epa_actevalobj");
        // The reset values are saved before the recalculation runs, so the calculation works on
        // records that are already ungrouped.
        serviceHelper.save(dataEntities);
        try {
            PerfSumCalDomainService perfSumCalDomainService = new PerfSumCalDomainService();
            LOG.info("取消分组，重新计算开始。");
            // If no loaded record had a group, objids is empty and the call receives an empty
            // list.
            perfSumCalDomainService.batchCalPerfSumData(objids, PerfSumTaskTypeEnum.CANCEL_GROUP);
        } catch (Exception error) {
            LOG.error("汇总计算报错：", error);
            // The exception is wrapped with the system error code so the failure reaches the
            // operation instead of ending at the log.
            throw new KDBizException(error, BosErrorCode.systemError);
        }
    }
}
