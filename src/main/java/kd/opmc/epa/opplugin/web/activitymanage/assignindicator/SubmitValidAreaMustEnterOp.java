/*
 * A submit operation that checks required area fields. onPreparePropertys loads the indicator and
 * key action names, the editable flag and any extra field keys the caller sends as JSON.
 * SubmitValidAreaMustEnterValidator is registered as the check for these fields, and
 * afterExecuteOperationTransaction can replace the result message with custom text.
 */
package kd.opmc.epa.opplugin.web.activitymanage.assignindicator;

import com.alibaba.fastjson.JSON;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.opplugin.web.activitymanage.assignindicator.validate.SubmitValidAreaMustEnterValidator;

/**
 * 提交时校验领域必填项
 */
public final class SubmitValidAreaMustEnterOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("indctrname");
        e.getFieldKeys().add("keyactname");
        e.getFieldKeys().add("iseditable");
        OperateOption option = getOption();
        String mustInputJson = option == null
                ? ""
                : option.getVariableValue("submitValid_mustInputFields", "");
        if (HRStringUtils.isEmpty(mustInputJson)) {
            return;
        }
        // The variable holds a JSON array of field keys. For ["remark","target"] both keys join
        // the load list, blank entries are skipped, and an empty array or empty variable adds
        // nothing beyond the three fixed keys.
        List<String> mustInputFieldList = JSON.parseObject(mustInputJson, List.class);
        if (HRCollUtil.isEmpty(mustInputFieldList)) {
            return;
        }
        for (String field : mustInputFieldList) {
            if (HRStringUtils.isEmpty(field)) {
                continue;
            }
            e.getFieldKeys().add(field);
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new SubmitValidAreaMustEnterValidator());
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        OperationResult result = getOperationResult();
        if (result == null) {
            return;
        }
        String areaCustName = getOption().getVariableValue("submitValid_areaCustName", "");
        // When submitValid_areaCustName is set, its text replaces the message of the operation
        // result. An empty value leaves the existing message untouched.
        if (!HRStringUtils.isEmpty(areaCustName)) {
            result.setMessage(areaCustName);
        }
    }
}
