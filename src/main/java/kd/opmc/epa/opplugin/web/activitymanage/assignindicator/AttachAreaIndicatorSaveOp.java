/*
 * After an attach-area indicator is saved, re-saves the evaluation object that owns it through the
 * epa_actevalobj save operation. The parent id arrives in the attachAreaInd_saveObjId variable.
 * endOperationTransaction parses that id, loads the record through the domain service and saves
 * it, skipping quietly whenever an input is missing.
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
import kd.opmc.epa.opplugin.web.activitymanage.assignindicator.validate.AttachAreaIndicatorSaveValidator;

/**
 * 附属领域指标保存插件
 */
public final class AttachAreaIndicatorSaveOp extends HRDataBaseOp {

    /**
     * A single domain service instance is shared by every call of this plugin.
     */
    private static final ActEvalObjManageDomainService DOMAIN_SERVICE = new ActEvalObjManageDomainService();

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new AttachAreaIndicatorSaveValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        OperateOption option = getOption();
        String objIdStr = option.getVariableValue("attachAreaInd_saveObjId", "");
        // A blank, non-numeric or zero id is treated as no parent, so the step returns without
        // error.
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
        // An id with no matching evaluation object also ends the step.
        if (parents == null || parents.length == 0) {
            return;
        }
        OperateOption saveOption = OperateOption.create();
        String isHasRight = option.getVariableValue("ishasright", "");
        // The right flags are copied into the fresh option only when ishasright is exactly true.
        if (HRStringUtils.equals(isHasRight, "true")) {
            saveOption.setVariableValue("ishasright", "true");
            saveOption.setVariableValue("skipCheckDataPermission", "true");
            saveOption.setVariableValue("skipCheckSpecialDataPermission", "true");
        }
        OperationServiceHelper.executeOperate("save", "epa_actevalobj", parents, saveOption);
    }
}
