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
 * - a run role of a process not started yet (epa_flowrurole with defrole, the roleentry row id)
 *   presets the handlers of that role: its not active tasks (setRoleHandlers), which the start
 *   replaces with waiting ones.
 * - epa_perfworkflow.entryentity: node (assessment node id), isshow, settingmode (handler setting
 *   mode of that node, "20" = custom scenario).
 * Calibration (workflowtype "4"): the process runs for a calibration group (epa_calibgroup, as
 * actevalobj), which points back at it through ruproc; its tasks are in epa_calibflowrutask.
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
 *   handler (ref bos_user), taskstatus (FlowRuTaskStatusEnum), nodeindex, iscotask, createtime, reason;
 *   a cooperating task (iscotask) has maintask (ref, its main task); remindcount, remindtime.
 * - pbs_batchflowtask: a pending process start (BatchStartEvalEntityService); pbs_batchdataconfig:
 *   number (key), num.
 */
package kd.opmc.pbs.business.domain.workflow.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.opmc.pbs.business.domain.workflow.enums.FlowCooperatorEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuProcStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.vo.ReminderVO;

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
            DynamicObject role = presetRole(proc, roleDef);
            List<Long> handlers = presetHandlers(role, taskEntity);
            for (DynamicObject preset : DataStore.get().query(taskEntity, new QFilter[]{new QFilter("flowrurole", "=", role.getPkValue()),
                    new QFilter("taskstatus", "=", FlowRuTaskStatusEnum.NOT_ACTIVE.getCode())})) {
                DataStore.get().delete(taskEntity, preset.getPkValue());
            }
            if (handlers.isEmpty()) {
                handlers = resolveHandlers(roleDef, obj);
            }
            if (handlers.isEmpty()) {
                throw new KDBizException("节点“" + defNode.getString("name") + "”的角色“" + roleDef.getString("name") + "”找不到处理人。");
            }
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

    /** The tasks of these roles in any task entity that have not expired. */
    public static List<DynamicObject> liveTasksOfRoles(List<Long> roleIds) {
        List<DynamicObject> tasks = new ArrayList<>();
        for (String taskEntity : TASK_ENTITIES) {
            for (DynamicObject task : DataStore.get().query(taskEntity, new QFilter[]{new QFilter("flowrurole", "in", roleIds)})) {
                if (!FlowRuTaskStatusEnum.EXPIRED.getCode().equals(task.getString("taskstatus"))) {
                    tasks.add(task);
                }
            }
        }
        return tasks;
    }

    /** Whether a task can still be handled: not processed, expired or returned. */
    public static boolean isOpenTask(DynamicObject task) {
        String status = task.getString("taskstatus");
        return !FlowRuTaskStatusEnum.PROCESSED.getCode().equals(status) && !FlowRuTaskStatusEnum.EXPIRED.getCode().equals(status)
                && !FlowRuTaskStatusEnum.RETURNED.getCode().equals(status);
    }

    /**
     * Sets the handlers of a role of a process that has not started: its tasks are replaced by one
     * not active task per user. Returns the failure, or null.
     */
    public static String setRoleHandlers(long roleId, List<Long> userIds) {
        DynamicObject role = DataStore.get().load(ROLE, roleId);
        if (role == null) {
            return "流程角色不存在，请刷新。";
        }
        DynamicObject proc = role.getDynamicObject("flowruproc");
        if (proc == null || !FlowRuProcStatusEnum.NOTACTIVE.getCode().equals(proc.getString("procstatus"))) {
            return "流程已启动，不支持设置处理人。";
        }
        if (userIds == null || userIds.isEmpty()) {
            return "请选择处理人。";
        }
        for (Long userId : userIds) {
            if (DataStore.get().load("bos_user", userId) == null) {
                return "处理人" + userId + "不存在。";
            }
        }
        String taskEntity = taskEntityOf(proc.getString("workflowtype"));
        for (DynamicObject old : DataStore.get().query(taskEntity, new QFilter[]{new QFilter("flowrurole", "=", roleId)})) {
            DataStore.get().delete(taskEntity, old.getPkValue());
        }
        for (Long userId : userIds) {
            DynamicObject task = DynamicObject.of(taskEntity);
            task.set("flowruproc", proc.getPkValue());
            task.set("flowrunode", role.getLong("flowrunode.id") == 0L ? null : role.getLong("flowrunode.id"));
            task.set("flowrurole", roleId);
            task.set("handler", userId);
            task.set("taskstatus", FlowRuTaskStatusEnum.NOT_ACTIVE.getCode());
            task.set("iscotask", false);
            task.set("createtime", new Date());
            DataStore.get().save(task);
        }
        return null;
    }

    /** Gives an open task of a running process to another user. Returns the failure, or null. */
    public static String changeHandler(DynamicObject task, long userId) {
        if (!isOpenTask(task)) {
            return "任务状态为“" + FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(task.getString("taskstatus")).getText() + "”，不支持调整处理人。";
        }
        DynamicObject user = DataStore.get().load("bos_user", userId);
        if (user == null) {
            return "处理人" + userId + "不存在。";
        }
        for (DynamicObject other : liveTasksOfRoles(Collections.singletonList(task.getLong("flowrurole.id")))) {
            if (other.getLong("handler.id") == userId) {
                return "“" + user.getString("name") + "”已是当前角色的处理人。";
            }
        }
        task.set("handler", userId);
        DataStore.get().save(task);
        return null;
    }

    /**
     * Takes a handler off a running process: the open task expires when another main task of its
     * role stays valid. Returns the failure, or null.
     */
    public static String removeHandler(DynamicObject task) {
        if (!isOpenTask(task)) {
            return "任务状态为“" + FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(task.getString("taskstatus")).getText() + "”，不支持删除处理人。";
        }
        boolean othersLeft = liveTasksOfRoles(Collections.singletonList(task.getLong("flowrurole.id"))).stream()
                .anyMatch(other -> !other.getPkValue().equals(task.getPkValue()) && !other.getBoolean("iscotask")
                        && !FlowRuTaskStatusEnum.RETURNED.getCode().equals(other.getString("taskstatus")));
        if (!othersLeft) {
            return "处理人“" + task.getString("handler.name") + "”为当前角色上的唯一有效处理人，不支持删除处理人。";
        }
        task.set("taskstatus", FlowRuTaskStatusEnum.EXPIRED.getCode());
        DataStore.get().save(task);
        return null;
    }

    /**
     * Reminds the handler of a waiting or processing task (remindcount, remindtime). Returns 0 when
     * sent, 2 when the handler is disabled or the task suspended, 1 when the status cannot be reminded.
     */
    public static int remind(DynamicObject task) {
        String status = task.getString("taskstatus");
        DynamicObject user = task.getDynamicObject("handler");
        String enable = user == null ? "0" : user.getString("enable");
        boolean disabled = "0".equals(enable) || "false".equalsIgnoreCase(enable) || user.getBoolean("isforbidden");
        if (disabled || FlowRuTaskStatusEnum.PENDING.getCode().equals(status)) {
            return 2;
        }
        if (!FlowRuTaskStatusEnum.WAITING.getCode().equals(status) && !FlowRuTaskStatusEnum.PROCESSING.getCode().equals(status)) {
            return 1;
        }
        task.set("remindcount", task.getInt("remindcount") + 1);
        task.set("remindtime", new Date());
        DataStore.get().save(task);
        return 0;
    }

    /** The role of the process preset for this definition role before the start, else a new role row. */
    public static DynamicObject presetRole(DynamicObject proc, DynamicObject roleDef) {
        for (DynamicObject role : DataStore.get().query(ROLE, new QFilter[]{new QFilter("flowruproc", "=", proc.getPkValue()),
                new QFilter("defrole", "=", roleDef.getPkValue())})) {
            return role;
        }
        DynamicObject role = DynamicObject.of(ROLE);
        role.set("defrole", roleDef.getPkValue());
        return role;
    }

    /** The users preset on a role of a process not started yet (its not active tasks), in their order. */
    public static List<Long> presetHandlers(DynamicObject role, String taskEntity) {
        List<Long> users = new ArrayList<>();
        if ((Long) role.getPkValue() == 0L) {
            return users;
        }
        for (DynamicObject task : DataStore.get().query(taskEntity, new QFilter[]{new QFilter("flowrurole", "=", role.getPkValue()),
                new QFilter("taskstatus", "=", FlowRuTaskStatusEnum.NOT_ACTIVE.getCode())})) {
            if (!users.contains(task.getLong("handler"))) {
                users.add(task.getLong("handler"));
            }
        }
        return users;
    }

    /** The tasks of every task entity whose field (a reference) is one of the ids, expired ones left out. */
    public static List<DynamicObject> liveTasks(String field, List<Long> ids) {
        List<DynamicObject> tasks = new ArrayList<>();
        for (String taskEntity : TASK_ENTITIES) {
            for (DynamicObject task : DataStore.get().query(taskEntity, new QFilter[]{new QFilter(field, "in", ids)})) {
                if (!FlowRuTaskStatusEnum.EXPIRED.getCode().equals(task.getString("taskstatus"))) {
                    tasks.add(task);
                }
            }
        }
        return tasks;
    }

    /** A new waiting task of the handler beside the given one (same entity, process, node and role), stored. */
    public static DynamicObject addTask(DynamicObject beside, long handler, DynamicObject mainTask) {
        DynamicObject task = DynamicObject.of(beside.getDataEntityType().getName());
        task.set("flowruproc", beside.getLong("flowruproc.id"));
        task.set("flowrunode", beside.getLong("flowrunode.id"));
        task.set("flowrurole", beside.getLong("flowrurole.id"));
        task.set("handler", handler);
        task.set("taskstatus", FlowRuTaskStatusEnum.WAITING.getCode());
        task.set("nodeindex", beside.getInt("nodeindex"));
        task.set("iscotask", mainTask != null);
        task.set("maintask", mainTask == null ? null : mainTask.getPkValue());
        task.set("createtime", new Date());
        DataStore.get().save(task);
        return task;
    }

    /** Expires the task and its live cooperating tasks. */
    public static void expireTask(DynamicObject task) {
        List<DynamicObject> tasks = new ArrayList<>();
        tasks.add(task);
        tasks.addAll(liveTasks("maintask", Collections.singletonList((Long) task.getPkValue())));
        for (DynamicObject row : tasks) {
            row.set("taskstatus", FlowRuTaskStatusEnum.EXPIRED.getCode());
            DataStore.get().save(row);
        }
    }

    /**
     * Completes a task. Its role finishes when none of its tasks is open, its node when none of its
     * roles is processing; then the next node opens, or, after the last node, the process finishes.
     * Returns true when the process finished.
     */
    public static boolean completeTask(DynamicObject task) {
        String entity = task.getDataEntityType().getName();
        task.set("taskstatus", FlowRuTaskStatusEnum.PROCESSED.getCode());
        DataStore.get().save(task);
        DynamicObject role = task.getDynamicObject("flowrurole");
        if (role != null && noneOpen(DataStore.get().query(entity, new QFilter[]{new QFilter("flowrurole", "=", role.getPkValue())}))) {
            role.set("rolestatus", FlowRuRoleStatusEnum.FINISHED.getCode());
            DataStore.get().save(role);
        }
        DynamicObject node = task.getDynamicObject("flowrunode");
        for (DynamicObject other : DataStore.get().query(ROLE, new QFilter[]{new QFilter("flowrunode", "=", node.getPkValue())})) {
            if (FlowRuRoleStatusEnum.PROCESSING.getCode().equals(other.getString("rolestatus"))) {
                return false;
            }
        }
        node.set("nodestatus", FlowRuProcStatusEnum.FINISHED.getCode());
        DataStore.get().save(node);
        DynamicObject proc = task.getDynamicObject("flowruproc");
        DynamicObject next = runNode(proc, node.getInt("nodeindex") + 1);
        if (next != null) {
            DynamicObject defNode = defNodes(proc.getLong("flowv.id")).stream()
                    .filter(def -> def.getPkValue().equals(next.getLong("defnode"))).findFirst().orElse(null);
            openNode(proc, next, defNode, proc.getDynamicObject("actevalobj"));
            return false;
        }
        proc.set("procstatus", FlowRuProcStatusEnum.FINISHED.getCode());
        proc.set("endtime", new Date());
        DataStore.get().save(proc);
        return true;
    }

    /**
     * Returns a task to the previous node: that node's processed tasks wait again with the reason
     * (reopenTask), and the returned task and its role are marked returned.
     */
    public static void returnToLastNode(DynamicObject task, String reason) {
        DynamicObject node = task.getDynamicObject("flowrunode");
        DynamicObject last = runNode(task.getDynamicObject("flowruproc"), node.getInt("nodeindex") - 1);
        if (last == null) {
            throw new KDBizException("当前为流程的第一个节点，无法驳回。");
        }
        String entity = task.getDataEntityType().getName();
        for (DynamicObject done : DataStore.get().query(entity, new QFilter[]{new QFilter("flowrunode", "=", last.getPkValue())})) {
            if (FlowRuTaskStatusEnum.PROCESSED.getCode().equals(done.getString("taskstatus"))) {
                reopenTask(done, reason);
            }
        }
        task.set("taskstatus", FlowRuTaskStatusEnum.RETURNED.getCode());
        task.set("reason", reason);
        DataStore.get().save(task);
        DynamicObject role = task.getDynamicObject("flowrurole");
        if (role != null) {
            role.set("rolestatus", FlowRuRoleStatusEnum.RETURNED.getCode());
            DataStore.get().save(role);
        }
    }

    /** Stops a running process: it finishes now and its open tasks expire with the reason. */
    public static void stop(DynamicObject proc, String reason) {
        for (String entity : TASK_ENTITIES) {
            for (DynamicObject open : DataStore.get().query(entity, new QFilter[]{new QFilter("flowruproc", "=", proc.getPkValue())})) {
                if (!noneOpen(new DynamicObject[]{open})) {
                    open.set("taskstatus", FlowRuTaskStatusEnum.EXPIRED.getCode());
                    open.set("reason", reason);
                    DataStore.get().save(open);
                }
            }
        }
        proc.set("procstatus", FlowRuProcStatusEnum.FINISHED.getCode());
        proc.set("endtime", new Date());
        DataStore.get().save(proc);
    }

    /** The run node of the process at this index, or null. */
    private static DynamicObject runNode(DynamicObject proc, int nodeIndex) {
        for (DynamicObject node : DataStore.get().query(NODE, new QFilter[]{new QFilter("flowruproc", "=", proc.getPkValue())})) {
            if (node.getInt("nodeindex") == nodeIndex) {
                return node;
            }
        }
        return null;
    }

    /** True when no task waits or is being processed. */
    private static boolean noneOpen(DynamicObject[] tasks) {
        for (DynamicObject task : tasks) {
            String status = task.getString("taskstatus");
            if (FlowRuTaskStatusEnum.WAITING.getCode().equals(status) || FlowRuTaskStatusEnum.PROCESSING.getCode().equals(status)) {
                return false;
            }
        }
        return true;
    }

    /** The live (not expired) main tasks of a runtime role in the task entity. */
    public static List<DynamicObject> liveTasksOfRole(String taskEntity, long roleId) {
        List<DynamicObject> tasks = new ArrayList<>();
        for (DynamicObject task : DataStore.get().query(taskEntity, new QFilter[]{new QFilter("flowrurole", "=", roleId)})) {
            if (!task.getBoolean("iscotask") && !FlowRuTaskStatusEnum.EXPIRED.getCode().equals(task.getString("taskstatus"))) {
                tasks.add(task);
            }
        }
        return tasks;
    }

    /** The live cooperating tasks of a main task (iscotask, maintask = the main task). */
    public static List<DynamicObject> cooperatorsOf(DynamicObject mainTask) {
        return Arrays.stream(DataStore.get().query(mainTask.getDataEntityType().getName(),
                        new QFilter[]{new QFilter("maintask", "=", mainTask.getPkValue())}))
                .filter(task -> task.getBoolean("iscotask") && !FlowRuTaskStatusEnum.EXPIRED.getCode().equals(task.getString("taskstatus")))
                .collect(Collectors.toList());
    }

    /** A new task beside the given one (same process, node and role) for the handler; a waiting one unless the given one is not sent or active yet. */
    public static DynamicObject copyTask(DynamicObject task, long handler, boolean coTask) {
        String status = task.getString("taskstatus");
        DynamicObject copy = DynamicObject.of(task.getDataEntityType().getName());
        copy.set("flowruproc", task.getLong("flowruproc.id"));
        copy.set("flowrunode", task.getLong("flowrunode.id"));
        copy.set("flowrurole", task.getLong("flowrurole.id"));
        copy.set("handler", handler);
        copy.set("taskstatus", FlowRuTaskStatusEnum.BE_WAITTING.getCode().equals(status) || FlowRuTaskStatusEnum.NOT_ACTIVE.getCode().equals(status)
                ? status : FlowRuTaskStatusEnum.WAITING.getCode());
        copy.set("nodeindex", task.getInt("nodeindex"));
        copy.set("iscotask", coTask);
        copy.set("maintask", coTask ? task.getPkValue() : null);
        copy.set("createtime", new Date());
        DataStore.get().save(copy);
        return copy;
    }

    /** Deletes a task with its cooperating tasks. */
    public static void removeTask(DynamicObject task) {
        for (DynamicObject cooperator : cooperatorsOf(task)) {
            DataStore.get().delete(cooperator.getDataEntityType().getName(), cooperator.getPkValue());
        }
        DataStore.get().delete(task.getDataEntityType().getName(), task.getPkValue());
    }

    /** Dispatches a task that is not sent yet (BE_WAITTING): it waits for its handler. False for any other status. */
    public static boolean send(DynamicObject task) {
        if (!FlowRuTaskStatusEnum.BE_WAITTING.getCode().equals(task.getString("taskstatus"))) {
            return false;
        }
        task.set("taskstatus", FlowRuTaskStatusEnum.WAITING.getCode());
        DataStore.get().save(task);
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
