/*
 * Replacement of the performance base-settings application (workflow runtime), not this project's
 * code. The main class of the replacement: it starts, reopens and deletes the runtime processes of
 * evaluation objects on the data store. Later replacements extend it and keep these names.
 *
 * Definitions it reads:
 * - pbs_workflow: one flow (version) definition; its id is what epa_perfworkflow.flowentry.flowid,
 *   epa_actevalobj.formulateflow/evalflow and epa_flowruproc.flowv hold. Fields: name, workflowtype
 *   ("1" formulate, "2" evaluation, "3" interview), ispublished (boolean), modifytime, and entry
 *   nodeentry (name, seq int = order, nodetype = NodeTypeConstants id) whose entry roleentry (name,
 *   handlertype "1" = the evaluated employee's user employee.user, "2" = the user in handler,
 *   handler ref bos_user) says who handles the node's tasks.
 * - epa_perfworkflow.entryentity: node (assessment node id), isshow, settingmode (handler setting
 *   mode of that node, "20" = custom scenario).
 * Runtime it writes:
 * - epa_flowruproc: one process per evaluation object and flow. actevalobj (ref, the object),
 *   flowv (ref pbs_workflow), workflowtype, procstatus (FlowRuProcStatusEnum), currentnode (ref
 *   epa_flowrunode), activity, batchno, settingmode, starttime, endtime. The object points back at
 *   it through the field insFieldOf(workflowtype) (formulateflowins, evalflowins).
 * - epa_flowrunode: flowruproc, defnode (the nodeentry row id), name, nodetype, nodeindex (1-based
 *   order), nodestatus (FlowRuProcStatusEnum codes). All nodes are made at the start.
 * - epa_flowrurole: flowruproc, flowrunode, name, rolestatus (FlowRuRoleStatusEnum); made when its
 *   node opens.
 * - tasks, one per role and handler, in taskEntityOf(workflowtype): epa_formulateflowrutask ("1"),
 *   epa_evalflowrutask ("2"), epa_interflowrutask ("3"). Fields flowruproc, flowrunode, flowrurole,
 *   handler (ref bos_user), taskstatus (FlowRuTaskStatusEnum), nodeindex, iscotask, createtime, reason.
 * - pbs_batchflowtask: a pending process start (BatchStartEvalEntityService); pbs_batchdataconfig:
 *   number (key), num; pbs_startflowcache: cachekey, actevalobj, createtime (double-start guard).
 * Calibration (workflowtype "4"): the process runs for a calibration group (epa_calibgroup, as
 * actevalobj), which points back at it through ruproc; its tasks are in epa_calibflowrutask.
 */
package kd.opmc.pbs.business.domain.workflow.service;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuProcStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;

public final class FlowRuntime {
    public static final String PROC = "epa_flowruproc";
    public static final String NODE = "epa_flowrunode";
    public static final String ROLE = "epa_flowrurole";
    public static final String WORKFLOW = "pbs_workflow";
    public static final String[] TASK_ENTITIES = {"epa_formulateflowrutask", "epa_evalflowrutask", "epa_interflowrutask",
            "epa_calibflowrutask"};

    private FlowRuntime() {
    }

    public static String taskEntityOf(String workflowType) {
        int index = "1".equals(workflowType) ? 0 : "2".equals(workflowType) ? 1 : "3".equals(workflowType) ? 2
                : "4".equals(workflowType) ? 3 : -1;
        if (index < 0) {
            throw new KDBizException("unknown workflow type: " + workflowType);
        }
        return TASK_ENTITIES[index];
    }

    /** The field of the evaluation object that holds its process of this type, or null. */
    public static String insFieldOf(String workflowType) {
        return "1".equals(workflowType) ? "formulateflowins" : "2".equals(workflowType) ? "evalflowins"
                : "4".equals(workflowType) ? "ruproc" : null;
    }

    /** The nodes of a flow definition in their order; empty when the flow is unknown. */
    public static List<DynamicObject> defNodes(long flowId) {
        DynamicObject flow = DataStore.get().load(WORKFLOW, flowId);
        if (flow == null) {
            return new ArrayList<>();
        }
        return flow.getDynamicObjectCollection("nodeentry").stream()
                .sorted(Comparator.comparingInt(node -> node.getInt("seq"))).collect(Collectors.toList());
    }

