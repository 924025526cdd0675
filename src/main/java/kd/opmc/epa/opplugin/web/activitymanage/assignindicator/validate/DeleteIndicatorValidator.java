/*
 * Validates deleting indicator rows from the entry entity of each data entity. First, outside a
 * task page, an evaluation object in the target-formulating status blocks the whole batch and ends
 * validation. Otherwise the selected rows are parsed from delInd_selectRows and picked from each
 * entity's entries, or all rows are used when no selection is given. A row that is preset by its
 * group, or that is not editable on a task page, adds one error and stops the scan of that entity.
 * All context comes from delInd_ option variables.
 */
package kd.opmc.epa.opplugin.web.activitymanage.assignindicator.validate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.activitymanage.service.ActEvalObjManageDomainService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;

/**
 * 【DeleteIndicatorValidator：删除指标保存校验器】
 *
 * <p>校验规则口径：</p>
 * <ol>
 *     <li>任务ID（{@code delInd_taskId}）为空时，校验制定对象（{@code delInd_parentObjId}）的节点状态：
 *         节点状态为“制定目标”时 —— 不能删除指标，给出错误提示
 *         “该制定对象已启动或已完成指标制定，不支持删除指标。”</li>
 *     <li>分组预设的指标不能删除。</li>
 *     <li>任务页面下，不可编辑的指标不能删除。</li>
 * </ol>
 *
 * <p>数据来源：</p>
 * <ul>
 *     <li>当前制定对象ID —— {@code option}中key为{@code delInd_parentObjId}。</li>
 *     <li>删除时所选指标行索引 —— {@code option}中key为{@code delInd_selectRows}，
 *         为以逗号分隔的0-based索引串；若为空，则按整批校验。</li>
 * </ul>
 */
public class DeleteIndicatorValidator extends AbstractValidator {

    private final static ActEvalObjManageDomainService DOMAIN_SERVICE = new ActEvalObjManageDomainService();

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        OperateOption option = this.getOption();


        String taskIdStr = option.getVariableValue("delInd_taskId", "");
        // Being on a task page has two effects: it skips the node-status block and it turns on the
        // editability check for each row.
        boolean isTaskPage = !HRStringUtils.isEmpty(taskIdStr);
        // 1. 非任务页面时校验节点状态
        if (!isTaskPage) {
            if (shouldBlockByNodeStatus(option)) {
                String errMsg = ResManager.loadKDString("该制定对象已启动或已完成指标制定，不支持删除指标。",
                        "DeleteIndicatorValidator_1", "opmc-epa-opplugin");
                for (ExtendedDataEntity ede : dataEntities) {
                    this.addFatalErrorMessage(ede, errMsg);
                }
                // Returning here skips the per-row checks, so a blocked batch gets only the status
                // message.
                return;
            }
        }

