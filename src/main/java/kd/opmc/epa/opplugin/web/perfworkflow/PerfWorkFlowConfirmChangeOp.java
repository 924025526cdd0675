/*
 * Confirm-change operation plugin that adds no behaviour of its own; before the transaction it
 * only calls the base class step.
 */
package kd.opmc.epa.opplugin.web.perfworkflow;

import kd.bos.entity.plugin.args.BeforeOperationArgs;

/**
 * 绩效工作流确认变更按钮处理操作类
 */
public class PerfWorkFlowConfirmChangeOp extends PerfWorkFlowBaseOp{

    /**
     * 操作执行之前执行的方法
     *
     * @param e 在操作执行事务之前
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

    }


}