    /** The users who handle a role of a definition node for the object (empty when none is found). */
    public static List<Long> resolveHandlers(DynamicObject roleDef, DynamicObject obj) {
        List<Long> users = new ArrayList<>();
        long user = "1".equals(roleDef.getString("handlertype"))
                ? (obj == null ? 0L : obj.getLong("employee.user.id")) : roleDef.getLong("handler.id");
        if (user != 0L) {
            users.add(user);
        }
        return users;
    }

    /**
     * Starts the process of an object: the given pre-created process when it is not active yet and
     * on this flow, else a new one. Makes the run nodes, opens the first and links the object.
     */
    public static DynamicObject start(long flowId, String workflowType, long objId, long preProcId, String batchNo,
                                      String settingMode, long activityId) {
        List<DynamicObject> defNodes = defNodes(flowId);
        if (defNodes.isEmpty()) {
            throw new KDBizException("流程" + flowId + "未定义节点。");
        }
        DynamicObject obj = DataStore.get().loadById(objId);
        DynamicObject proc = preProcId == 0L ? null : DataStore.get().load(PROC, preProcId);
        if (proc == null || proc.getLong("flowv.id") != flowId
                || !FlowRuProcStatusEnum.NOTACTIVE.getCode().equals(proc.getString("procstatus"))) {
            proc = DynamicObject.of(PROC);
        }
        proc.set("actevalobj", objId);
        proc.set("flowv", flowId);
        proc.set("workflowtype", workflowType);
        proc.set("activity", activityId);
        proc.set("batchno", batchNo);
        proc.set("settingmode", settingMode);
        proc.set("starttime", new Date());
        proc.set("procstatus", FlowRuProcStatusEnum.RUNNING.getCode());
        DataStore.get().save(proc);
        List<DynamicObject> runNodes = new ArrayList<>();
        for (int i = 0; i < defNodes.size(); i++) {
            DynamicObject defNode = defNodes.get(i);
            DynamicObject node = DynamicObject.of(NODE);
            node.set("flowruproc", proc.getPkValue());
            node.set("defnode", defNode.getPkValue());
            node.set("name", defNode.getString("name"));
            node.set("nodetype", defNode.getLong("nodetype.id"));
            node.set("nodeindex", i + 1);
            node.set("nodestatus", FlowRuProcStatusEnum.NOTACTIVE.getCode());
            DataStore.get().save(node);
            runNodes.add(node);
        }
        openNode(proc, runNodes.get(0), defNodes.get(0), obj);
        String insField = insFieldOf(workflowType);
        if (obj != null && insField != null) {
            obj.set(insField, proc.getPkValue());
            DataStore.get().save(obj);
        }
        return proc;
    }

    /** Makes the node current: its roles and one waiting task per role and handler. */
    public static void openNode(DynamicObject proc, DynamicObject node, DynamicObject defNode, DynamicObject obj) {
        String taskEntity = taskEntityOf(proc.getString("workflowtype"));
        for (DynamicObject roleDef : defNode.getDynamicObjectCollection("roleentry")) {
            List<Long> handlers = resolveHandlers(roleDef, obj);
            if (handlers.isEmpty()) {
                throw new KDBizException("节点“" + defNode.getString("name") + "”的角色“" + roleDef.getString("name") + "”找不到处理人。");
            }
            DynamicObject role = DynamicObject.of(ROLE);
            role.set("flowruproc", proc.getPkValue());
            role.set("flowrunode", node.getPkValue());
            role.set("name", roleDef.getString("name"));
            role.set("rolestatus", FlowRuRoleStatusEnum.PROCESSING.getCode());
            DataStore.get().save(role);
            for (Long handler : handlers) {
                DynamicObject task = DynamicObject.of(taskEntity);
                task.set("flowruproc", proc.getPkValue());
                task.set("flowrunode", node.getPkValue());
                task.set("flowrurole", role.getPkValue());
                task.set("handler", handler);
                task.set("taskstatus", FlowRuTaskStatusEnum.WAITING.getCode());
                task.set("nodeindex", node.getInt("nodeindex"));
                task.set("iscotask", false);
                task.set("createtime", new Date());
                DataStore.get().save(task);
            }
        }
        node.set("nodestatus", FlowRuProcStatusEnum.RUNNING.getCode());
        DataStore.get().save(node);
        proc.set("currentnode", node.getPkValue());
        DataStore.get().save(proc);
    }