        // 2. 逐行校验所选指标，每个数据包最多提示一条错误
        // 2.1 分组预设（ispreinstall）的指标不支持删除
        // 2.2 任务页面下，不可编辑（iseditable）的指标删除失败
        // 2.3 提示文案取 entry 下「指标」（indctrname）。
        List<Integer> selectRows = parseSelectRows(option);
        for (ExtendedDataEntity ede : dataEntities) {
            DynamicObject mainDy = ede.getDataEntity();
            DynamicObjectCollection entries = mainDy.getDynamicObjectCollection("entryentity");
            if (entries == null || entries.isEmpty()) {
                continue;
            }
            for (DynamicObject row : pickRows(entries, selectRows)) {
                if (row.getBoolean("ispreinstall")) {
                    this.addFatalErrorMessage(ede, ResManager.loadKDString(
                            "分组预设的指标不支持删除。", "DeleteIndicatorValidator_2",
                            "opmc-epa-opplugin"));
                    // The break limits each entity to one message, even when several selected rows
                    // break the rules.
                    break;
                }
                if (isTaskPage && !isRowEditable(row)) {
                    String indctrName = row.getString("indctrname");
                    this.addFatalErrorMessage(ede, ResManager.loadKDString(
                            "指标“{0}”已设置为不支持修改，删除失败。",
                            "DeleteIndicatorValidator_3", "opmc-epa-opplugin", indctrName));
                    break;
                }
            }
        }
    }

    /**
     * 解析删除时所选指标行索引。
     *
     * <p>来源于 {@code option} 的 {@code delInd_selectRows}，为逗号分隔串。
     * 未传入时返回空列表，后续校验按整批处理；非法索引被忽略。</p>
     */
    private List<Integer> parseSelectRows(OperateOption option) {
        String selectRowsStr = option.getVariableValue("delInd_selectRows", "");
        if (HRStringUtils.isEmpty(selectRowsStr)) {
            return Collections.emptyList();
        }
        // Example: "0, 2,x" splits into "0", " 2" and "x"; the first two are trimmed and parsed,
        // "x" is skipped, and the result is [0, 2].
        String[] parts = selectRowsStr.split(",");
        List<Integer> rows = new ArrayList<>(parts.length);
        for (String part : parts) {
            String trimmed = part.trim();
            if (HRStringUtils.isEmpty(trimmed)) {
                continue;
            }
            try {
                // Negative numbers parse here; pickRows drops them later together with indices
                // that are out of range.
                rows.add(Integer.parseInt(trimmed));
            } catch (NumberFormatException ignore) {
                // 忽略非法索引，不中断校验
            }
        }
        return rows;
    }

    /**
     * 按索引选取待校验的指标行；索引集合为空或为 {@code null} 时返回整批。
     */
    private List<DynamicObject> pickRows(DynamicObjectCollection entries, List<Integer> selectRows) {
        if (selectRows == null || selectRows.isEmpty()) {
            // Returns a new list, so the scan never walks the entry collection directly.
            return new ArrayList<>(entries);
        }
        List<DynamicObject> picked = new ArrayList<>(selectRows.size());
        int total = entries.size();
        for (Integer idx : selectRows) {
            // Example: 3 entries with selection [0, 5, -1] keep only row 0. If every index is
            // invalid the result is empty and no row is checked, which is not the same as falling
            // back to the whole batch.
            if (idx == null || idx < 0 || idx >= total) {
                continue;
            }
            picked.add(entries.get(idx));
        }
        return picked;
    }

    /**
     * 判定指标行是否可编辑：无 iseditable 字段、值为空或为“1”时视为可编辑。
     */
    private boolean isRowEditable(DynamicObject rowDy) {
        // The field is looked up in the row's entity type before it is read, so rows whose type
        // has no iseditable property count as editable.
        boolean existField = rowDy.getDataEntityType().getProperties().stream().anyMatch(
                property -> HRStringUtils.equals(property.getName(), "iseditable"));
        if (!existField) {
            return true;
        }
        String isEditable = rowDy.getString("iseditable");
        if (HRStringUtils.isEmpty(isEditable)) {
            return true;
        }
        // Any non-empty value other than "1", such as "0", makes the row non-editable.
        return HRStringUtils.equals(isEditable, "1");

    }

    /**
     * 判定是否需要按节点状态阻断删除。
     *
     * <p>取 {@code delInd_parentObjId}（制定对象ID）查询评核对象，读取
     * {@code nodestatus}；处于“制定目标”状态时阻断。</p>
     *
     * @param option 操作选项（含 {@code delInd_parentObjId}）
     * @return true 表示应阻断删除；false 表示放行
     */
    private boolean shouldBlockByNodeStatus(OperateOption option) {
        // A missing, unparseable or zero id, or an object that cannot be found, lets the delete
        // through; only a found object whose status equals the target-formulating status blocks
        // it.
        String parentObjIdStr = option.getVariableValue("delInd_parentObjId", "");
        if (HRStringUtils.isEmpty(parentObjIdStr)) {
            return false;
        }
        long parentObjId;
        try {
            parentObjId = Long.parseLong(parentObjIdStr);
        } catch (NumberFormatException ex) {
            return false;
        }
        if (parentObjId == 0L) {
            return false;
        }
        DynamicObject[] dynamicObjects = DOMAIN_SERVICE.queryActEvalObjByIds(
                Collections.singletonList(parentObjId));
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return false;
        }
        String nodeStatus = dynamicObjects[0].getString("nodestatus");
        return HRStringUtils.equals(nodeStatus, AssessNodeStatusEnum.TARGET_FORMULATING.getStatus());
    }
}
