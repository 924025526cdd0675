/*
 * Assigns evaluation objects to the group named by the operation option variable mpgroup and then
 * recalculates their performance summary. It loads the group's record from epa_mpgroup and copies
 * that group's rule onto each evaluation object. Records are saved to epa_actevalobj before batch
 * summary calculation runs with the set-group task type. A calculation failure is logged and
 * rethrown with the system error code.
 */
package kd.opmc.epa.opplugin.web.perfsum;

import java.util.ArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.domain.perfsumcal.service.PerfSumCalDomainService;
import kd.opmc.epa.common.enums.activitymanage.PerfSumTaskTypeEnum;
import kd.opmc.epa.opplugin.web.perfsum.validator.EvalObjStatusValidator;

public final class GroupSettingOP extends HRDataBaseOp {

    private static final Log LOG = LogFactory.getLog(GroupSettingOP.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new EvalObjStatusValidator());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        args.getFieldKeys().add("mpgroup");
        args.getFieldKeys().add("mprsource");
        args.getFieldKeys().add("mprealrule");
        args.getFieldKeys().add("assessnode");
        args.getFieldKeys().add("perffile");
        args.getFieldKeys().add("assessstaus");
        args.getFieldKeys().add("perffile");
        args.getFieldKeys().add("perffilev");
        args.getFieldKeys().add("nodestatus");
        args.getFieldKeys().add("ismprmodify");
        args.getFieldKeys().add("mprule");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // When the option has no mpgroup variable, the default string comes back and the check
        // below ends the method without changing anything.
        String groupid = this.getOption().getVariableValue("mpgroup", "88888888");
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("epa_mpgroup");
        DynamicObject mpGroup = serviceHelper.queryOne(Long.valueOf(groupid));
        if ("88888888".equals(groupid)) { return; }
        if (dataEntities.length == 0) { return; }
        int length = dataEntities.length;
        ArrayList<Long> objids = new ArrayList<>();
        for (int i = 0; i < length; i++) {
            DynamicObject obj = dataEntities[i];
            obj.set("mpgroup",Long.valueOf(groupid));
            // The rule fields depend on whether the group has a rule. With a group rule id of 0,
            // ismprmodify becomes false and mprsource is left as it was. With a rule id of 5,
            // ismprmodify becomes true, mprsource becomes "3", and mprealrule becomes 5.
            if (0L == mpGroup.getLong("mprule.id")) {
                obj.set("ismprmodify", false);
            } else {
                obj.set("ismprmodify", true);
                obj.set("mprsource", "3");
            }
            // mprealrule always takes the group's rule id, including 0, and mprule is then cleared
            // to 0, so the record's own rule is replaced by the group's.
            obj.set("mprealrule", mpGroup.get("mprule.id"));
            obj.set("mprule", 0L);
            // Every record in the batch is assigned and queued for recalculation; there is no
            // filtering by current group.
            objids.add((Long) obj.getPkValue());
        }
        HRBaseServiceHelper entityService = new HRBaseServiceHelper("epa_actevalobj");
        // Saving first means the summary calculation reads the new group and rule values.
        entityService.save(dataEntities);
        try {
            LOG.info("设置分组，重新计算开始。");
            PerfSumCalDomainService perfSumCalDomainService = new PerfSumCalDomainService();
            perfSumCalDomainService.batchCalPerfSumData(objids, PerfSumTaskTypeEnum.SET_GROUP);
        } catch (Exception error) {
            LOG.error("汇总计算报错：", error);
            throw new KDException(error, BosErrorCode.systemError);
        }
    }
}
