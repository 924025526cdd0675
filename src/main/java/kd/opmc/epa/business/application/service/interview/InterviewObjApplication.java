/*
 * Serves interview objects (epa_interviewobj) and the tasks of their interview processes. Deleting
 * removes an object's process together with its tasks, roles and nodes, then the objects
 * themselves. Handler assignment and task return load each task from epa_interflowrutask and leave
 * the state change to FlowRuntime. Both report per task: assignment through AssignHandlerVO,
 * return through a validateMap keyed by task id with code "1" or "0".
 */
package kd.opmc.epa.business.application.service.interview;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.interview.entityservice.InterviewObjEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuntime;
import kd.opmc.pbs.business.domain.workflow.vo.AssignHandlerVO;
import kd.sdk.opmc.pbs.business.workflow.model.FlowValidateResultBo;
import kd.sdk.opmc.pbs.business.workflow.model.RollbackParamBo;

/**
 * Interview objects (epa_interviewobj) and their interview processes.
 */
public class InterviewObjApplication {
    /** Deletes the interview objects with their interview processes (epa_flowruproc) and its nodes, roles and tasks. */
    public void deleteInterObj(DynamicObject[] interviewObjs) {
        // An interflowins of 0 means the object has no process, so those objects contribute no
        // process id.
        List<Long> procIds = Arrays.stream(interviewObjs).map(obj -> obj.getLong("interflowins"))
                .filter(id -> id != 0L).collect(Collectors.toList());
        if (!procIds.isEmpty()) {
            // Tasks, roles and nodes are deleted by their process before the process records
            // themselves, in that fixed order.
            QFilter[] byProc = {new QFilter("flowruproc", "in", procIds)};
            for (String entity : new String[] {"epa_interflowrutask", "epa_flowrurole", "epa_flowrunode"}) {
                new HRBaseServiceHelper(entity).deleteByFilter(byProc);
            }
            new HRBaseServiceHelper("epa_flowruproc").delete(procIds.toArray());
        }
        // The interview objects are deleted whether or not they had a process.
        new HRBaseServiceHelper("epa_interviewobj").delete(Arrays.stream(interviewObjs).map(DynamicObject::getPkValue).toArray());
    }

    /**
     * Entity loaded by the handler-assignment and return methods below.
     */
    private static final String TASK_ENTITY = "epa_interflowrutask";

    /** The interview objects with these ids, keyed by id. */
    public Map<Long, DynamicObject> queryEvalObjById(List<Long> interviewObjIds) {
        DynamicObject[] objs = new InterviewObjEntityService().query(
                "id, interstatus, employee, interflow, interflowins, interact", new QFilter[]{new QFilter("id", "in", interviewObjIds)});
        // Keyed by primary key; ids with no object are simply absent from the map.
        Map<Long, DynamicObject> result = new HashMap<>(objs.length);
        for (DynamicObject obj : objs) {
            result.put((Long) obj.getPkValue(), obj);
        }
        return result;
    }

    /** Gives each open interview task to the first user of handlerInfo's "handlers". */
    public List<AssignHandlerVO> modifyHandlerAfterStartProcess(List<ExtendedDataEntity> tasks, Map<String, List<Long>> handlerInfo) {
        // A null handlerInfo or a missing "handlers" key makes every task fail with the
        // select-handler message; only the first handler is ever used.
        List<Long> handlers = handlerInfo == null ? null : handlerInfo.get("handlers");
        List<AssignHandlerVO> result = new ArrayList<>(tasks.size());
        for (ExtendedDataEntity entity : tasks) {
            Long taskId = (Long) entity.getBillPkId();
            DynamicObject task = DataStore.get().load(TASK_ENTITY, taskId);
            // The code treats a null message from changeHandler as success; any other text is the
            // task's failure reason.
            String error = task == null ? "面谈任务不存在，请刷新。"
                    : handlers == null || handlers.isEmpty() ? "请选择处理人。" : FlowRuntime.changeHandler(task, handlers.get(0));
            result.add(new AssignHandlerVO(taskId, error == null, error));
        }
        return result;
    }

    /**
     * Returns handled (processed or rejected) interview tasks: each waits again with the reason.
     * Failures are keyed by task id; code "1" when every task was returned.
     */
    public FlowValidateResultBo rollbackTask(List<RollbackParamBo> params) {
        FlowValidateResultBo result = new FlowValidateResultBo();
        for (RollbackParamBo param : params) {
            // A null task id is treated like a task that does not exist.
            DynamicObject task = param.getRuTaskId() == null ? null : DataStore.get().load(TASK_ENTITY, param.getRuTaskId());
            String status = task == null ? null : task.getString("taskstatus");
            if (task == null) {
                result.getValidateMap().put(param.getRuTaskId(), "面谈任务不存在，请刷新。");
            } else if (param.getRuProcId() != null && task.getLong("flowruproc.id") != param.getRuProcId()) {
                result.getValidateMap().put(param.getRuTaskId(), "面谈流程已发生变化，请刷新。");
            } else if (!FlowRuTaskStatusEnum.PROCESSED.getCode().equals(status) && !FlowRuTaskStatusEnum.REJECTED.getCode().equals(status)) {
                FlowRuTaskStatusEnum statusEnum = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(status);
                // A status code with no matching enum value shows the raw code in the message.
                result.getValidateMap().put(param.getRuTaskId(), "任务状态为“" + (statusEnum == null ? status : statusEnum.getText()) + "”，不支持退回。");
            } else {
                FlowRuntime.reopenTask(task, param.getReason());
            }
        }
        // Code "1" only when no parameter failed; tasks that passed stay reopened either way.
        result.setCode(result.getValidateMap().isEmpty() ? "1" : "0");
        return result;
    }
}
