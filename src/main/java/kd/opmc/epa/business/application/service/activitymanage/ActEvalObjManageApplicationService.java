/*
 * Carries out management actions on an activity's evaluation objects and their runtime workflow:
 * resetting summary rules, formulation, interviews and evaluation; ending processes; assigning,
 * adding, removing and changing handlers, evaluators and cooperators; and sending, reminding and
 * returning tasks. Many of the task and handler methods loop over the given ids and record an
 * outcome per id (AssignHandlerVO, a message map or FlowValidateResultBo) rather than stopping at
 * the first problem. Runtime tasks are found and changed through FlowRuntime; plain rows go
 * through DataStore or HRBaseServiceHelper. resetFormulate and the flow branch of
 * resetInterviewPro only pre-create processes and return them in ruProcIdMap. The matching
 * dealWithAfterReset... method must then be called with that map to bind the objects.
 */
package kd.opmc.epa.business.application.service.activitymanage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.entity.ToBeFormulateActRecordBO;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ActEvalObjManageDomainService;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.interview.entityservice.InterviewObjEntityService;
import kd.opmc.epa.business.domain.interview.enums.InterStatusEnum;
import kd.opmc.epa.business.domain.perfsumcal.entity.PerfSumCalResultBo;
import kd.opmc.epa.business.domain.perfsumcal.service.PerfSumCalDomainService;
import kd.opmc.epa.business.utils.EvalObjUtils;
import kd.opmc.epa.common.constants.PassNodeConstants;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.epa.common.enums.activitymanage.PerfSumTaskTypeEnum;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.flowscan.entity.BatchFlowTaskResultBo;
import kd.opmc.pbs.business.domain.flowscan.entityservice.BatchStartEvalEntityService;
import kd.opmc.pbs.business.domain.flowscan.enums.TaskTypeEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowCooperatorEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuProcStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuntime;
import kd.opmc.pbs.business.domain.workflow.vo.AssignHandlerVO;
import kd.opmc.pbs.business.domain.workflow.vo.ReminderVO;
import kd.opmc.pbs.common.utils.CommonResultBo;
import kd.opmc.pbs.common.utils.EntityMetaDataUtils;
import kd.sdk.opmc.pbs.business.workflow.model.FlowValidateResultBo;
import kd.sdk.opmc.pbs.business.workflow.model.RollbackParamBo;

/**
 * Management of an activity's evaluation objects (epa_actevalobj).
 */
public class ActEvalObjManageApplicationService {
    /**
     * Puts the objects back on the activity's default summary rule (no own or group rule, source
     * "2" as after leaving a group) and recalculates their summary.
     */
    public PerfSumCalResultBo resetDefaultRule(List<Long> evalObjIds) {
        // An empty list skips the query and the save, but the recalculation below still runs with
        // that empty list.
        if (!evalObjIds.isEmpty()) {
            HRBaseServiceHelper helper = new HRBaseServiceHelper("epa_actevalobj");
            // Only the four rule fields are loaded and changed.
            DynamicObject[] objs = helper.query("id,mprule,mprealrule,ismprmodify,mprsource", new QFilter[] {new QFilter("id", "in", evalObjIds)});
            for (DynamicObject obj : objs) {
                obj.set("mprule", 0L);
                obj.set("mprealrule", 0L);
                obj.set("ismprmodify", false);
                obj.set("mprsource", "2");
            }
            helper.save(objs);
        }
        // The recalculation runs after the save, with task type RESET_RULE.
        return new PerfSumCalDomainService().batchCalPerfSumData(evalObjIds, PerfSumTaskTypeEnum.RESET_RULE);
    }

    /** After a formulation was returned: the objects are formulating again, with a record each. */
    public void dealWithAfterBaskFormulate(List<Long> objIds) {
        ActivityEvaluationObjectDomainService domainService = new ActivityEvaluationObjectDomainService();
        DynamicObject[] objs = domainService.queryEvaluationObjectById(objIds);
        // One timestamp and one current user are shared by every object and its record, so all
        // carry the same modify time.
        Date date = new Date();
        long userId = UserServiceHelper.getCurrentUserId();
        DynamicObjectCollection records = new DynamicObjectCollection();
        for (DynamicObject obj : objs) {
            obj.set("assessnode", AssessNodeStatusEnum.TARGET_FORMULATING.getNodeId());
            obj.set("nodestatus", AssessNodeStatusEnum.TARGET_FORMULATING.getStatus());
            obj.set("modifier", userId);
            obj.set("modifytime", date);
            // The record is built after the node fields are set, from the object's nodeindex and
            // the shared time and user.
            records.add(EvalObjUtils.addActivityRecord(obj.getInt("nodeindex"), obj, date, userId));
        }
        // The objects are saved before their records.
        domainService.saveEvaluationObject(objs);
        EvalObjUtils.saveRecordEntityColl(records);
    }

    /**
     * The three runtime task entities that endProcess sweeps for tasks of the ended process.
     */
    private static final String[] TASK_ENTITIES = {"epa_formulateflowrutask", "epa_evalflowrutask", "epa_interflowrutask"};

    /**
     * Ends a runtime process: it is finished, and its roles and tasks that are still open (neither
     * finished nor handled) expire.
     */
    public void endProcess(long flowInstanceId) {
        HRBaseServiceHelper procHelper = new HRBaseServiceHelper("epa_flowruproc");
        DynamicObject proc = procHelper.queryOne(flowInstanceId);
        // An unknown process id changes nothing, neither roles nor tasks.
        if (proc == null) {
            return;
        }
        proc.set("procstatus", FlowRuProcStatusEnum.FINISHED.getCode());
        proc.set("endtime", new Date());
        procHelper.save(new DynamicObject[] {proc});
        // One filter on the process id serves the role query and all three task entities.
        QFilter[] byProc = {new QFilter("flowruproc", "=", flowInstanceId)};
        HRBaseServiceHelper roleHelper = new HRBaseServiceHelper("epa_flowrurole");
        for (DynamicObject role : roleHelper.query("rolestatus", byProc)) {
            // Finished roles keep their status. Any other status becomes expired, and each role is
            // saved on its own.
            if (!FlowRuRoleStatusEnum.FINISHED.getCode().equals(role.getString("rolestatus"))) {
                role.set("rolestatus", FlowRuRoleStatusEnum.EXPIRED.getCode());
                roleHelper.save(new DynamicObject[] {role});
            }
        }
        for (String taskEntity : TASK_ENTITIES) {
            HRBaseServiceHelper taskHelper = new HRBaseServiceHelper(taskEntity);
            for (DynamicObject task : taskHelper.query("taskstatus", byProc)) {
                String status = task.getString("taskstatus");
                // A task counts as open unless it is processed or already expired. For example, a
                // waiting task becomes expired, while a processed one is kept as it is.
                if (!FlowRuTaskStatusEnum.PROCESSED.getCode().equals(status) && !FlowRuTaskStatusEnum.EXPIRED.getCode().equals(status)) {
                    task.set("taskstatus", FlowRuTaskStatusEnum.EXPIRED.getCode());
                    taskHelper.save(new DynamicObject[] {task});
                }
            }
        }
    }

