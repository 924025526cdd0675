/*
 * After an assigned sub-area indicator is saved, re-saves the evaluation object that owns it, so
 * the parent goes through its own save operation. The caller passes the parent id in the
 * addSubAreaInd_objId variable. endOperationTransaction reads that id, loads the record through
 * the domain service and runs the epa_actevalobj save. Any missing or unusable input ends the step
 * quietly, without failing the save that has already run.
 */
package kd.opmc.epa.opplugin.web.activitymanage.assignindicator;

import java.util.Collections;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.domain.activitymanage.service.ActEvalObjManageDomainService;
import kd.opmc.epa.opplugin.web.activitymanage.assignindicator.validate.AssignAddSubAreaIndicatorSaveValidator;

/**
 * 指派子领域指标保存后，重新保存所属被评对象
 */
public final class AssignAddSubAreaIndicatorSaveOp extends HRDataBaseOp {

    /**
     * One instance is shared by every call of this plugin.
     */
    private static final ActEvalObjManageDomainService DOMAIN_SERVICE = new ActEvalObjManageDomainService();

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new AssignAddSubAreaIndicatorSaveValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        OperateOption option = getOption();
        String objIdStr = option.getVariableValue("addSubAreaInd_objId", "");
        // An empty, non-numeric or zero id means no parent was given, so the re-save is skipped.
        if (HRStringUtils.isEmpty(objIdStr)) {
            return;
        }
        long objId;
        try {
            objId = Long.parseLong(objIdStr);
        } catch (NumberFormatException ex) {
            return;
        }
        if (objId == 0L) {
            return;
        }
        DynamicObject[] parents = DOMAIN_SERVICE.queryActEvalObjByIds(Collections.singletonList(objId));
        // Nothing is saved if the id matches no evaluation object.
        if (parents == null || parents.length == 0) {
            return;
        }
        OperateOption saveOption = OperateOption.create();
        String isHasRight = option.getVariableValue("ishasright", "");
        // Only the exact string true forwards the right flags. The nested save gets a new option,
        // so no other variable of this operation reaches it.
        if (HRStringUtils.equals(isHasRight, "true")) {
            saveOption.setVariableValue("ishasright", "true");
            saveOption.setVariableValue("skipCheckDataPermission", "true");
            saveOption.setVariableValue("skipCheckSpecialDataPermission", "true");
        }
        OperationServiceHelper.executeOperate("save", "epa_actevalobj", parents, saveOption);
    }
}
