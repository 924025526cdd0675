package kd.opmc.epa.business.application.service.activitymanage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ActEvalObjManageDomainService;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.perfsumcal.entity.PerfSumCalResultBo;
import kd.opmc.epa.business.domain.perfsumcal.service.PerfSumCalDomainService;
import kd.opmc.epa.business.utils.EvalObjUtils;
import kd.opmc.epa.common.constants.PassNodeConstants;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.epa.common.enums.activitymanage.PerfSumTaskTypeEnum;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.flowscan.entityservice.BatchStartEvalEntityService;
import kd.opmc.pbs.business.domain.flowscan.enums.TaskTypeEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowCooperatorEnum;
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
        if (!evalObjIds.isEmpty()) {
            HRBaseServiceHelper helper = new HRBaseServiceHelper("epa_actevalobj");
            DynamicObject[] objs = helper.query("id,mprule,mprealrule,ismprmodify,mprsource", new QFilter[] {new QFilter("id", "in", evalObjIds)});
            for (DynamicObject obj : objs) {
                obj.set("mprule", 0L);
                obj.set("mprealrule", 0L);
                obj.set("ismprmodify", false);
                obj.set("mprsource", "2");
            }
            helper.save(objs);
        }
        return new PerfSumCalDomainService().batchCalPerfSumData(evalObjIds, PerfSumTaskTypeEnum.RESET_RULE);
    }

    /** After a formulation was returned: the objects are formulating again, with a record each. */
    public void dealWithAfterBaskFormulate(List<Long> objIds) {
        ActivityEvaluationObjectDomainService domainService = new ActivityEvaluationObjectDomainService();
        DynamicObject[] objs = domainService.queryEvaluationObjectById(objIds);
        Date date = new Date();
        long userId = UserServiceHelper.getCurrentUserId();
        DynamicObjectCollection records = new DynamicObjectCollection();
        for (DynamicObject obj : objs) {
            obj.set("assessnode", AssessNodeStatusEnum.TARGET_FORMULATING.getNodeId());
            obj.set("nodestatus", AssessNodeStatusEnum.TARGET_FORMULATING.getStatus());
            obj.set("modifier", userId);
            obj.set("modifytime", date);
            records.add(EvalObjUtils.addActivityRecord(obj.getInt("nodeindex"), obj, date, userId));
        }
        domainService.saveEvaluationObject(objs);
        EvalObjUtils.saveRecordEntityColl(records);
    }

    /** The runtime evaluation tasks and the indicator rows of cross-evaluation tasks (rutask, indicator). */
    public static final String EVAL_TASK = "epa_evalflowrutask";
    public static final String EVAL_TASK_ENTRY = "epa_evaltaskentry";

    private static final String PROJECT = "opmc-epa-business";

    /** The evaluation objects with these ids (which may repeat), by id. */
    public Map<Long, DynamicObject> queryEvalObjById(List<Long> objIds) {
        Map<Long, DynamicObject> objMap = new HashMap<>(16);
        for (DynamicObject obj : new HRBaseServiceHelper("epa_actevalobj").query("id,employee,assessnode,nodestatus,nodeindex",
                new QFilter[] {new QFilter("id", "in", objIds)})) {
            objMap.put((Long) obj.getPkValue(), obj);
        }
        return objMap;
    }

    /** Runtime role id to the evaluation object of its process. */
    public Map<Object, Long> getEvalObjMap(List<Long> ruRoleIds) {
        Map<Object, Long> roleToObjMap = new HashMap<>(16);
        for (DynamicObject role : new HRBaseServiceHelper(FlowRuntime.ROLE).query("id,flowruproc", new QFilter[] {new QFilter("id", "in", ruRoleIds)})) {
            roleToObjMap.put(role.getPkValue(), role.getLong("flowruproc.actevalobj"));
        }
        return roleToObjMap;
    }

    public DynamicObject[] loadTaskEntryDy(Long[] entryIds) {
        return new HRBaseServiceHelper(EVAL_TASK_ENTRY).loadDynamicObjectArray(entryIds);
    }

    public DynamicObject[] queryTaskByIds(List<Long> taskIds) {
        return new HRBaseServiceHelper(EVAL_TASK).query("id,taskstatus,handler,flowruproc,flowrurole", new QFilter[] {new QFilter("id", "in", taskIds)});
    }

    public DynamicObject[] queryTaskById(List<Object> taskIds) {
        return new HRBaseServiceHelper(EVAL_TASK).query("id,flowruproc", new QFilter[] {new QFilter("id", "in", taskIds)});
    }

    /** Task id (of any task entity) to the names of its cooperators; tasks without one are left out. */
    public Map<Long, String> getTasksCooperator(List<Long> taskIds) {
        Map<Long, String> cooperatorMap = new HashMap<>(16);
        for (Long taskId : taskIds) {
            DynamicObject task = FlowRuntime.findTask(taskId);
            String names = task == null ? "" : FlowRuntime.cooperatorsOf(task).stream()
                    .map(cooperator -> cooperator.getString("handler.name")).collect(Collectors.joining("、"));
            if (!names.isEmpty()) {
                cooperatorMap.put(taskId, names);
            }
        }
        return cooperatorMap;
    }

    /**
     * Changes the cooperators of main tasks of any task entity (users null with DEL_COOPERATOR).
     * Code 0 when a task is missing; users that cannot cooperate are listed per task.
     */
    public CommonResultBo setCooperator(Map<Long, List<Long>> taskIdToUserIds, FlowCooperatorEnum op) {
        CommonResultBo result = new CommonResultBo();
        for (Map.Entry<Long, List<Long>> entry : taskIdToUserIds.entrySet()) {
            DynamicObject task = FlowRuntime.findTask(entry.getKey());
            if (task == null) {
                result.setCode(0);
                result.setSumResult(ResManager.loadKDString("任务{0}已不存在。", "ActEvalObjManageApplicationService_0", PROJECT, entry.getKey()));
                continue;
            }
            Map<Long, String> errors = new HashMap<>(4);
            FlowRuntime.setCooperators(task, entry.getValue(), op, errors);
            if (!errors.isEmpty()) {
                result.getErroMsgMap().put(entry.getKey(), errors);
            }
        }
        return result;
    }

    /** Dispatches the not yet sent tasks (eval or formulate); true for each task sent. */
    public Map<Long, Boolean> sendTask(List<Long> taskIds) {
        Map<Long, Boolean> resultMap = new HashMap<>(16);
        for (Long taskId : taskIds) {
            DynamicObject task = FlowRuntime.findTask(taskId);
            resultMap.put(taskId, task != null && FlowRuntime.send(task));
        }
        return resultMap;
    }

    /** Reminds the handler of each task (of any task entity). */
    public Map<Long, ReminderVO> pushTask(List<Long> taskIds) {
        Map<Long, ReminderVO> resultMap = new HashMap<>(16);
        for (Long taskId : taskIds) {
            DynamicObject task = FlowRuntime.findTask(taskId);
            resultMap.put(taskId, task == null ? new ReminderVO(false, 1) : FlowRuntime.remind(task));
        }
        return resultMap;
    }

    private static String person(DynamicObject obj) {
        return obj == null ? "" : obj.getString("employee.name") + "（" + obj.getString("employee.empnumber") + "）：";
    }

    private static DynamicObject objOf(DynamicObject task) {
        return task == null ? null : DataStore.get().loadById(task.getLong("flowruproc.actevalobj"));
    }

    private static boolean isEvaluating(DynamicObject obj) {
        return obj != null && NodeTabMapEnum.EVAL_PROCESS.getNodeId().equals(obj.getLong("assessnode.id"))
                && AssessNodeStatusEnum.EVALUATING.getStatus().equals(obj.getString("nodestatus"));
    }

    private static boolean isProcessed(DynamicObject task) {
        return FlowRuTaskStatusEnum.PROCESSED.getCode().equals(task.getString("taskstatus"));
    }

    private static String statusText(DynamicObject task) {
        return EntityMetaDataUtils.getEntityComboFieldItemName(EVAL_TASK, "taskstatus", task.getString("taskstatus"));
    }

    private static DynamicObject[] entriesOf(long taskId) {
        return new HRBaseServiceHelper(EVAL_TASK_ENTRY).query("id,rutask,indicator", new QFilter[] {new QFilter("rutask", "=", taskId)});
    }

    /** Whether another open (not processed) task of the role evaluates; with an indicator, evaluates that indicator. */
    private static boolean otherOpenEvaluator(DynamicObject task, Long indicator) {
        return FlowRuntime.liveTasksOfRole(EVAL_TASK, task.getLong("flowrurole.id")).stream()
                .filter(other -> !other.getPkValue().equals(task.getPkValue()) && !isProcessed(other))
                .anyMatch(other -> indicator == null || Arrays.stream(entriesOf((Long) other.getPkValue()))
                        .anyMatch(entry -> entry.getLong("indicator") == indicator));
    }

    private static void removeEvalTask(DynamicObject task) {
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
                resultMap.put(taskId, new AssignHandlerVO(taskId, false, ResManager.loadKDString("任务{0}已不存在。", "ActEvalObjManageApplicationService_0", PROJECT, taskId)));
            } else if (!otherOpenEvaluator(task, null)) {
                resultMap.put(taskId, new AssignHandlerVO(taskId, false, person(objOf(task)) + ResManager.loadKDString("评估人“{0}”是该评估角色最后一位未完成评估的评估人，不支持删除。",
                        "ActEvalObjManageApplicationService_1", PROJECT, task.getString("handler.name"))));
            } else {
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
        Map<Long, DynamicObject> objMap = this.queryEvalObjById(new ArrayList<>(roleToObjMap.values()));
        for (DynamicObject row : entryRows) {
            Long rowId = (Long) row.getPkValue();
            DynamicObject entry = DataStore.get().load(EVAL_TASK_ENTRY, rowId);
            DynamicObject task = entry == null ? null : FlowRuntime.findTask(entry.getLong("rutask.id"));
            if (task == null) {
                resultMap.put(rowId, new AssignHandlerVO(rowId, false, ResManager.loadKDString("任务{0}已不存在。", "ActEvalObjManageApplicationService_0", PROJECT, rowId)));
            } else if (!otherOpenEvaluator(task, entry.getLong("indicator"))) {
                DynamicObject obj = objMap.get(roleToObjMap.get(task.getLong("flowrurole.id")));
                resultMap.put(rowId, new AssignHandlerVO(rowId, false, person(obj) + ResManager.loadKDString("评估人“{0}”是该指标最后一位未完成评估的评估人，不支持删除。",
                        "ActEvalObjManageApplicationService_2", PROJECT, task.getString("handler.name"))));
            } else {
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
        List<Long> users = evaluaties == null || evaluaties.trim().isEmpty() ? new ArrayList<>() : JSON.parseArray(evaluaties, Long.class);
        return users.stream().allMatch(user -> DataStore.get().load("bos_user", user) != null) ? users : null;
    }

    private static String userError(List<Long> users) {
        if (users == null) {
            return ResManager.loadKDString("所选评估人不存在。", "ActEvalObjManageApplicationService_3", PROJECT);
        }
        return users.isEmpty() ? ResManager.loadKDString("请选择评估人。", "ActEvalObjManageApplicationService_4", PROJECT) : null;
    }

    /** The open main task of the user in the task's role, made beside the task when there is none. */
    private static DynamicObject taskOfUser(DynamicObject task, long user) {
        return FlowRuntime.liveTasksOfRole(EVAL_TASK, task.getLong("flowrurole.id")).stream()
                .filter(other -> other.getLong("handler.id") == user && !isProcessed(other)).findFirst()
                .orElseGet(() -> FlowRuntime.copyTask(task, user, false));
    }

    /** The first user takes over each task, each further user gets a task beside it; a user already evaluating in the role is refused. */
    public Map<Long, AssignHandlerVO> modifyEvalPerson(List<DynamicObject> tasks, String evaluaties) {
        Map<Long, AssignHandlerVO> resultMap = new HashMap<>(16);
        List<Long> users = users(evaluaties);
        for (DynamicObject row : tasks) {
            Long taskId = (Long) row.getPkValue();
            DynamicObject task = FlowRuntime.findTask(taskId);
            String error = task == null ? ResManager.loadKDString("任务{0}已不存在。", "ActEvalObjManageApplicationService_0", PROJECT, taskId) : userError(users);
            if (error == null) {
                List<Long> roleUsers = FlowRuntime.liveTasksOfRole(EVAL_TASK, task.getLong("flowrurole.id")).stream()
                        .filter(other -> !other.getPkValue().equals(taskId)).map(other -> other.getLong("handler.id")).collect(Collectors.toList());
                if (roleUsers.contains(users.get(0))) {
                    DynamicObject user = DataStore.get().load("bos_user", users.get(0));
                    error = person(objOf(task)) + ResManager.loadKDString("“{0}”已是该评估角色的评估人，不支持调整。", "ActEvalObjManageApplicationService_5", PROJECT, user.getString("name"));
                } else {
                    task.set("handler", users.get(0));
                    DataStore.get().save(task);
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
        List<String> openStatus = Arrays.asList(FlowRuTaskStatusEnum.NOT_ACTIVE.getCode(), FlowRuTaskStatusEnum.BE_WAITTING.getCode(),
                FlowRuTaskStatusEnum.WAITING.getCode(), FlowRuTaskStatusEnum.PROCESSING.getCode(), FlowRuTaskStatusEnum.PENDING.getCode());
        for (DynamicObject row : rows) {
            Long rowId = (Long) row.getPkValue();
            DynamicObject entry = DataStore.get().load(EVAL_TASK_ENTRY, rowId);
            DynamicObject task = entry == null ? null : FlowRuntime.findTask(entry.getLong("rutask.id"));
            DynamicObject obj = objOf(task);
            String error;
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
                    DynamicObject target = taskOfUser(task, users.get(i));
                    boolean held = Arrays.stream(entriesOf((Long) target.getPkValue())).anyMatch(other -> other.getLong("indicator") == indicator);
                    if (i == 0 && !target.getPkValue().equals(task.getPkValue())) {
                        entry.set("rutask", target.getPkValue());
                        if (held) {
                            DataStore.get().delete(EVAL_TASK_ENTRY, rowId);
                        } else {
                            DataStore.get().save(entry);
                        }
                    } else if (i > 0 && !held) {
                        DynamicObject added = DynamicObject.of(EVAL_TASK_ENTRY);
                        added.set("rutask", target.getPkValue());
                        added.set("indicator", indicator);
                        DataStore.get().save(added);
                    }
                }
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
            if (task == null) {
                resultMap.put(taskIndicators.getKey(), ResManager.loadKDString("任务{0}已不存在。", "ActEvalObjManageApplicationService_0", PROJECT, taskIndicators.getKey()));
            } else if (StringUtils.isBlank(reason)) {
                resultMap.put(taskIndicators.getKey(), person(objOf(task)) + ResManager.loadKDString("请填写退回原因。", "ActEvalObjManageApplicationService_8", PROJECT));
            } else if (!isProcessed(task)) {
                resultMap.put(taskIndicators.getKey(), person(objOf(task)) + ResManager.loadKDString("评估人“{0}”的评估任务状态为“{1}”，不支持退回。",
                        "ActEvalObjManageApplicationService_9", PROJECT, task.getString("handler.name"), statusText(task)));
            } else {
                for (DynamicObject entry : entriesOf(taskIndicators.getKey())) {
                    entry.set("isreturn", taskIndicators.getValue().contains(entry.getLong("indicator")));
                    DataStore.get().save(entry);
                }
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
            if (!isEvaluating(obj)) {
                result.getValidateMap().put(task == null ? taskId : task.getLong("flowruproc.actevalobj"), person(obj)
                        + ResManager.loadKDString("已不在评估中。", "ActEvalObjManageApplicationService_10", PROJECT));
            } else if (!isProcessed(task)) {
                result.getValidateMap().put((Long) obj.getPkValue(), person(obj) + ResManager.loadKDString("评估人“{0}”的评估任务状态为“{1}”，不支持退回。",
                        "ActEvalObjManageApplicationService_9", PROJECT, task.getString("handler.name"), statusText(task)));
            } else {
                RollbackParamBo param = new RollbackParamBo();
                param.setRuTaskId(taskId);
                param.setReason(reason);
                param.setRollbackType("2");
                params.add(param);
            }
        }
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
        if (objIds.isEmpty()) {
            return failures;
        }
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
            List<Long> procIds = Arrays.stream(procHelper.query("id", new QFilter[] {new QFilter("actevalobj", "=", objId), new QFilter("workflowtype", "=", "2")}))
                    .map(proc -> (Long) proc.getPkValue()).collect(Collectors.toList());
            for (DynamicObject task : new HRBaseServiceHelper(EVAL_TASK).query("id", new QFilter[] {new QFilter("flowruproc", "in", procIds)})) {
                new HRBaseServiceHelper(EVAL_TASK_ENTRY).deleteByFilter(new QFilter[] {new QFilter("rutask", "=", task.getPkValue())});
            }
            new FlowRuSecondDomainService().deleteRunProc(procIds);
            long evalFlowId = obj.getLong("evalflow.id");
            obj.set("evalflowins", evalFlowId == 0L ? null
                    : EvalObjUtils.preCreateProcessInstanceNoTx(new DynamicObject[] {obj}, evalFlowId, "2", new HashMap<>()).get(objId));
            for (AssessScoreAbbrEnum score : AssessScoreAbbrEnum.values()) {
                obj.set(score.getCode(), null);
            }
            for (String field : new String[] {"soatsource", "sopsource", "fsopsource", "fsopscoresystem", "floplevel", "evalfinishtype", "completetime"}) {
                obj.set(field, null);
            }
            long activityId = obj.getLong("activity.id");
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
            records.add(EvalObjUtils.addActivityRecord(obj.getInt("nodeindex"), obj, date, userId));
            resetObjs.add(obj);
        }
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