    /** Stores the exit of the objects (status, quit time, cleared node fields) that the caller set. */
    public void exitObject(DynamicObject[] evalObjs) {
        new HRBaseServiceHelper("epa_actevalobj").save(evalObjs);
    }

    public List<BatchFlowTaskResultBo> saveAssessObject(DynamicObject activity, DynamicObject[] savedAssessObjects) {
        // Returns the domain service's batch flow task results unchanged.
        return new ActivityEvaluationObjectDomainService().addEvaluationObjects(savedAssessObjects, activity);
    }

    /**
     * Makes the given users the handlers of each runtime role: the role's live tasks of other users
     * expire, and each user without a live task gets one like the role's others (waiting when its
     * node runs, else not active). One result per task made or kept, or a failure for a role not found.
     */
    public List<AssignHandlerVO> setEvaluatorByRoleRuId(List<Long> ruRoleIds, List<Long> userIds) {
        List<AssignHandlerVO> result = new ArrayList<>();
        for (Long roleId : ruRoleIds) {
            // FlowRuntime returns null on success or the reason for failure; that value becomes
            // the result's flag and message.
            String error = FlowRuntime.setRoleHandlers(roleId, userIds);
            result.add(new AssignHandlerVO(roleId, error == null, error));
        }
        return result;
    }

    /** The stored evaluation objects among the given ids. */
    public DynamicObject[] queryByPkValues(Object[] pks) {
        return BusinessDataServiceHelper.load("epa_actevalobj", "", new QFilter[] {new QFilter("id", "in", pks)});
    }

    /** By runtime role id, the evaluation object whose process the role belongs to. */
    public Map<Object, Long> getEvalObjMap(List<Long> roleRuIds) {
        Map<Object, Long> evalObjs = new HashMap<>();
        for (DynamicObject role : new HRBaseServiceHelper("epa_flowrurole").query("flowruproc", new QFilter[] {new QFilter("id", "in", roleRuIds)})) {
            // The map is keyed by the role's primary key, and roles not found are absent. The
            // object id is read through the process reference flowruproc.actevalobj.
            evalObjs.put(role.getPkValue(), role.getLong("flowruproc.actevalobj"));
        }
        return evalObjs;
    }

    /**
     * The selected tasks that share their node and role with another selected task, by node id:
     * one handler cannot take over several tasks of one object and role.
     */
    public Map<Long, List<DynamicObject>> validateTaskOfSameHandler(ExtendedDataEntity[] tasks) {
        // A LinkedHashMap keeps the tasks of each group in input order.
        Map<String, List<DynamicObject>> byNodeAndRole = new LinkedHashMap<>();
        for (ExtendedDataEntity task : tasks) {
            DynamicObject row = task.getDataEntity();
            // The key joins the node and role ids; for example, node 5 and role 7 give 5/7.
            byNodeAndRole.computeIfAbsent(row.getLong("flowrunode.id") + "/" + row.getLong("flowrurole.id"), k -> new ArrayList<>()).add(row);
        }
        Map<Long, List<DynamicObject>> result = new HashMap<>();
        for (List<DynamicObject> group : byNodeAndRole.values()) {
            // Only groups of two or more tasks are reported, and they are keyed by node alone, so
            // clashes of different roles on one node share a list. For example, tasks A and B on
            // 5/7 plus C and D on 5/8 give {5: [A, B, C, D]}.
            if (group.size() > 1) {
                result.computeIfAbsent(group.get(0).getLong("flowrunode.id"), k -> new ArrayList<>()).addAll(group);
            }
        }
        return result;
    }

    /** Sets the formulators of run roles of not started processes; one result per role id. */
    public List<AssignHandlerVO> setFormulatorByRoleRuId(List<Long> ruRoleIds, List<Long> userIds) {
        List<AssignHandlerVO> result = new ArrayList<>();
        // A null role list yields an empty result instead of failing.
        for (Long roleId : ruRoleIds == null ? Collections.<Long>emptyList() : ruRoleIds) {
            String error = FlowRuntime.setRoleHandlers(roleId, userIds);
            result.add(new AssignHandlerVO(roleId, error == null, error));
        }
        return result;
    }

    /** Reminds the handlers of the tasks (of any flow type), keyed by task id. */
    public Map<Long, ReminderVO> pushTask(List<Long> taskIds) {
        Map<Long, ReminderVO> result = new HashMap<>();
        for (Long taskId : taskIds) {
            DynamicObject task = FlowRuntime.findTask(taskId);
            // A missing task gets error type 1 without remind being called; type 0 is the only
            // success.
            int errorType = task == null ? 1 : FlowRuntime.remind(task);
            result.put(taskId, new ReminderVO(errorType == 0, errorType));
        }
        return result;
    }

    /**
     * Takes the handlers of the tasks off their running processes. flowType "1" formulate, "3"
     * interview (its messages start with the object's {0} name and {1} number).
     */
    public List<AssignHandlerVO> deleteHandlerAfterStartProcess(List<ExtendedDataEntity> tasks, String flowType) {
        // The flow type selects which task entity the ids are loaded from.
        String taskEntity = FlowRuntime.taskEntityOf(flowType);
        List<AssignHandlerVO> result = new ArrayList<>(tasks.size());
        for (ExtendedDataEntity entity : tasks) {
            Long taskId = (Long) entity.getBillPkId();
            DynamicObject task = DataStore.get().load(taskEntity, taskId);
            // A missing task fails with its own message. Otherwise FlowRuntime removes the handler
            // and returns null or the reason.
            String error = task == null ? "任务不存在，请刷新。" : FlowRuntime.removeHandler(task);
            // Only errors of flow type 3 get the placeholder prefix; a success keeps a null
            // message whatever the type.
            result.add(new AssignHandlerVO(taskId, error == null, error == null || !"3".equals(flowType) ? error : "{0}（{1}）：" + error));
        }
        return result;
    }

