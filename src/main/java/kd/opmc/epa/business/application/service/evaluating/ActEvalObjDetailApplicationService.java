/*
 * Backs the evaluation object's workbench page: releasing view locks, returning handled tasks,
 * reading a task, computing a score range, submitting tasks and rolling back to the previous node.
 * Task state changes go through FlowRuntime (findTask, isOpenTask, completeTask, reopenTask,
 * returnToLastNode); this class chooses which tasks to act on and records outcomes. Submitting
 * also marks the task's evaluation object as evaluated and writes an activity record for it. The
 * score range lookup stands apart and only reads data.
 */
package kd.opmc.epa.business.application.service.evaluating;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.utils.EvalObjUtils;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.assessrule.EvaSumLimit;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuntime;
import kd.sdk.opmc.pbs.business.workflow.model.FlowValidateResultBo;
import kd.sdk.opmc.pbs.business.workflow.model.RollbackParamBo;

/**
 * The evaluation object's detail (workbench) page. A handler who opens a task's page holds a view
 * lock on it (epa_taskviewlock: task, user).
 */
public class ActEvalObjDetailApplicationService {
    /** Releases the locks the handler holds on the task's page; nothing when there is none. */
    public void releaseViewLock(long taskId, long handlerId) {
        QFilter[] filters = {new QFilter("task", "=", taskId), new QFilter("user", "=", handlerId)};
        // Every lock matching both task and user is deleted one by one, so duplicate lock rows for
        // the same pair are all removed.
        for (DynamicObject lock : DataStore.get().query("epa_taskviewlock", filters)) {
            DataStore.get().delete("epa_taskviewlock", lock.getPkValue());
        }
    }

    public static final String VIEW_LOCK = "epa_taskviewlock";

    /**
     * Returns each handled target task to its handler with the reason (the task waits again and the
     * process goes back to its node); a task not handled fails with validateMap task id to message.
     */
    public FlowValidateResultBo rollBackTargetTask(List<RollbackParamBo> params) {
        FlowValidateResultBo result = new FlowValidateResultBo();
        for (RollbackParamBo param : params) {
            DynamicObject task = param.getRuTaskId() == null ? null : FlowRuntime.findTask(param.getRuTaskId());
            if (task == null) {
                result.getValidateMap().put(param.getRuTaskId(), "退回的任务不存在。");
            } else if (!FlowRuTaskStatusEnum.PROCESSED.getCode().equals(task.getString("taskstatus"))) {
                result.getValidateMap().put(param.getRuTaskId(), "任务状态为“"
                        + FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(task.getString("taskstatus")).getText() + "”，不能退回。");
            } else {
                // Tasks that pass are reopened at once, so the ones already reopened stay reopened
                // even when later parameters fail.
                FlowRuntime.reopenTask(task, param.getReason());
            }
        }
        // Code "1" when no parameter failed, "0" otherwise; the per-task messages stay in
        // validateMap.
        result.setCode(result.getValidateMap().isEmpty() ? "1" : "0");
        return result;
    }

    private static final String TASK_ENTITY = "epa_evalflowrutask";

    public DynamicObject queryTaskInfo(Long flowRuTaskId) {
        // Loads the whole task record by primary key.
        return new HRBaseServiceHelper(TASK_ENTITY).queryOne(flowRuTaskId);
    }

