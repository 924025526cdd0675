/*
 * Replacement of the performance base-settings application (workflow), not this project's code.
 */
package kd.opmc.pbs.business.domain.flowscan.entityservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.opmc.pbs.business.domain.flowscan.entity.BatchFlowTaskResultBo;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo;

/** The pending process starts (pbs_batchflowtask rows; taskstatus "10" pending, "20" done, "30" failed). */
public class BatchStartEvalEntityService {
    public static final String ENTITY = "pbs_batchflowtask";
    public static final String PENDING = "10";
    public static final String DONE = "20";
    public static final String FAILED = "30";

    /** Stores one pending start per bo and returns their ids. */
    public BatchFlowTaskResultBo generateBatchFlowTaskData(List<FlowRuProcBo> procs, String taskType) {
        List<Long> ids = new ArrayList<>();
        for (FlowRuProcBo bo : procs) {
            DynamicObject row = DynamicObject.of(ENTITY);
            row.set("batchno", bo.getBatchNo());
            row.set("tasktype", taskType);
            row.set("actevalobj", bo.getActEvalObjId());
            row.set("activity", bo.getActivityId());
            row.set("flowv", bo.getFlowId());
            row.set("workflowtype", bo.getWorkflowType());
            row.set("settingmode", bo.getSettingMode());
            row.set("employee", bo.getEmployee() == null ? null : bo.getEmployee().getPkValue());
            row.set("perforg", bo.getPerfOrgId());
            row.set("adminorg", bo.getAdminOrgId());
            row.set("assessyear", bo.getAssessYear());
            row.set("assessperiod", bo.getAssessPeriod());
            row.set("taskstatus", PENDING);
            DataStore.get().save(row);
            ids.add((Long) row.getPkValue());
        }
        return new BatchFlowTaskResultBo(taskType, ids);
    }

    /** The objects that have a pending start of this type. */
    public List<Long> getActevaobjUnCompletedTask(List<Long> objIds, String taskType) {
        List<Long> result = new ArrayList<>();
        for (DynamicObject row : DataStore.get().query(ENTITY, new QFilter[]{new QFilter("tasktype", "=", taskType),
                new QFilter("taskstatus", "=", PENDING), new QFilter("actevalobj", "in", objIds)})) {
            Long objId = row.getLong("actevalobj");
            if (!result.contains(objId)) {
                result.add(objId);
            }
        }
        return result;
    }
}
