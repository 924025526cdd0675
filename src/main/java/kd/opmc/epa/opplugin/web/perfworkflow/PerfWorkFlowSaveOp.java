/*
 * Before a performance workflow is saved, this reads the epa_perfworkflow base-data settings to
 * decide whether the save counts as an audit. It then evicts the workflow engine cache for every
 * flow id in the saved flow entries.
 */
package kd.opmc.epa.opplugin.web.perfworkflow;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.hr.hbp.business.util.HRBaseDataConfigUtil;
import kd.opmc.pbs.common.utils.WorkflowCacheService;

/**
 * PerfWorkFlowSaveOp
 * @description: 绩效工作流保存操作执行逻辑层业务处理操作类
 */
public final class PerfWorkFlowSaveOp extends PerfWorkFlowBaseOp {

    /**
     * 操作执行之前执行的方法
     *
     * @param e 在操作执行事务之前
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        Map<String, Object> status = HRBaseDataConfigUtil.getStatus("epa_perfworkflow");
        //检查是否需要审核
        boolean auditcheck = (boolean) status.get("auditcheck");
        //根据是否审核设置不同的操作标识到此次操作的option中，传递给PerfWorkFlowBaseOp插件
        //用于判断此次操作是否开启了审核
        operateOption.setVariableValue("operateType", !auditcheck ? "audit" : "save");
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObjectCollection dynamicObjects = (DynamicObjectCollection) dataEntity.get("flowentry");
            if (dynamicObjects != null) {
                // Every entry's flow id is evicted, including entries flagged as deleted.
                List<Long> flowIds = dynamicObjects.stream().map(data -> data.getLong("flowid")).collect(Collectors.toList());
                if (flowIds != null) {
                    for (Long flowId : flowIds) {
                        // 清除流程引擎服务类缓存
                        WorkflowCacheService.remove(flowId);
                    }
                }
            }
        }
    }

}
