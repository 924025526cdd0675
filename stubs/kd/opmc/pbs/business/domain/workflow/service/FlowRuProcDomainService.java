/*
 * Replacement of the performance base-settings application (workflow), not this project's code.
 */
package kd.opmc.pbs.business.domain.workflow.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuProcStatusEnum;
import kd.sdk.opmc.pbs.business.workflow.model.FlowCommonResultBo;

/** Checks on runtime processes before they start. */
public class FlowRuProcDomainService {

    /**
     * For each process (id 0 skipped), whether every role of every node of its flow finds a
     * handler for its object; the messages are keyed by the object id, code "-1" when one fails.
     */
    public FlowCommonResultBo verifyHandlerBeforeStartProcess(List<Long> flowInsIds) {
        FlowCommonResultBo result = new FlowCommonResultBo();
        for (Long procId : flowInsIds) {
            DynamicObject proc = procId == null || procId == 0L ? null : DataStore.get().load(FlowRuntime.PROC, procId);
            if (proc == null) {
                continue;
            }
            long objId = proc.getLong("actevalobj.id");
            DynamicObject obj = DataStore.get().loadById(objId);
            for (DynamicObject node : FlowRuntime.defNodes(proc.getLong("flowv.id"))) {
                for (DynamicObject roleDef : node.getDynamicObjectCollection("roleentry")) {
                    if (FlowRuntime.resolveHandlers(roleDef, obj).isEmpty()
                            && FlowRuntime.presetHandlers(FlowRuntime.presetRole(proc, roleDef),
                                    FlowRuntime.taskEntityOf(proc.getString("workflowtype"))).isEmpty()) {
                        result.setCode("-1");
                        result.getMsgMap().computeIfAbsent(objId, k -> new ArrayList<>()).add(Collections.singletonMap(
                                (Long) roleDef.getPkValue(), "节点“" + node.getString("name") + "”的角色“"
                                        + roleDef.getString("name") + "”找不到处理人。"));
                    }
                }
            }
        }
        return result;
    }

    /** Stops each running process (FlowRuntime.stop); one result per process, code "1" when stopped. */
    public List<FlowCommonResultBo> stopProcess(List<Long> ruProcIds, String reason) {
        List<FlowCommonResultBo> results = new ArrayList<>();
        for (Long procId : ruProcIds) {
            FlowCommonResultBo result = new FlowCommonResultBo();
            result.setDataId(procId);
            DynamicObject proc = DataStore.get().load(FlowRuntime.PROC, procId);
            if (proc == null || !FlowRuProcStatusEnum.RUNNING.getCode().equals(proc.getString("procstatus"))) {
                result.setCode("-1");
                result.setMessage("评估流程未在运行，无法终止。");
            } else {
                FlowRuntime.stop(proc, reason);
            }
            results.add(result);
        }
        return results;
    }
}