    /**
     * Resets the interview processes of the interview objects: the running or ended process is
     * deleted; objects with an interview flow (TRUE) get a new, not started process of it (in
     * ruProcIdMap, for dealWithAfterResetInterview), the others (FALSE) wait for the interview again.
     */
    public FlowValidateResultBo resetInterviewPro(Map<Boolean, List<Long>> interviewObjIdsByHasFlow) {
        FlowValidateResultBo result = new FlowValidateResultBo();
        InterviewObjEntityService service = new InterviewObjEntityService();
        for (Map.Entry<Boolean, List<Long>> group : interviewObjIdsByHasFlow.entrySet()) {
            // A null list for a group is taken as empty.
            List<Long> ids = group.getValue() == null ? Collections.<Long>emptyList() : group.getValue();
            // Ids without a row are absent from objs and are reported after the loop.
            DynamicObject[] objs = service.query("id, interflow, interflowins, interstatus", new QFilter[] {new QFilter("id", "in", ids)});
            List<Long> found = new ArrayList<>();
            for (DynamicObject obj : objs) {
                found.add((Long) obj.getPkValue());
                long procId = obj.getLong("interflowins.id");
                // An interflowins id of 0 means there is no process, so an empty list is passed
                // and nothing is deleted.
                FlowRuntime.deleteProcs(procId == 0L ? Collections.<Long>emptyList() : Collections.singletonList(procId));
                long flowId = obj.getLong("interflow.id");
                // A TRUE-group object whose interflow id is 0 falls to the else branch and is
                // treated like a FALSE-group object.
                if (Boolean.TRUE.equals(group.getKey()) && flowId != 0L) {
                    // The process is only pre-created here; the stored object still refers to the
                    // old process id until dealWithAfterResetInterview writes the new one.
                    result.getRuProcIdMap().putAll(EvalObjUtils.preCreateProcessInstanceNoTx(new DynamicObject[] {obj}, flowId, "3", new HashMap<>()));
                } else {
                    // These objects are cleared and saved at once, one save per object.
                    obj.set("interflowins", null);
                    obj.set("interstatus", InterStatusEnum.JOINED.getStatus());
                    service.save(new DynamicObject[] {obj});
                }
            }
            for (Long id : ids) {
                // Each requested id that was not found gets a message keyed by that id.
                if (!found.contains(id)) {
                    result.getValidateMap().put(id, "面谈对象" + id + "不存在，请刷新。");
                }
            }
        }
        // The code is 1 only when every id was found. With code 0, the processes already created
        // still stay in ruProcIdMap.
        result.setCode(result.getValidateMap().isEmpty() ? "1" : "0");
        return result;
    }

    /** After a reset: each interview object holds its new process and waits for the interview again. */
    public void dealWithAfterResetInterview(Map<Long, Long> ruProcIdMap) {
        InterviewObjEntityService service = new InterviewObjEntityService();
        // The map keys are interview object ids; a key without a stored object is skipped.
        DynamicObject[] objs = service.query("id, interflowins, interstatus", new QFilter[] {new QFilter("id", "in", ruProcIdMap.keySet())});
        Date date = new Date();
        for (DynamicObject obj : objs) {
            // The new process id is the one resetInterviewPro put in ruProcIdMap for this object.
            obj.set("interflowins", ruProcIdMap.get((Long) obj.getPkValue()));
            obj.set("interstatus", InterStatusEnum.JOINED.getStatus());
            // The current user is looked up for every object, while the timestamp is shared.
            obj.set("modifier", UserServiceHelper.getCurrentUserId());
            obj.set("modifytime", date);
        }
        service.save(objs);
    }

    /** The evaluation objects with these ids (repeats allowed), by id. */
    public Map<Long, DynamicObject> queryEvalObjById(List<Long> objIds) {
        // Repeated ids collapse into one entry, and ids without a row are absent, so get returns
        // null for them.
        Map<Long, DynamicObject> result = new HashMap<>(16);
        for (DynamicObject obj : DataStore.get().query("epa_actevalobj", new QFilter[] {new QFilter("id", "in", objIds)})) {
            result.put(obj.getLong("id"), obj);
        }
        return result;
    }

    /** Adds each user of handlerInfo "handlers" as a further handler (a new waiting task) of each task's run role. */
    public List<AssignHandlerVO> addHandlerAfterStartProcess(List<ExtendedDataEntity> tasks, Map<String, List<Long>> handlerInfo) {
        // Without a handlers list, no user is checked, so every task reports success and nothing
        // changes.
        List<Long> users = handlerInfo.get("handlers") == null ? Collections.emptyList() : handlerInfo.get("handlers");
        List<AssignHandlerVO> result = new ArrayList<>(tasks.size());
        for (ExtendedDataEntity entity : tasks) {
            Long taskId = (Long) entity.getBillPkId();
            DynamicObject task = FlowRuntime.findTask(taskId);
            List<String> errors = new ArrayList<>();
            for (Long user : users) {
                // A missing task yields one error per user. Each user is checked on its own, so
                // valid users are added even when others fail.
                String error = task == null ? "任务不存在。" : this.handlerError(task, user, taskId);
                if (error == null) {
                    // No main task is passed here, in contrast to setCooperator, which passes the
                    // main task as the third argument.
                    FlowRuntime.addTask(task, user, null);
                } else {
                    errors.add(error);
                }
            }
            // All errors of one task are joined without a separator into its single message.
            result.add(new AssignHandlerVO(taskId, errors.isEmpty(), String.join("", errors)));
        }
        return result;
    }

    /** Makes the first user of handlerInfo "handlers" the handler of each task. */
    public List<AssignHandlerVO> modifyHandlerAfterStartProcess(List<ExtendedDataEntity> tasks, Map<String, List<Long>> handlerInfo) {
        List<Long> users = handlerInfo.get("handlers");
        List<AssignHandlerVO> result = new ArrayList<>(tasks.size());
        for (ExtendedDataEntity entity : tasks) {
            Long taskId = (Long) entity.getBillPkId();
            DynamicObject task = FlowRuntime.findTask(taskId);
            // The checks run in order: missing task, no user chosen, then handlerError for the
            // first user only. Any further users are ignored.
            String error = task == null ? "任务不存在。" : users == null || users.isEmpty() ? "请选择处理人。"
                    : this.handlerError(task, users.get(0), taskId);
            if (error == null) {
                // The handler is changed in place on the found task and saved directly; no new
                // task is made.
                task.set("handler", users.get(0));
                DataStore.get().save(task);
            }
            result.add(new AssignHandlerVO(taskId, error == null, error));
        }
        return result;
    }

    /** Null when the user may handle the task's role, else why not (unknown user, or already a handler there). */
    private String handlerError(DynamicObject task, long user, Long exceptTaskId) {
        // The user must exist in bos_user; its name is needed for the duplicate message.
        DynamicObject userRow = DataStore.get().load("bos_user", user);
        if (userRow == null) {
            return "用户" + user + "不存在。";
        }
        // Among the live tasks of the same runtime role, cooperating tasks and the task given as
        // exceptTaskId are skipped. So setting a task to its own handler, or adding that handler
        // to it, passes.
        for (DynamicObject other : FlowRuntime.liveTasks("flowrurole", Collections.singletonList(task.getLong("flowrurole.id")))) {
            if (!other.getBoolean("iscotask") && other.getLong("handler.id") == user && !exceptTaskId.equals(other.getPkValue())) {
                return "“" + userRow.getString("name") + "”已是该任务角色的处理人，不能重复设置。";
            }
        }
        return null;
    }

