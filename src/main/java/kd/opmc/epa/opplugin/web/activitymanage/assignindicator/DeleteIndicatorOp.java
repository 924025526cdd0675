/*
 * Removes selected indicator rows from the entryentity entries of each data entity, then saves the
 * entities and recomputes the weights of the owning evaluation object. Option variables drive
 * every phase: onlyValidate stops execution, delInd_selectRows lists the row indexes to remove,
 * delInd_parentObjId names the owner and genAreaInd_scoreCalcWay picks the weight method.
 */
package kd.opmc.epa.opplugin.web.activitymanage.assignindicator;

import java.util.Arrays;
import java.util.Collections;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.domain.activitymanage.service.ActEvalObjManageDomainService;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.epa.opplugin.web.activitymanage.assignindicator.validate.DeleteIndicatorValidator;

/**
 * 删除指标操作插件，校验逻辑在 {@link DeleteIndicatorValidator}，行删除在 {@link #beginOperationTransaction} 内执行；
 * 行删除完成后在 {@link #endOperationTransaction} 中保存数据并重算所属被评对象的指标权重。
 */
public final class DeleteIndicatorOp extends HRDataBaseOp {

    private static final ActEvalObjManageDomainService DOMAIN_SERVICE = new ActEvalObjManageDomainService();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Loads the preinstall, editable and name fields of each entry, so they are present on the
        // entries handed to the validator and to the row removal.
        String prefix = "entryentity" + ".";
        e.getFieldKeys().add(prefix + "ispreinstall");
        e.getFieldKeys().add(prefix + "iseditable");
        e.getFieldKeys().add(prefix + "indctrname");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new DeleteIndicatorValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        String onlyValidate = getOption().getVariableValue("onlyValidate", "false");
        // With onlyValidate set to true the operation is cancelled here, so rows are neither
        // removed nor saved and no weights are recomputed. Any other value, or a missing variable,
        // lets the operation run.
        if (HRStringUtils.equals(onlyValidate, "true")) {
            e.setCancel(true);
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // If no row index can be parsed, there is nothing to delete.
        int[] selectRows = parseSelectRows(getOption().getVariableValue("delInd_selectRows", ""));
        if (selectRows.length == 0) {
            return;
        }
        // The sort is ascending and works on a copy; the loop below walks it from the end, so the
        // highest index goes first. For rows "3,1" on five entries, row 3 is removed and then row
        // 1, and each index still points at the row that was picked.
        int[] sortedRows = Arrays.copyOf(selectRows, selectRows.length);
        Arrays.sort(sortedRows);
        DynamicObject[] dataEntities = e.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        String entryEntityKey = "entryentity";
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObjectCollection entries = dataEntity.getDynamicObjectCollection(entryEntityKey);
            if (entries == null || entries.isEmpty()) {
                continue;
            }
            int size = entries.size();
            // 从大到小删除，避免前面的删除影响后面的行号
            for (int i = sortedRows.length - 1; i >= 0; i--) {
                int rowIndex = sortedRows[i];
                // Indexes outside the current entry count are skipped. size shrinks with each
                // removal, so the bound stays in step with the collection.
                if (rowIndex < 0 || rowIndex >= size) {
                    continue;
                }
                entries.remove(rowIndex);
                size--;
            }
        }
    }

    /**
     * Turns a comma-separated list into row indexes, dropping blank and non-integer tokens. For
     * "2, ,x,5" the four tokens give 2 and 5, and the array is cut to length 2. An empty input
     * gives an empty array.
     */
    private int[] parseSelectRows(String selectRowsStr) {
        if (HRStringUtils.isEmpty(selectRowsStr)) {
            return new int[0];
        }
        String[] tokens = selectRowsStr.split(",");
        int[] rows = new int[tokens.length];
        int idx = 0;
        for (String token : tokens) {
            String trimmed = token.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            try {
                rows[idx] = Integer.parseInt(trimmed);
                idx++;
            } catch (NumberFormatException ignore) {
                // 忽略非法行号
            }
        }
        if (idx == rows.length) {
            return rows;
        }
        return Arrays.copyOf(rows, idx);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        OperateOption option = getOption();
        String parentObjIdStr = option.getVariableValue("delInd_parentObjId", "");
        if (HRStringUtils.isEmpty(parentObjIdStr)) {
            return;
        }
        long parentObjId;
        try {
            parentObjId = Long.parseLong(parentObjIdStr);
        } catch (NumberFormatException ex) {
            return;
        }
        if (parentObjId == 0L) {
            return;
        }
        // An empty, invalid or zero parent id, or one that matches no evaluation object, skips
        // both the save and the recalculation.
        DynamicObject[] parents = DOMAIN_SERVICE.queryActEvalObjByIds(Collections.singletonList(parentObjId));
        if (parents == null || parents.length == 0) {
            return;
        }
        DynamicObject[] dataEntities = e.getDataEntities();
        // The entities, with their rows already removed, are saved before the weights are
        // recomputed for the parent.
        SaveServiceHelper.save(dataEntities);
        String scoreCalcWay = option.getVariableValue("genAreaInd_scoreCalcWay", "");
        ActivityEvaluationObjectApplicationService appService = new ActivityEvaluationObjectApplicationService();
        // Reads the same score calculation variable as the general-area assign save: AVG_WEIGHT
        // averages the weights, and anything else recalculates both weights and scores.
        if (ScoreCalcWayEnum.AVG_WEIGHT.getValue().equals(scoreCalcWay)) {
            appService.averageIndicatorWeight(parentObjId);
        } else {
            appService.updateWeightAndIndctrScore(parentObjId);
        }
    }
}
