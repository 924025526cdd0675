/*
 * Warns on submit about entry rows that leave a required field blank. validate reads the required
 * field keys as a JSON array from the submitValid_mustInputFields option, and the node type id and
 * reviewer-edit flag from two more options. skipRow then decides for each row whether the check
 * applies, and isEmpty decides for each field whether its value counts as filled. When there are
 * no entities, the option is missing or the list is empty, nothing is checked.
 */
package kd.opmc.epa.opplugin.web.activitymanage.assignindicator.validate;

import com.alibaba.fastjson.JSON;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.common.constants.NodeTypeConstants;

/**
 * 领域配置提交校验器。
 * 根据操作参数中的必录字段规则，检查单据分录中是否按节点类型正确填写；
 * 不符合要求时给出提示。
 *
 * @描述: 领域配置提交必填校验
 */
public class SubmitValidAreaMustEnterValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }

        OperateOption option = getOption();
        String mustInputJson = option.getVariableValue("submitValid_mustInputFields", "");
        if (HRStringUtils.isEmpty(mustInputJson)) {
            return;
        }
        // The option must hold a JSON array whose elements are field keys of the entry rows.
        List<String> mustInputFieldList = JSON.parseObject(mustInputJson, List.class);
        if (HRCollUtil.isEmpty(mustInputFieldList)) {
            return;
        }

        String nodeTypeIdStr = option.getVariableValue("submitValid_nodeTypeId", "");
        Long nodeTypeId = parseLongOrNull(nodeTypeIdStr);
        boolean reviewerCanEdit = Boolean.parseBoolean(option.getVariableValue("submitValid_reviewerCanEdit", "false"));
        String formId = this.getEntityKey();
        // Attach-area forms name a row by keyactname and never filter rows by iseditable; other
        // forms use indctrname.
        boolean isAttach = HRStringUtils.equals(formId, "epa_attachareains_assign");
        // seq runs across all entities and rows, so warnings are numbered 1, 2, 3... over the
        // whole submit. Each failing row gets one warning, because the field loop breaks after the
        // first blank field.
        int seq = 0;

        for (ExtendedDataEntity ede : dataEntities) {
            DynamicObject mainDy = ede.getDataEntity();
            DynamicObjectCollection entries = mainDy.getDynamicObjectCollection("entryentity");
            if (entries == null || entries.isEmpty()) {
                continue;
            }
            for (DynamicObject rowDy : entries) {
                if (skipRow(rowDy, nodeTypeId, reviewerCanEdit, isAttach, formId)) {
                    continue;
                }
                for (String field : mustInputFieldList) {
                    if (isEmpty(rowDy.get(field))) {
                        seq++;
                        String indctrName = isAttach ? rowDy.getString("keyactname") : rowDy.getString("indctrname");
                        this.addWarningMessage(ede,
                                ResManager.loadKDString("{0}.指标“{1}”存在必填项未填写。", "SubmitValidAreaMustEnterValidator_1", "opmc-epa-opplugin",
                                        seq, indctrName));
                        break;
                    }
                }
            }
        }
    }

    /**
     * 判断当前分录行是否跳过必填检查（不参与本次校验）。
     * 规则：确认节点整行跳过、审核节点且审核人不可编辑时跳过；非附加表单时根据 iseditable 跳过不可编辑行。
     */
    private boolean skipRow(DynamicObject rowDy, Long nodeTypeId, boolean reviewerCanEdit, boolean isAttach, String formId) {
        // A missing or unparsable node type id skips both node rules and leaves only the
        // iseditable rule.
        if (nodeTypeId != null) {
            if (NodeTypeConstants.INDICATOR_CONFIRM.equals(nodeTypeId)) {
                return true;
            }
            if (NodeTypeConstants.INDICATOR_AUDIT.equals(nodeTypeId) && !reviewerCanEdit) {
                return true;
            }
        }
        if (!isAttach) {
            // Not every entry type defines iseditable, so getBoolean is only called after the
            // property has been found on the row's type.
            boolean existField = rowDy.getDataEntityType().getProperties().stream()
                    .anyMatch(property -> HRStringUtils.equals(property.getName(), "iseditable"));
            if (existField && !rowDy.getBoolean("iseditable")) {
                return true;
            }
        }
        return false;
    }

    /**
     * 将字符串解析为 Long，空串或非法格式返回 null。
     */
    private static Long parseLongOrNull(String s) {
		if (HRStringUtils.isEmpty(s)) {
	        return null;
        }
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException ex) {
            return null;
	    }
    }

    /**
     * 判断值是否为空。
     */
    private static boolean isEmpty(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof DynamicObject) {
            // A reference field counts as blank when its object has id 0.
            return ((DynamicObject) obj).getLong("id") == 0L;
        }
        if (obj instanceof String) {
            return ((String) obj).trim().isEmpty();
        }
        if (obj instanceof OrmLocaleValue) {
            String s = obj.toString();
            // Multi-language text is judged by its toString form, trimmed.
            return s == null || s.trim().isEmpty();
        }
        // Numbers, booleans, dates and other types always count as filled, so a value of 0 passes.
        return false;
    }
}