    /**
     * Each object's state on the formulate node from its latest activity record there (objects
     * without one are missing): started when formulating or formulated, dispatched for starttype "10".
     */
    public Map<Long, ToBeFormulateActRecordBO> queryActRecordByObjIds(List<Long> objIds) {
        Map<Long, ToBeFormulateActRecordBO> result = new HashMap<>(16);
        // Only records of the formulate node are read, in one query for all objects.
        for (DynamicObject record : DataStore.get().query("epa_actobjrecord", new QFilter[] {new QFilter("actevalobj", "in", objIds),
            new QFilter("assessnode", "=", AssessNodeStatusEnum.TARGET_FORMULATING.getNodeId())})) {
            String status = record.getString("nodestatus");
            // When an object has several such records, the one returned last overwrites the others
            // in the map.
            result.put(record.getLong("actevalobj"), new ToBeFormulateActRecordBO(
                    AssessNodeStatusEnum.TARGET_FORMULATING.getStatus().equals(status)
                            || AssessNodeStatusEnum.TARGET_FORMULATED.getStatus().equals(status),
                    "10".equals(record.getString("starttype"))));
        }
        return result;
    }

    /**
     * Changes the cooperators (cooperating tasks, iscotask, maintask) of main tasks of any task
     * entity: ADD adds the users, ADJUST leaves exactly the users, DEL removes all (users ignored).
     * A user that cannot cooperate gets its message in erroMsgMap; an unknown main task fails all.
     */
    public CommonResultBo setCooperator(Map<Long, List<Long>> mainTaskToUsers, FlowCooperatorEnum mode) {
        CommonResultBo result = new CommonResultBo();
        // All main tasks are looked up before any change. An unknown one therefore returns code 0
        // with nothing changed for the others either.
        Map<DynamicObject, List<Long>> changes = new LinkedHashMap<>(16);
        for (Map.Entry<Long, List<Long>> entry : mainTaskToUsers.entrySet()) {
            DynamicObject mainTask = FlowRuntime.findTask(entry.getKey());
            if (mainTask == null) {
                result.setCode(0);
                result.setSumResult("任务" + entry.getKey() + "不存在。");
                return result;
            }
            // DEL and a null user list both mean an empty target list.
            changes.put(mainTask, mode == FlowCooperatorEnum.DEL_COOPERATOR || entry.getValue() == null
                    ? Collections.emptyList() : entry.getValue());
        }
        changes.forEach((mainTask, users) -> {
            Long mainId = (Long) mainTask.getPkValue();
            // The live cooperating tasks of the main task are read once, before any change.
            List<DynamicObject> current = FlowRuntime.liveTasks("maintask", Collections.singletonList(mainId));
            for (DynamicObject coTask : current) {
                // ADJUST expires cooperators not in the list, DEL expires all of them because its
                // list is empty, and ADD keeps every existing one.
                if (mode != FlowCooperatorEnum.ADD_COOPERATOR && !users.contains(coTask.getLong("handler.id"))) {
                    FlowRuntime.expireTask(coTask);
                }
            }
            // Handlers are taken from the list read before expiry. Under ADJUST, a user already
            // cooperating therefore counts as existing and is not added twice.
            List<Long> existing = current.stream().map(coTask -> coTask.getLong("handler.id")).collect(Collectors.toList());
            for (Long user : users) {
                String error = null;
                if (DataStore.get().load("bos_user", user) == null) {
                    error = "用户不存在。";
                } else if (user == mainTask.getLong("handler.id")) {
                    // The Long user is unboxed for the comparison with the main task's handler id.
                    error = "协办人不能是任务的处理人。";
                } else if (existing.contains(user)) {
                    // Only ADD reports an existing cooperator; under ADJUST, a kept cooperator
                    // passes without a message.
                    error = mode == FlowCooperatorEnum.ADD_COOPERATOR ? "已是该任务的协办人，不能重复添加。" : null;
                } else {
                    // Only a user who exists, is not the main handler and is not yet cooperating
                    // gets a new task, with the main task passed along.
                    FlowRuntime.addTask(mainTask, user, mainTask);
                }
                if (error != null) {
                    // Messages are grouped by main task id, then by user id; the result code is
                    // not set on this path.
                    result.getErroMsgMap().computeIfAbsent(mainId, k -> new HashMap<>(4)).put(user, error);
                }
            }
        });
        return result;
    }

    /** Each task id to the names of its live cooperators ("、" between them); tasks without any are missing. */
    public Map<Long, String> getTasksCooperator(List<Long> taskIds) {
        Map<Long, String> result = new HashMap<>(16);
        for (DynamicObject coTask : FlowRuntime.liveTasks("maintask", taskIds)) {
            // merge joins the names in query order under maintask.id; for example, two cooperators
            // A and B give A、B.
            result.merge(coTask.getLong("maintask.id"), coTask.getString("handler.name"), (a, b) -> a + "、" + b);
        }
        return result;
    }

    /**
     * Resets the target formulation of the objects: the running or finished formulate process is
     * deleted and a new one, not started, is pre-created of the object's flow (TRUE) or of the
     * activity's default formulate flow (FALSE). ruProcIdMap: object id to the new process; an object
     * without a flow gets a message pattern ({0} name, {1} number) in validateMap.
     */
    public FlowValidateResultBo resetFormulate(Map<Boolean, List<Long>> objIdsByHasFlow) {
        FlowValidateResultBo result = new FlowValidateResultBo();
        // TRUE ids come first, then FALSE ids; an id in both groups is handled twice.
        List<Long> objIds = new ArrayList<>(objIdsByHasFlow.getOrDefault(Boolean.TRUE, Collections.emptyList()));
        objIds.addAll(objIdsByHasFlow.getOrDefault(Boolean.FALSE, Collections.emptyList()));
        // All objects are loaded in one query, and the map is then read per id.
        Map<Long, DynamicObject> objs = this.queryEvalObjById(objIds);
        ActivityEvaluationObjectDomainService domainService = new ActivityEvaluationObjectDomainService();
        List<Long> withFlow = objIdsByHasFlow.getOrDefault(Boolean.TRUE, Collections.emptyList());
        for (Long objId : objIds) {
            DynamicObject obj = objs.get(objId);
            // TRUE takes the object's own formulate flow. FALSE takes the entry under key 1 of the
            // activity's default flow map, which can be null.
            Long flowId = withFlow.contains(objId) ? Long.valueOf(obj.getLong("formulateflow.id"))
                    : domainService.getDefaultWorkFlowMap(obj.getDynamicObjectCollection("activity.perfworkflow.flowentry")).get("1");
            if (flowId == null) {
                // An object with a null flow is skipped with a placeholder message, and its old
                // process is kept.
                result.getValidateMap().put(objId, "{0}（{1}）：评估活动没有默认的指标制定流程，不支持重置。");
                continue;
            }
            // An old process is deleted only when the object points at one.
            if (obj.getLong("formulateflowins.id") != 0L) {
                FlowRuntime.deleteProcs(Collections.singletonList(obj.getLong("formulateflowins.id")));
            }
            // Flow type 1 is used for formulation. The stored object still refers to the deleted
            // process until dealWithAfterResetFormulate runs.
            result.getRuProcIdMap().putAll(EvalObjUtils.preCreateProcessInstanceNoTx(new DynamicObject[] {obj}, flowId, "1", new HashMap<>()));
        }
        // The code is 1 only when no object lacked a flow; processes pre-created for the others
        // remain in the map.
        result.setCode(result.getValidateMap().isEmpty() ? "1" : "0");
        return result;
    }