    /** The task with this id in any task entity, or null. */
    public static DynamicObject findTask(long taskId) {
        String entity = DataStore.get().entityOf(taskId);
        for (String taskEntity : TASK_ENTITIES) {
            if (taskEntity.equals(entity)) {
                return DataStore.get().load(entity, taskId);
            }
        }
        return null;
    }

    /**
     * Reopens a handled task: it waits again with the reason, its role and node run again, the
     * process runs on that node, and the open work of the later nodes expires.
     */
    public static void reopenTask(DynamicObject task, String reason) {
        String entity = task.getDataEntityType().getName();
        DynamicObject node = task.getDynamicObject("flowrunode");
        DynamicObject proc = task.getDynamicObject("flowruproc");
        int index = node.getInt("nodeindex");
        for (DynamicObject later : DataStore.get().query(NODE, new QFilter[]{new QFilter("flowruproc", "=", proc.getPkValue())})) {
            if (later.getInt("nodeindex") > index) {
                later.set("nodestatus", FlowRuProcStatusEnum.NOTACTIVE.getCode());
                DataStore.get().save(later);
                for (DynamicObject open : DataStore.get().query(entity, new QFilter[]{new QFilter("flowrunode", "=", later.getPkValue())})) {
                    if (!FlowRuTaskStatusEnum.PROCESSED.getCode().equals(open.getString("taskstatus"))) {
                        open.set("taskstatus", FlowRuTaskStatusEnum.EXPIRED.getCode());
                        DataStore.get().save(open);
                    }
                }
            }
        }
        task.set("taskstatus", FlowRuTaskStatusEnum.WAITING.getCode());
        task.set("reason", reason);
        DataStore.get().save(task);
        DynamicObject role = task.getDynamicObject("flowrurole");
        if (role != null) {
            role.set("rolestatus", FlowRuRoleStatusEnum.PROCESSING.getCode());
            DataStore.get().save(role);
        }
        node.set("nodestatus", FlowRuProcStatusEnum.RUNNING.getCode());
        DataStore.get().save(node);
        proc.set("procstatus", FlowRuProcStatusEnum.RUNNING.getCode());
        proc.set("currentnode", node.getPkValue());
        proc.set("endtime", null);
        DataStore.get().save(proc);
    }

    /** Deletes the processes with their nodes, roles and tasks. */
    public static void deleteProcs(List<Long> procIds) {
        if (procIds == null || procIds.isEmpty()) {
            return;
        }
        QFilter[] byProc = {new QFilter("flowruproc", "in", procIds)};
        List<String> entities = new ArrayList<>();
        for (String taskEntity : TASK_ENTITIES) {
            entities.add(taskEntity);
        }
        entities.add(ROLE);
        entities.add(NODE);
        for (String entity : entities) {
            for (DynamicObject row : DataStore.get().query(entity, byProc)) {
                DataStore.get().delete(entity, row.getPkValue());
            }
        }
        for (Long procId : procIds) {
            DataStore.get().delete(PROC, procId);
        }
    }

    /**
     * Handles a task: it is processed, its role finishes when none of the role's tasks is open, and
     * when none of the node's tasks is open the node finishes and the next one opens, or the process
     * finishes after the last node. True when the process finished.
     */
    public static boolean completeTask(DynamicObject task) {
        String entity = task.getDataEntityType().getName();
        task.set("taskstatus", FlowRuTaskStatusEnum.PROCESSED.getCode());
        DataStore.get().save(task);
        DynamicObject role = task.getDynamicObject("flowrurole");
        if (role != null && openTasks(entity, "flowrurole", role.getPkValue()) == 0) {
            role.set("rolestatus", FlowRuRoleStatusEnum.FINISHED.getCode());
            DataStore.get().save(role);
        }
        DynamicObject node = task.getDynamicObject("flowrunode");
        if (openTasks(entity, "flowrunode", node.getPkValue()) > 0) {
            return false;
        }
        node.set("nodestatus", FlowRuProcStatusEnum.FINISHED.getCode());
        DataStore.get().save(node);
        DynamicObject proc = task.getDynamicObject("flowruproc");
        DynamicObject[] next = DataStore.get().query(NODE, new QFilter[]{new QFilter("flowruproc", "=", proc.getPkValue()),
                new QFilter("nodeindex", "=", node.getInt("nodeindex") + 1)});
        if (next.length > 0) {
            for (DynamicObject defNode : defNodes(proc.getLong("flowv.id"))) {
                if (defNode.getPkValue().equals(next[0].getLong("defnode"))) {
                    openNode(proc, next[0], defNode, DataStore.get().loadById(proc.getLong("actevalobj.id")));
                    return false;
                }
            }
        }
        proc.set("procstatus", FlowRuProcStatusEnum.FINISHED.getCode());
        proc.set("currentnode", null);
        proc.set("endtime", new Date());
        DataStore.get().save(proc);
        return true;
    }

