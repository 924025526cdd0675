/*
 * Submits the calibration task given by the "taskId" option once the operation transaction ends; a
 * missing id is parsed from the default "0".
 */
package kd.opmc.epa.opplugin.web.calibration.task;

import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.calibration.CalibrationTaskApplicationService;

/**
 * 校准组提交
 */
public final class CalibGroupSubmitOp extends HRDataBaseOp {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        String taskId = this.getOption().getVariableValue("taskId", "0");
        CalibrationTaskApplicationService calibrationTaskApplicationService = new CalibrationTaskApplicationService();
        calibrationTaskApplicationService.submitTask(Long.parseLong(taskId));
    }
}