    /**
     * After a reset: each object takes its new process and waits to be formulated again (joined,
     * to be formulated), with an activity record that tells which list it was reset from (resetfrom).
     */
    public void dealWithAfterResetFormulate(Map<Long, Long> ruProcIdMap, boolean fromFormulatingList) {
        // Objects are looked up by the map keys; a key without an object is skipped.
        Map<Long, DynamicObject> objs = this.queryEvalObjById(new ArrayList<>(ruProcIdMap.keySet()));
        Date date = new Date();
        long userId = UserServiceHelper.getCurrentUserId();
        DynamicObjectCollection records = new DynamicObjectCollection();
        for (DynamicObject obj : objs.values()) {
            // The new process row is loaded to take its id and its flow version, which becomes the
            // object's formulate flow.
            DynamicObject proc = DataStore.get().load(FlowRuntime.PROC, ruProcIdMap.get(obj.getLong("id")));
            obj.set("formulateflowins", proc.getPkValue());
            obj.set("formulateflow", proc.getLong("flowv.id"));
            obj.set("assessstaus", AssessStausEnum.JOINED.getStatus());
            obj.set("assessnode", AssessNodeStatusEnum.TO_BE_FORMULATED.getNodeId());
            obj.set("nodestatus", AssessNodeStatusEnum.TO_BE_FORMULATED.getStatus());
            // startstatus is cleared together with the node fields.
            obj.set("startstatus", "");
            obj.set("modifier", userId);
            obj.set("modifytime", date);
            // The record is built after the node fields are set, and resetfrom is then added to
            // it.
            DynamicObject record = EvalObjUtils.addActivityRecord(obj.getInt("nodeindex"), obj, date, userId);
            record.set("resetfrom", (fromFormulatingList ? AssessNodeStatusEnum.TARGET_FORMULATING
                    : AssessNodeStatusEnum.TARGET_FORMULATED).getStatus());
            records.add(record);
        }
        // The objects are saved before the records, as in dealWithAfterBaskFormulate.
        new ActivityEvaluationObjectDomainService().saveEvaluationObject(objs.values().toArray(new DynamicObject[0]));
        EvalObjUtils.saveRecordEntityColl(records);
    }

    /**
     * 直接保存协办人记录（不经过保存操作）
     */
    public void saveCoorganizer(DynamicObject[] coorganizers) {
        // An empty array is a no-op. The entity name comes from the first record, so all records
        // are saved as that entity.
        if (coorganizers.length > 0) {
            new HRBaseServiceHelper(coorganizers[0].getDataEntityType().getName()).save(coorganizers);
        }
    }