    private static int openTasks(String entity, String field, Object id) {
        int open = 0;
        for (DynamicObject row : DataStore.get().query(entity, new QFilter[]{new QFilter(field, "=", id)})) {
            String status = row.getString("taskstatus");
            if (FlowRuTaskStatusEnum.WAITING.getCode().equals(status) || FlowRuTaskStatusEnum.PROCESSING.getCode().equals(status)) {
                open++;
            }
        }
        return open;
    }

    /**
     * Returns a task to the previous node: the handled tasks of that node wait again (with the
     * reason; the open work of the later nodes expires) and the task is marked returned. False when
     * the task is on the first node.
     */
    public static boolean returnTask(DynamicObject task, String reason) {
        String entity = task.getDataEntityType().getName();
        DynamicObject node = task.getDynamicObject("flowrunode");
        DynamicObject[] previous = DataStore.get().query(NODE, new QFilter[]{new QFilter("flowruproc", "=", task.getLong("flowruproc.id")),
                new QFilter("nodeindex", "=", node.getInt("nodeindex") - 1)});
        if (previous.length == 0) {
            return false;
        }
        for (DynamicObject handled : DataStore.get().query(entity, new QFilter[]{new QFilter("flowrunode", "=", previous[0].getPkValue())})) {
            if (FlowRuTaskStatusEnum.PROCESSED.getCode().equals(handled.getString("taskstatus"))) {
                reopenTask(handled, reason);
            }
        }
        DynamicObject returned = DataStore.get().load(entity, task.getPkValue());
        returned.set("taskstatus", FlowRuTaskStatusEnum.RETURNED.getCode());
        returned.set("reason", reason);
        DataStore.get().save(returned);
        DynamicObject role = returned.getDynamicObject("flowrurole");
        if (role != null) {
            role.set("rolestatus", FlowRuRoleStatusEnum.RETURNED.getCode());
            DataStore.get().save(role);
        }
        return true;
    }

    /** Ends the processes: they finish, their open tasks and running roles expire. */
    public static void endProcs(List<Long> procIds) {
        for (Long procId : procIds) {
            DynamicObject proc = procId == null ? null : DataStore.get().load(PROC, procId);
            if (proc == null) {
                continue;
            }
            QFilter[] byProc = {new QFilter("flowruproc", "=", procId)};
            for (DynamicObject task : DataStore.get().query(taskEntityOf(proc.getString("workflowtype")), byProc)) {
                String status = task.getString("taskstatus");
                if (FlowRuTaskStatusEnum.WAITING.getCode().equals(status) || FlowRuTaskStatusEnum.PROCESSING.getCode().equals(status)) {
                    task.set("taskstatus", FlowRuTaskStatusEnum.EXPIRED.getCode());
                    DataStore.get().save(task);
                }
            }
            for (DynamicObject role : DataStore.get().query(ROLE, byProc)) {
                if (FlowRuRoleStatusEnum.PROCESSING.getCode().equals(role.getString("rolestatus"))) {
                    role.set("rolestatus", FlowRuRoleStatusEnum.EXPIRED.getCode());
                    DataStore.get().save(role);
                }
            }
            proc.set("procstatus", FlowRuProcStatusEnum.FINISHED.getCode());
            proc.set("endtime", new Date());
            DataStore.get().save(proc);
        }
    }
}
