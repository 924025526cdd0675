package kd.opmc.epa.business.application.service.activitymanage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.perfsumcal.entity.PerfSumCalResultBo;
import kd.opmc.epa.business.domain.perfsumcal.service.PerfSumCalDomainService;
import kd.opmc.epa.business.utils.EvalObjUtils;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.activitymanage.PerfSumTaskTypeEnum;
import kd.opmc.pbs.business.domain.flowscan.entity.BatchFlowTaskResultBo;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuProcStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.vo.AssignHandlerVO;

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

    private static final String[] TASK_ENTITIES = {"epa_formulateflowrutask", "epa_evalflowrutask", "epa_interflowrutask"};

    /**
     * Ends a runtime process: it is finished, and its roles and tasks that are still open (neither
     * finished nor handled) expire.
     */
    public void endProcess(long flowInstanceId) {
        HRBaseServiceHelper procHelper = new HRBaseServiceHelper("epa_flowruproc");
        DynamicObject proc = procHelper.queryOne(flowInstanceId);
        if (proc == null) {
            return;
        }
        proc.set("procstatus", FlowRuProcStatusEnum.FINISHED.getCode());
        proc.set("endtime", new Date());
        procHelper.save(new DynamicObject[] {proc});
        QFilter[] byProc = {new QFilter("flowruproc", "=", flowInstanceId)};
        HRBaseServiceHelper roleHelper = new HRBaseServiceHelper("epa_flowrurole");
        for (DynamicObject role : roleHelper.query("rolestatus", byProc)) {
            if (!FlowRuRoleStatusEnum.FINISHED.getCode().equals(role.getString("rolestatus"))) {
                role.set("rolestatus", FlowRuRoleStatusEnum.EXPIRED.getCode());
                roleHelper.save(new DynamicObject[] {role});
            }
        }
        for (String taskEntity : TASK_ENTITIES) {
            HRBaseServiceHelper taskHelper = new HRBaseServiceHelper(taskEntity);
            for (DynamicObject task : taskHelper.query("taskstatus", byProc)) {
                String status = task.getString("taskstatus");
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
        return new ActivityEvaluationObjectDomainService().addEvaluationObjects(savedAssessObjects, activity);
    }

    /**
     * Makes the given users the handlers of each runtime role: the role's live tasks of other users
     * expire, and each user without a live task gets one like the role's others (waiting when its
     * node runs, else not active). One result per task made or kept, or a failure for a role not found.
     */
    public List<AssignHandlerVO> setEvaluatorByRoleRuId(List<Long> roleRuIds, List<Long> userIds) {
        List<AssignHandlerVO> results = new ArrayList<>();
        for (Long roleId : roleRuIds) {
            DynamicObject role = new HRBaseServiceHelper("epa_flowrurole").queryOne(roleId);
            DynamicObject proc = role == null ? null : role.getDynamicObject("flowruproc");
            if (proc == null) {
                results.add(new AssignHandlerVO(null, false, "runtime role " + roleId + " not found"));
                continue;
            }
            String workflowType = proc.getString("workflowtype");
            String taskEntity = "1".equals(workflowType) ? TASK_ENTITIES[0] : "3".equals(workflowType) ? TASK_ENTITIES[2] : TASK_ENTITIES[1];
            HRBaseServiceHelper taskHelper = new HRBaseServiceHelper(taskEntity);
            List<DynamicObject> liveTasks = Arrays.stream(taskHelper.query("", new QFilter[] {new QFilter("flowrurole", "=", roleId)}))
                    .filter(task -> !FlowRuTaskStatusEnum.EXPIRED.getCode().equals(task.getString("taskstatus")))
                    .collect(Collectors.toList());
            Set<Long> kept = liveTasks.stream().map(task -> task.getLong("handler")).filter(userIds::contains).collect(Collectors.toSet());
            for (DynamicObject task : liveTasks) {
                if (kept.contains(task.getLong("handler"))) {
                    results.add(new AssignHandlerVO(task.getLong("id"), true, null));
                } else {
                    task.set("taskstatus", FlowRuTaskStatusEnum.EXPIRED.getCode());
                    taskHelper.save(new DynamicObject[] {task});
                }
            }
            DynamicObject node = role.getDynamicObject("flowrunode");
            boolean nodeRunning = node != null && FlowRuProcStatusEnum.RUNNING.getCode().equals(node.getString("nodestatus"));
            for (Long userId : userIds) {
                if (kept.add(userId)) {
                    DynamicObject task = taskHelper.generateEmptyDynamicObject();
                    task.set("flowruproc", proc.getPkValue());
                    task.set("flowrunode", role.getLong("flowrunode"));
                    task.set("flowrurole", roleId);
                    task.set("handler", userId);
                    task.set("taskstatus", nodeRunning ? FlowRuTaskStatusEnum.WAITING.getCode() : FlowRuTaskStatusEnum.NOT_ACTIVE.getCode());
                    task.set("nodeindex", node == null ? 0 : node.getInt("nodeindex"));
                    task.set("iscotask", false);
                    task.set("createtime", new Date());
                    taskHelper.save(new DynamicObject[] {task});
                    results.add(new AssignHandlerVO(task.getLong("id"), true, null));
                }
            }
        }
        return results;
    }

    /** The stored evaluation objects among the given ids. */
    public DynamicObject[] queryByPkValues(Object[] pks) {
        return BusinessDataServiceHelper.load("epa_actevalobj", "", new QFilter[] {new QFilter("id", "in", pks)});
    }

    /** By runtime role id, the evaluation object whose process the role belongs to. */
    public Map<Object, Long> getEvalObjMap(List<Long> roleRuIds) {
        Map<Object, Long> evalObjs = new HashMap<>();
        for (DynamicObject role : new HRBaseServiceHelper("epa_flowrurole").query("flowruproc", new QFilter[] {new QFilter("id", "in", roleRuIds)})) {
            evalObjs.put(role.getPkValue(), role.getLong("flowruproc.actevalobj"));
        }
        return evalObjs;
    }
}
