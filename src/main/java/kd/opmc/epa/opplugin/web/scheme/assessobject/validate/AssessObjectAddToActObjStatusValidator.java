/*
 * Flags each assess object whose performance file has archive status "2" and attaches the message
 * built by recordPerfileStopMessage. No activity data or options are read; each data entity is
 * checked on its own, and objects with any other status pass without a message.
 */
package kd.opmc.epa.opplugin.web.scheme.assessobject.validate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.utils.ActivityManageUtils;

/**
 * @Description 考核对象新增到考核对象之前，绩效档案是停用的给出提示
 */
public class AssessObjectAddToActObjStatusValidator extends AbstractValidator {

    @Override
    public boolean isAddBillNoForContent() {
        return false;
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject assessObj = dataEntity.getDataEntity();
            if (HRStringUtils.equals(assessObj.getString("perfile.archivesstatus"), "2")) {
                addErrorMessage(dataEntity,
                        ActivityManageUtils.recordPerfileStopMessage(assessObj));
            }
        }
    }
}