    /**
     * 评价对象所属评估表的评分上下限（"maxscore"、"minscore"）：默认 ±10000；
     * 汇总限制为空或按评分体系时取评分体系上下限，指定上下限时取评估表的限制分
     */
    public Map<String, BigDecimal> getScoreRangeMap(Long actEvalObjId) {
        // Defaults used when the object, its form, the limit source or a single bound is missing.
        BigDecimal maxScore = new BigDecimal("10000");
        BigDecimal minScore = new BigDecimal("-10000");
        DynamicObject evalObj = new HRBaseServiceHelper("epa_actevalobj").queryOne(actEvalObjId);
        DynamicObject form = evalObj == null ? null : evalObj.getDynamicObject("activity.assessform");
        if (form != null) {
            String evaSumLimit = form.getString("evasumlimit");
            DynamicObject limitSource = null;
            String maxField = "maxscore";
            String minField = "minscore";
            // An empty limit or the SUM_LIMIT value takes maxscore and minscore from the form's
            // score system.
            if (HRStringUtils.isEmpty(evaSumLimit) || EvaSumLimit.SUM_LIMIT.getValue().equals(evaSumLimit)) {
                limitSource = form.getDynamicObject("scoresystem");
            } else if (EvaSumLimit.APPOINT_SUM_LIMIT.getValue().equals(evaSumLimit)) {
                limitSource = form;
                maxField = "limitmaxscore";
                minField = "limitminscore";
            }
            if (limitSource != null) {
                // Each bound falls back on its own: a score system with max 100 and no min gives
                // 100 and -10000.
                maxScore = limitSource.getBigDecimal(maxField) == null ? maxScore : limitSource.getBigDecimal(maxField);
                minScore = limitSource.getBigDecimal(minField) == null ? minScore : limitSource.getBigDecimal(minField);
            }
        }
        Map<String, BigDecimal> range = new HashMap<>(4);
        range.put("maxscore", maxScore);
        range.put("minscore", minScore);
        return range;
    }

    public void submitEvalTask(String flowRuTaskId) {
        // Submits the single task with no merged tasks.
        this.submitEvalTask(flowRuTaskId, Collections.emptyList());
    }

    /**
     * 提交评估任务（交叉评估时连同合并的任务）：任务置为已处理并推进流程；
     * 评估流程结束的评价对象置为“评估已完成”，并记录活动记录
     */
    public void submitEvalTask(String flowRuTaskId, List<Long> mergedTaskIds) {
        // A LinkedHashSet handles the main task first and drops merged ids equal to it or
        // repeated; a non-numeric flowRuTaskId throws from parseLong before any task is touched.
        Set<Long> taskIds = new LinkedHashSet<>();
        taskIds.add(Long.parseLong(flowRuTaskId));
        taskIds.addAll(mergedTaskIds);
        // One timestamp and user are stamped on every evaluation object and activity record of
        // this call.
        Date date = new Date();
        long userId = UserServiceHelper.getCurrentUserId();
        for (Long taskId : taskIds) {
            DynamicObject task = FlowRuntime.findTask(taskId);
            // Short-circuit order matters: completeTask runs only on a found, open task, and a
            // task that fails to complete is skipped without touching its evaluation object.
            if (task == null || !FlowRuntime.isOpenTask(task) || !FlowRuntime.completeTask(task)) {
                continue;
            }
            DynamicObject evalObj = task.getDynamicObject("flowruproc.actevalobj");
            if (evalObj != null) {
                // Set for each task completed here; when several merged tasks belong to the same
                // object, it is saved and gets an activity record once per task.
                evalObj.set("nodestatus", AssessNodeStatusEnum.EVALUATED.getStatus());
                evalObj.set("modifier", userId);
                evalObj.set("modifytime", date);
                new HRBaseServiceHelper("epa_actevalobj").save(new DynamicObject[]{evalObj});
                DynamicObjectCollection records = new DynamicObjectCollection();
                records.add(EvalObjUtils.addActivityRecord(evalObj.getInt("nodeindex"), evalObj, date, userId));
                EvalObjUtils.saveRecordEntityColl(records);
            }
        }
    }

    /**
     * 驳回到上一节点：合并任务时驳回全部合并的任务，否则驳回当前任务
     */
    public void rollbackToLastNodeOrRole(List<RollbackParamBo> params) {
        // Ids already handled in this call are skipped, so a task that appears in several
        // parameters' merged lists is returned only once, with the reason of the first parameter
        // naming it.
        Set<Long> taskIds = new LinkedHashSet<>();
        for (RollbackParamBo param : params) {
            // Merged parameters act on their merge list and ignore ruTaskId; the others act on
            // ruTaskId alone.
            List<Long> ids = param.isMergeTask() ? param.getMergeTaskIds() : Collections.singletonList(param.getRuTaskId());
            for (Long taskId : ids) {
                if (taskIds.add(taskId)) {
                    DynamicObject task = FlowRuntime.findTask(taskId);
                    // Ids with no task are skipped without any report.
                    if (task != null) {
                        FlowRuntime.returnToLastNode(task, param.getReason());
                    }
                }
            }
        }
    }
}
