/*
 * Rolls back a calibration group in two phases. Before the transaction, the task given by "taskId"
 * is rolled back with a reason; a reason in multilingual JSON is reduced to the current language's
 * text. After the transaction, the task's calibration records are removed and the score and level
 * of the group given by "pkId" are synced again.
 */
package kd.opmc.epa.opplugin.web.calibration.task;

import com.alibaba.fastjson.JSON;

import java.util.Collections;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.calibration.CalibGroupApplicationService;
import kd.opmc.epa.business.application.service.calibration.CalibrationTaskApplicationService;

/**
 * 校准组数据回退
 */
public final class CalibGroupRollBackOp extends HRDataBaseOp {

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // The default "0" makes a missing taskId parse as task 0 instead of throwing.
        String taskId = this.getOption().getVariableValue("taskId", "0");
        this.getOption().getVariableValue("pkId");
        String reason = this.getOption().getVariableValue("reason");
        if (HRStringUtils.isNotEmpty(reason)) {
            // 回退原因是多语言格式字符串,取出当前语言的内容  L[{"zh_CN":"权限测试","zh_TW":"權限測試","zh_HK":"權限測試","en_US":"Test permissions"}]
            LocaleString reasonMulti = JSON.parseObject(reason, LocaleString.class);
            reason = reasonMulti.getLocaleValue();
        }
        CalibrationTaskApplicationService calibrationTaskApplicationService = new CalibrationTaskApplicationService();
        calibrationTaskApplicationService.rollbackTask(Long.parseLong(taskId),reason);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        String taskId = this.getOption().getVariableValue("taskId", "0");
        // pkId must be a numeric string, because Long.valueOf throws on null or non-numeric text.
        String calibGroupId= this.getOption().getVariableValue("pkId");
        CalibGroupApplicationService calibGroupApplicationService = new CalibGroupApplicationService();
        // Records are removed before the sync, so the sync runs without this task's records.
        calibGroupApplicationService.removeCalibRecordByTaskId(Long.parseLong(taskId));
        calibGroupApplicationService.synCalibTaskScoreAndLevel(Collections.singletonList(Long.valueOf(calibGroupId)));

    }
}