    /**
     * 将协办人记录的附件同步到同一次拆分产生的其它记录（business 相同）
     */
    public void syncAttach(DynamicObject coorganizer) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(coorganizer.getDataEntityType().getName());
        // The stored row is reloaded, so the attachment copied is the saved one, not an unsaved
        // change on the argument. A record that is not stored ends here.
        DynamicObject saved = helper.queryOne(coorganizer.getPkValue());
        if (saved == null) {
            return;
        }
        // This finds the rows with the same business value, excluding the row itself.
        DynamicObject[] splits = helper.query("id,attachment", new QFilter[]{
                new QFilter("business", "=", saved.getString("business")), new QFilter("id", "!=", saved.getPkValue())});
        for (DynamicObject split : splits) {
            // The same attachment value is set on every other row, replacing what it held.
            split.set("attachment", saved.get("attachment"));
        }
        helper.save(splits);
    }

    /** The runtime evaluation tasks and the indicator rows of cross-evaluation tasks (rutask, indicator). */
    public static final String EVAL_TASK = "epa_evalflowrutask";

    public static final String EVAL_TASK_ENTRY = "epa_evaltaskentry";
    /**
     * The resource project passed to ResManager for the messages below.
     */
    private static final String PROJECT = "opmc-epa-business";

    public DynamicObject[] loadTaskEntryDy(Long[] entryIds) {
        // Loads whole entry rows by id.
        return new HRBaseServiceHelper(EVAL_TASK_ENTRY).loadDynamicObjectArray(entryIds);
    }

    public DynamicObject[] queryTaskByIds(List<Long> taskIds) {
        return new HRBaseServiceHelper(EVAL_TASK).query("id,taskstatus,handler,flowruproc,flowrurole", new QFilter[] {new QFilter("id", "in", taskIds)});
    }

    public DynamicObject[] queryTaskById(List<Object> taskIds) {
        return new HRBaseServiceHelper(EVAL_TASK).query("id,flowruproc", new QFilter[] {new QFilter("id", "in", taskIds)});
    }

    /** Dispatches the not yet sent tasks (eval or formulate); true for each task sent. */
    public Map<Long, Boolean> sendTask(List<Long> taskIds) {
        Map<Long, Boolean> resultMap = new HashMap<>(16);
        for (Long taskId : taskIds) {
            DynamicObject task = FlowRuntime.findTask(taskId);
            // A missing task is reported as false without send being called.
            resultMap.put(taskId, task != null && FlowRuntime.send(task));
        }
        return resultMap;
    }

    private static String person(DynamicObject obj) {
        // Builds the message prefix name（number）： for an object; the prefix is empty when the
        // object is null.
        return obj == null ? "" : obj.getString("employee.name") + "（" + obj.getString("employee.empnumber") + "）：";
    }

    private static DynamicObject objOf(DynamicObject task) {
        // Returns the evaluation object of the task's process, or null for a null task.
        return task == null ? null : DataStore.get().loadById(task.getLong("flowruproc.actevalobj"));
    }

    private static boolean isEvaluating(DynamicObject obj) {
        // Both the eval-process node and the evaluating status are required; a null object is
        // never evaluating.
        return obj != null && NodeTabMapEnum.EVAL_PROCESS.getNodeId().equals(obj.getLong("assessnode.id"))
                && AssessNodeStatusEnum.EVALUATING.getStatus().equals(obj.getString("nodestatus"));
    }

    private static boolean isProcessed(DynamicObject task) {
        return FlowRuTaskStatusEnum.PROCESSED.getCode().equals(task.getString("taskstatus"));
    }

    private static String statusText(DynamicObject task) {
        // Returns the display name of the task's status combo value, used inside messages.
        return EntityMetaDataUtils.getEntityComboFieldItemName(EVAL_TASK, "taskstatus", task.getString("taskstatus"));
    }

    private static DynamicObject[] entriesOf(long taskId) {
        // Returns the indicator rows of one task.
        return new HRBaseServiceHelper(EVAL_TASK_ENTRY).query("id,rutask,indicator", new QFilter[] {new QFilter("rutask", "=", taskId)});
    }

    /** Whether another open (not processed) task of the role evaluates; with an indicator, evaluates that indicator. */
    private static boolean otherOpenEvaluator(DynamicObject task, Long indicator) {
        // Looks at the other live tasks of the role that are not processed; with an indicator, one
        // of them must also hold a row for it. For example, with role tasks T (this one), T2
        // processed and T3 waiting with indicator 9: the result is true for indicator 9 or null
        // and false for indicator 8.
        return FlowRuntime.liveTasksOfRole(EVAL_TASK, task.getLong("flowrurole.id")).stream()
                .filter(other -> !other.getPkValue().equals(task.getPkValue()) && !isProcessed(other))
                .anyMatch(other -> indicator == null || Arrays.stream(entriesOf((Long) other.getPkValue()))
                        .anyMatch(entry -> entry.getLong("indicator") == indicator));
    }

    private static void removeEvalTask(DynamicObject task) {
        // The task's indicator rows are deleted before the task itself is removed.
        new HRBaseServiceHelper(EVAL_TASK_ENTRY).deleteByFilter(new QFilter[] {new QFilter("rutask", "=", task.getPkValue())});
        FlowRuntime.removeTask(task);
    }

    /** Removes the evaluators of these tasks from their running processes; a role keeps at least one open evaluator. */
    public Map<Long, AssignHandlerVO> deleteEvalPerson(List<DynamicObject> tasks) {
        Map<Long, AssignHandlerVO> resultMap = new HashMap<>(16);
        for (DynamicObject row : tasks) {
            Long taskId = (Long) row.getPkValue();
            DynamicObject task = FlowRuntime.findTask(taskId);
            if (task == null) {
                // A missing task is reported under the passed id.
                resultMap.put(taskId, new AssignHandlerVO(taskId, false, ResManager.loadKDString("任务{0}已不存在。", "ActEvalObjManageApplicationService_0", PROJECT, taskId)));
            } else if (!otherOpenEvaluator(task, null)) {
                // The last open evaluator of a role is kept; the message names the object and the
                // handler.
                resultMap.put(taskId, new AssignHandlerVO(taskId, false, person(objOf(task)) + ResManager.loadKDString("评估人“{0}”是该评估角色最后一位未完成评估的评估人，不支持删除。",
                        "ActEvalObjManageApplicationService_1", PROJECT, task.getString("handler.name"))));
            } else {
                // Another open evaluator remains, so this task and its rows are removed.
                removeEvalTask(task);
                resultMap.put(taskId, new AssignHandlerVO(taskId, true, null));
            }
        }
        return resultMap;
    }

    /**
     * Removes the evaluator of each cross-evaluation row (its task's indicator); another open
     * evaluator of the role must keep the indicator. A task left without indicators is removed.
     */
    public Map<Long, AssignHandlerVO> deleteEvalPersonCross(List<DynamicObject> entryRows, Map<Object, Long> roleToObjMap) {
        Map<Long, AssignHandlerVO> resultMap = new HashMap<>(16);
        // Objects are loaded once for all rows, through the ids in the role-to-object map.
        Map<Long, DynamicObject> objMap = this.queryEvalObjById(new ArrayList<>(roleToObjMap.values()));
        for (DynamicObject row : entryRows) {
            Long rowId = (Long) row.getPkValue();
            DynamicObject entry = DataStore.get().load(EVAL_TASK_ENTRY, rowId);
            // The task is reached through the row's rutask, so a missing row and a missing task
            // end in the same message.
            DynamicObject task = entry == null ? null : FlowRuntime.findTask(entry.getLong("rutask.id"));
            if (task == null) {
                resultMap.put(rowId, new AssignHandlerVO(rowId, false, ResManager.loadKDString("任务{0}已不存在。", "ActEvalObjManageApplicationService_0", PROJECT, rowId)));
            } else if (!otherOpenEvaluator(task, entry.getLong("indicator"))) {
                // With the indicator check, another open evaluator must hold this indicator, not
                // only belong to the role. The object is found by the task's role in roleToObjMap;
                // with no match, person gives an empty prefix.
                DynamicObject obj = objMap.get(roleToObjMap.get(task.getLong("flowrurole.id")));
                resultMap.put(rowId, new AssignHandlerVO(rowId, false, person(obj) + ResManager.loadKDString("评估人“{0}”是该指标最后一位未完成评估的评估人，不支持删除。",
                        "ActEvalObjManageApplicationService_2", PROJECT, task.getString("handler.name"))));
            } else {
                // Only this row is deleted; its task is removed only when it holds no rows any
                // more.
                DataStore.get().delete(EVAL_TASK_ENTRY, rowId);
                if (entriesOf((Long) task.getPkValue()).length == 0) {
                    removeEvalTask(task);
                }
                resultMap.put(rowId, new AssignHandlerVO(rowId, true, null));
            }
        }
        return resultMap;
    }

    /** The users of the JSON array text (e.g. "[11,12]") that exist; null when one does not. */
    private static List<Long> users(String evaluaties) {
        // Null or blank text gives an empty list, which userError reports as no selection.
        List<Long> users = evaluaties == null || evaluaties.trim().isEmpty() ? new ArrayList<>() : JSON.parseArray(evaluaties, Long.class);
        // One unknown user makes the whole list null, which is reported as a missing evaluator;
        // for example, [11,99] with no user 99 gives null.
        return users.stream().allMatch(user -> DataStore.get().load("bos_user", user) != null) ? users : null;
    }

    private static String userError(List<Long> users) {
        // A null list means an unknown user, an empty list means none was chosen, and anything
        // else passes.
        if (users == null) {
            return ResManager.loadKDString("所选评估人不存在。", "ActEvalObjManageApplicationService_3", PROJECT);
        }
        return users.isEmpty() ? ResManager.loadKDString("请选择评估人。", "ActEvalObjManageApplicationService_4", PROJECT) : null;
    }

    /** The open main task of the user in the task's role, made beside the task when there is none. */
    private static DynamicObject taskOfUser(DynamicObject task, long user) {
        // Returns the user's first unprocessed live task in the role. Only when none exists is a
        // copy of the given task made for the user.
        return FlowRuntime.liveTasksOfRole(EVAL_TASK, task.getLong("flowrurole.id")).stream()
                .filter(other -> other.getLong("handler.id") == user && !isProcessed(other)).findFirst()
                .orElseGet(() -> FlowRuntime.copyTask(task, user, false));
    }

    /** The first user takes over each task, each further user gets a task beside it; a user already evaluating in the role is refused. */
    public Map<Long, AssignHandlerVO> modifyEvalPerson(List<DynamicObject> tasks, String evaluaties) {
        Map<Long, AssignHandlerVO> resultMap = new HashMap<>(16);
        // The user list is checked once for all tasks.
        List<Long> users = users(evaluaties);
        for (DynamicObject row : tasks) {
            Long taskId = (Long) row.getPkValue();
            DynamicObject task = FlowRuntime.findTask(taskId);
            // A missing task takes precedence over a bad user list.
            String error = task == null ? ResManager.loadKDString("任务{0}已不存在。", "ActEvalObjManageApplicationService_0", PROJECT, taskId) : userError(users);
            if (error == null) {
                // These are the handlers of the role's other live tasks, without excluding
                // processed ones.
                List<Long> roleUsers = FlowRuntime.liveTasksOfRole(EVAL_TASK, task.getLong("flowrurole.id")).stream()
                        .filter(other -> !other.getPkValue().equals(taskId)).map(other -> other.getLong("handler.id")).collect(Collectors.toList());
                // Only the first user can cause a refusal; further users already in the role are
                // skipped silently below.
                if (roleUsers.contains(users.get(0))) {
                    DynamicObject user = DataStore.get().load("bos_user", users.get(0));
                    error = person(objOf(task)) + ResManager.loadKDString("“{0}”已是该评估角色的评估人，不支持调整。", "ActEvalObjManageApplicationService_5", PROJECT, user.getString("name"));
                } else {
                    // The first user takes over the task itself, which keeps its id.
                    task.set("handler", users.get(0));
                    DataStore.get().save(task);
                    // For example, with users [11, 12, 13] and 12 already in the role, 11 takes
                    // the task and only 13 gets a copy.
                    users.stream().skip(1).filter(user -> !roleUsers.contains(user)).forEach(user -> FlowRuntime.copyTask(task, user, false));
                }
            }
            resultMap.put(taskId, new AssignHandlerVO(taskId, error == null, error));
        }
        return resultMap;
    }

    /**
     * Moves the indicator of each cross-evaluation row to the first user's open task in the role (made
     * when missing) and gives it to each further user as well; a task left without indicators is removed.
     */
    public Map<Long, AssignHandlerVO> modifyEvalPersonCross(List<DynamicObject> rows, String evaluaties) {
        Map<Long, AssignHandlerVO> resultMap = new HashMap<>(16);
        List<Long> users = users(evaluaties);
        // These are the task statuses in which the row's task may still change hands.
        List<String> openStatus = Arrays.asList(FlowRuTaskStatusEnum.NOT_ACTIVE.getCode(), FlowRuTaskStatusEnum.BE_WAITTING.getCode(),
                FlowRuTaskStatusEnum.WAITING.getCode(), FlowRuTaskStatusEnum.PROCESSING.getCode(), FlowRuTaskStatusEnum.PENDING.getCode());
        for (DynamicObject row : rows) {
            Long rowId = (Long) row.getPkValue();
            DynamicObject entry = DataStore.get().load(EVAL_TASK_ENTRY, rowId);
            DynamicObject task = entry == null ? null : FlowRuntime.findTask(entry.getLong("rutask.id"));
            DynamicObject obj = objOf(task);
            String error;
            // The checks run in order: the task exists, the object is still evaluating, the task
            // status is open, and the user list is valid.
            if (task == null) {
                error = ResManager.loadKDString("任务{0}已不存在。", "ActEvalObjManageApplicationService_0", PROJECT, rowId);
            } else if (!isEvaluating(obj)) {
                error = person(obj) + ResManager.loadKDString("评估流程“已结束”或被“重置”，不支持调整评估人。", "ActEvalObjManageApplicationService_6", PROJECT);
            } else if (!openStatus.contains(task.getString("taskstatus"))) {
                error = person(obj) + ResManager.loadKDString("评估人“{0}”在当前节点的评估任务状态为“{1}”，不支持调整。", "ActEvalObjManageApplicationService_7", PROJECT,
                        task.getString("handler.name"), statusText(task));
            } else {
                error = userError(users);
            }
            if (error == null) {
                long indicator = entry.getLong("indicator");
                for (int i = 0; i < users.size(); i++) {
                    // The target can be the task itself when the first user already holds it, in
                    // which case the first pass changes nothing.
                    DynamicObject target = taskOfUser(task, users.get(i));
                    // Whether the target task already has a row for this indicator.
                    boolean held = Arrays.stream(entriesOf((Long) target.getPkValue())).anyMatch(other -> other.getLong("indicator") == indicator);
                    // For the first user, the row moves to their task. If that task already had
                    // the indicator, the row is deleted instead of moved.
                    if (i == 0 && !target.getPkValue().equals(task.getPkValue())) {
                        entry.set("rutask", target.getPkValue());
                        if (held) {
                            DataStore.get().delete(EVAL_TASK_ENTRY, rowId);
                        } else {
                            DataStore.get().save(entry);
                        }
                    } else if (i > 0 && !held) {
                        // A further user gets a new row only when their task lacks the indicator.
                        DynamicObject added = DynamicObject.of(EVAL_TASK_ENTRY);
                        added.set("rutask", target.getPkValue());
                        added.set("indicator", indicator);
                        DataStore.get().save(added);
                    }
                }
                // After the move, the original task may hold no rows and is then removed. For
                // example, with row (T, 9) and users [21, 22]: the row moves to 21's task, 22's
                // task gets a new row, and T is removed if it had no other rows.
                if (entriesOf((Long) task.getPkValue()).length == 0) {
                    removeEvalTask(task);
                }
            }
            resultMap.put(rowId, new AssignHandlerVO(rowId, error == null, error));
        }
        return resultMap;
    }

    /**
     * Returns the submitted cross-evaluation tasks to their evaluators with the reason; the returned
     * indicators are marked (isreturn). Task id to the error of each task that cannot be returned.
     */
    public Map<Long, String> returnEvalPersonCross(Map<Long, List<Long>> taskIdToIndicatorIds, String reason) {
        Map<Long, String> resultMap = new HashMap<>(16);
        for (Map.Entry<Long, List<Long>> taskIndicators : taskIdToIndicatorIds.entrySet()) {
            DynamicObject task = FlowRuntime.findTask(taskIndicators.getKey());
            // The checks run in order: the task exists, a reason is given, and the task is
            // processed.
            if (task == null) {
                resultMap.put(taskIndicators.getKey(), ResManager.loadKDString("任务{0}已不存在。", "ActEvalObjManageApplicationService_0", PROJECT, taskIndicators.getKey()));
            } else if (StringUtils.isBlank(reason)) {
                resultMap.put(taskIndicators.getKey(), person(objOf(task)) + ResManager.loadKDString("请填写退回原因。", "ActEvalObjManageApplicationService_8", PROJECT));
            } else if (!isProcessed(task)) {
                resultMap.put(taskIndicators.getKey(), person(objOf(task)) + ResManager.loadKDString("评估人“{0}”的评估任务状态为“{1}”，不支持退回。",
                        "ActEvalObjManageApplicationService_9", PROJECT, task.getString("handler.name"), statusText(task)));
            } else {
                for (DynamicObject entry : entriesOf(taskIndicators.getKey())) {
                    // Every row of the task is rewritten: true for the listed indicators and false
                    // for the rest, so marks from an earlier return are cleared.
                    entry.set("isreturn", taskIndicators.getValue().contains(entry.getLong("indicator")));
                    DataStore.get().save(entry);
                }
                // The task is reopened only after the marks are saved.
                FlowRuntime.reopenTask(task, reason);
            }
        }
        return resultMap;
    }

    /**
     * Returns the submitted evaluation tasks to their evaluators with the reason, all or none: code
     * "0" with the objects' messages when an object is no longer evaluating or a task not submitted.
     */
    public FlowValidateResultBo batchRollbackTasks(List<Long> taskIds, String reason) {
        FlowValidateResultBo result = new FlowValidateResultBo();
        List<RollbackParamBo> params = new ArrayList<>(taskIds.size());
        for (Long taskId : taskIds) {
            DynamicObject task = FlowRuntime.findTask(taskId);
            DynamicObject obj = objOf(task);
            // A missing task gives a null object, which fails this check; its message is keyed by
            // the task id.
            if (!isEvaluating(obj)) {
                result.getValidateMap().put(task == null ? taskId : task.getLong("flowruproc.actevalobj"), person(obj)
                        + ResManager.loadKDString("已不在评估中。", "ActEvalObjManageApplicationService_10", PROJECT));
            } else if (!isProcessed(task)) {
                // Messages are keyed by object id, so two failing tasks of one object keep only
                // the later message.
                result.getValidateMap().put((Long) obj.getPkValue(), person(obj) + ResManager.loadKDString("评估人“{0}”的评估任务状态为“{1}”，不支持退回。",
                        "ActEvalObjManageApplicationService_9", PROJECT, task.getString("handler.name"), statusText(task)));
            } else {
                RollbackParamBo param = new RollbackParamBo();
                param.setRuTaskId(taskId);
                param.setReason(reason);
                // Each passing task is rolled back with type 2 and the shared reason.
                param.setRollbackType("2");
                params.add(param);
            }
        }
        // A single failure blocks the whole batch, and nothing is rolled back.
        if (!result.getValidateMap().isEmpty()) {
            result.setCode("0");
            return result;
        }
        return new FlowRuSecondDomainService().rollbackToSpecifiedTask(params);
    }

    /**
     * Resets the evaluation of the objects: their evaluation processes are deleted and one is made
     * anew (not started), their evaluation results are cleared, and they go back to where evaluation
     * starts (target formulated when the activity sets indicators, else joined). Object id to the
     * message of each object that cannot be reset (its evaluation process is starting).
     */
    public Map<Long, String> resetEval(List<Long> objIds) {
        Map<Long, String> failures = new HashMap<>(16);
        // An empty list returns an empty map before any query.
        if (objIds.isEmpty()) {
            return failures;
        }
        // Objects with an uncompleted evaluation start task are refused and left untouched.
        List<Long> starting = new BatchStartEvalEntityService().getActevaobjUnCompletedTask(objIds, TaskTypeEnum.EVAL_START.getValue());
        ActivityEvaluationObjectDomainService domainService = new ActivityEvaluationObjectDomainService();
        AssessActivityEntityService activityService = new AssessActivityEntityService();
        HRBaseServiceHelper procHelper = new HRBaseServiceHelper(FlowRuntime.PROC);
        Date date = new Date();
        long userId = UserServiceHelper.getCurrentUserId();
        List<DynamicObject> resetObjs = new ArrayList<>(objIds.size());
        DynamicObjectCollection records = new DynamicObjectCollection();
        for (DynamicObject obj : domainService.queryEvaluationObjectById(objIds)) {
            Long objId = (Long) obj.getPkValue();
            if (starting.contains(objId)) {
                failures.put(objId, person(obj) + ResManager.loadKDString("绩效评估流程正在启动，请稍后再试。", "ActEvalObjManageApplicationService_11", PROJECT));
                continue;
            }
            // These are all processes of workflow type 2 for the object, running or ended.
            List<Long> procIds = Arrays.stream(procHelper.query("id", new QFilter[] {new QFilter("actevalobj", "=", objId), new QFilter("workflowtype", "=", "2")}))
                    .map(proc -> (Long) proc.getPkValue()).collect(Collectors.toList());
            // The indicator rows of their evaluation tasks are deleted before the processes.
            for (DynamicObject task : new HRBaseServiceHelper(EVAL_TASK).query("id", new QFilter[] {new QFilter("flowruproc", "in", procIds)})) {
                new HRBaseServiceHelper(EVAL_TASK_ENTRY).deleteByFilter(new QFilter[] {new QFilter("rutask", "=", task.getPkValue())});
            }
            new FlowRuSecondDomainService().deleteRunProc(procIds);
            long evalFlowId = obj.getLong("evalflow.id");
            // Without an eval flow, the process reference is cleared. Otherwise, a new process is
            // pre-created with flow type 2 and stored on the object.
            obj.set("evalflowins", evalFlowId == 0L ? null
                    : EvalObjUtils.preCreateProcessInstanceNoTx(new DynamicObject[] {obj}, evalFlowId, "2", new HashMap<>()).get(objId));
            // Every score field named by AssessScoreAbbrEnum is cleared, followed by the score
            // sources and the completion fields.
            for (AssessScoreAbbrEnum score : AssessScoreAbbrEnum.values()) {
                obj.set(score.getCode(), null);
            }
            for (String field : new String[] {"soatsource", "sopsource", "fsopsource", "fsopscoresystem", "floplevel", "evalfinishtype", "completetime"}) {
                obj.set(field, null);
            }
            long activityId = obj.getLong("activity.id");
            // With a set-indicator node, the object goes back to target formulated at that node's
            // index; otherwise it goes back to joined with no node.
            if (activityService.judgeIsExistSpecifiedActivity(activityId, PassNodeConstants.SET_INDICATOR)) {
                obj.set("assessnode", AssessNodeStatusEnum.TARGET_FORMULATED.getNodeId());
                obj.set("nodestatus", AssessNodeStatusEnum.TARGET_FORMULATED.getStatus());
                obj.set("nodeindex", new ActEvalObjManageDomainService().getNodeIndexByActId(activityId, NodeTabMapEnum.TARGET_FORMU_LATE));
                obj.set("assessstaus", AssessStausEnum.HAVE_IN_HAND.getStatus());
            } else {
                obj.set("assessnode", null);
                obj.set("nodestatus", null);
                obj.set("nodeindex", null);
                obj.set("assessstaus", AssessStausEnum.JOINED.getStatus());
            }
            obj.set("modifier", userId);
            obj.set("modifytime", date);
            // The record is built after the node fields are set, so it carries the new node.
            records.add(EvalObjUtils.addActivityRecord(obj.getInt("nodeindex"), obj, date, userId));
            resetObjs.add(obj);
        }
        // Score records of the eval node are deleted only for objects actually reset. Objects not
        // found by the query are neither reset nor reported.
        if (!resetObjs.isEmpty()) {
            List<Object> resetIds = resetObjs.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
            new HRBaseServiceHelper("epa_objscorerecord").deleteByFilter(new QFilter[] {new QFilter("actevalobj", "in", resetIds),
                    new QFilter("assessnode", "=", NodeTabMapEnum.EVAL_PROCESS.getNodeId())});
            domainService.saveEvaluationObject(resetObjs.toArray(new DynamicObject[0]));
            EvalObjUtils.saveRecordEntityColl(records);
        }
        return failures;
    }
}
