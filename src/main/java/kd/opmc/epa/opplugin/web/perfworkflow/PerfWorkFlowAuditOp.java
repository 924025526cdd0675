/*
 * Marks a performance workflow operation as an audit in the operation option before the
 * transaction; that is its only behaviour.
 */
package kd.opmc.epa.opplugin.web.perfworkflow;

import kd.bos.entity.plugin.args.BeforeOperationArgs;

/**
 * 绩效工作流审核操作插件
 */
public final class PerfWorkFlowAuditOp extends PerfWorkFlowBaseOp {
    /**
     * 操作执行之前执行的方法
     *
     * @param e 在操作执行事务之前
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        operateOption.setVariableValue("operateType", "audit");
    }
}
