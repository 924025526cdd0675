/*
 * Validates manually entered evaluation results for one assessment activity. The rows arrive as a
 * JSON array in the "evalObjectsJson" option and are paired with data entities by position. First
 * the activity must be executing; if it is not, every entity gets one error and nothing else is
 * checked. Next, the score bounds and whether a level is required are derived from the activity's
 * assessment form. The perffile ids already used as evaluation objects and the employees behind
 * the submitted perffiles are then loaded in bulk. Each row is finally checked for group, score,
 * level and duplicate in that order, and receives at most one message.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evaluate.validate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activity.enums.ActivityStatusEnum;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.common.enums.assessrule.EvaSumLimit;
import kd.opmc.pmd.business.application.service.PerffileApplicationService;

/**
 * 录入评估结果校验：校验活动状态、考核组、得分范围、评估等级及是否重复添加评估对象
 */
public class InputEvalResultValidator extends AbstractValidator {

    @Override
    public boolean isAddBillNoForContent() {
        return false;
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        // The activity id defaults to "0" when the option is absent.
        String activityIdStr = this.getOption().getVariableValue("activityId", "0");
        Long activityId = Long.parseLong(activityIdStr);
        String evalObjectsJson = this.getOption().getVariableValue("evalObjectsJson", "");
        JSONArray jsonArray = JSON.parseArray(evalObjectsJson);
        // 1. 验证活动状态
        AssessActivityApplicationService activityService = new AssessActivityApplicationService();
        DynamicObject activityDynObj = activityService.queryOne(activityId);
        String activityStatus = activityDynObj.getString("activitystatus");
        // Any status other than EXECUTING rejects the whole batch: every entity gets the same
        // message and the method returns before the score checks.
        if (!HRStringUtils.equals(activityStatus, ActivityStatusEnum.EXECUTING.getValue())) {
            for (ExtendedDataEntity dataEntity : dataEntities) {
                addErrorMessage(dataEntity, ResManager.loadKDString("状态为“执行中”的考核活动才能操作此功能。", "InputEvalResultValidator_0", "opmc-epa-opplugin", new Object[]{}));
            }
            return;
        }
        // 2. 验证得分
        BigDecimal maxScore = new BigDecimal(10000);
        BigDecimal minScore = new BigDecimal(-10000);
        boolean levelMust = false;
        // 2.1查询活动所属考核方案（评估表）
        AssessActivityEntityService activityEntityService = new AssessActivityEntityService();
        DynamicObject activityFormDy = activityEntityService.queryAssessFormByActivity(activityId);
        if (activityFormDy != null) {
            Long assessFormId = activityFormDy.getLong("assessform.id");
            if (assessFormId != null && !assessFormId.equals(0L)) {
                // 2.2查询评估表，评分区间和评分方案
                AssessFormEntityService assessFormEntityService = new AssessFormEntityService();
                DynamicObject assessForm = assessFormEntityService.queryAssessFormByPk(assessFormId);
                if (assessForm != null) {
                    String evaSumLimit = assessForm.getString("evasumlimit");
                    DynamicObject scoresystem = assessForm.getDynamicObject("scoresystem");
                    // An empty evasumlimit is treated like SUM_LIMIT and takes its bounds from the
                    // scoring system. APPOINT_SUM_LIMIT takes them from the form's own limit
                    // fields, and any other value keeps the defaults. Each bound is replaced on
                    // its own, so a max of "100" with a blank min gives the range -10000~100.
                    if (HRStringUtils.isEmpty(evaSumLimit) || HRStringUtils.equals(evaSumLimit, EvaSumLimit.SUM_LIMIT.getValue())) {
                        // 系统得分范围，取评分方案上下限
                        if (scoresystem != null) {
                            String maxStr = scoresystem.getString("maxscore");
                            String minStr = scoresystem.getString("minscore");
                            if (!HRStringUtils.isEmpty(maxStr)) {
                                maxScore = new BigDecimal(maxStr);
                            }
                            if (!HRStringUtils.isEmpty(minStr)) {
                                minScore = new BigDecimal(minStr);
                            }
                        }
                    } else if (HRStringUtils.equals(evaSumLimit, EvaSumLimit.APPOINT_SUM_LIMIT.getValue())) {
                        // 自定义范围，取评估表上下限
                        String maxStr = assessForm.getString("limitmaxscore");
                        String minStr = assessForm.getString("limitminscore");
                        if (!HRStringUtils.isEmpty(maxStr)) {
                            maxScore = new BigDecimal(maxStr);
                        }
                        if (!HRStringUtils.isEmpty(minStr)) {
                            minScore = new BigDecimal(minStr);
                        }
                    }
                    // 设置了考核等级时等级必填
                    levelMust = !Objects.isNull(assessForm.getDynamicObject("sumperflevel"));
                }
            }
        }
        // 3. 检查已有评估对象
        ActivityEvaluationObjectApplicationService evalObjAppService = new ActivityEvaluationObjectApplicationService();
        DynamicObject[] existEvalObjects = evalObjAppService.queryEvaluationObjectByActId(activityId);
        Set<Long> joinedPerffileIds = new HashSet<>();
        // These ids come from evaluation objects already in the activity and drive the duplicate
        // check below; with none, the set stays empty.
        if (existEvalObjects != null) {
            joinedPerffileIds = Arrays.stream(existEvalObjects)
                    .map(obj -> obj.getLong("perffile.id"))
                    .collect(Collectors.toSet());
        }
        // 批量查询perffile对象用于获取员工姓名和编号
        List<Long> perffileIds = new ArrayList<>();
        // Zero and null ids are left out, so the batch query asks only for real perffiles.
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject item = jsonArray.getJSONObject(i);
            Long perffileId = item.getLong("perffileId");
            if (perffileId != null && perffileId != 0L) {
                perffileIds.add(perffileId);
            }
        }
        // 批量查询perffile对象并转换为Map
        Map<Long, DynamicObject> perffileMap = new HashMap<>();
        if (!perffileIds.isEmpty()) {
            PerffileApplicationService service = new PerffileApplicationService();
            // The perffiles are loaded once for all rows, keyed by id, and are used only to name
            // the employee in messages.
            DynamicObject[] perffiles = service.getPerffileListByIds("employee", perffileIds);
            if (perffiles != null) {
                for (DynamicObject pf : perffiles) {
                    perffileMap.put(pf.getLong("id"), pf);
                }
            }
        }
        // 4. 校验每一行数据
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject item = jsonArray.getJSONObject(i);
            // 获取员工姓名和编号用于报错信息
            Long perffileId = item.getLong("perffileId");
            String employeeName = "";
            String employeeNumber = "";
            DynamicObject perffile = perffileMap.get(perffileId);
            // When a perffile is not found, or has no employee, the name and number stay blank in
            // the message rather than failing.
            if (perffile != null) {
                DynamicObject employee = perffile.getDynamicObject("employee");
                if (employee != null) {
                    employeeName = employee.getString("name") != null
                            ? employee.getString("name") : "";
                    employeeNumber = employee.getString("empnumber") != null
                            ? employee.getString("empnumber") : "";
                }
            }
            //校验考核组
            Long groupId = item.getLong("groupId");
            // A missing or zero group adds an error and skips the remaining checks for that row.
            if (groupId == null || groupId.equals(0L)) {
                addErrorMessage(dataEntities[i], ResManager.loadKDString("请设置“{0}”（{1}）的“考核组”。","InputEvalResultValidator_6", "opmc-epa-opplugin", new Object[]{employeeName, employeeNumber}));
                continue;
            }
            BigDecimal score = item.getBigDecimal("score");
            if (score == null) { //校验得分合法性
                addErrorMessage(dataEntities[i], ResManager.loadKDString("请填写“{0}”（{1}）的“绩效评估得分”。","InputEvalResultValidator_2", "opmc-epa-opplugin", new Object[]{employeeName, employeeNumber}));
            } else if (score.compareTo(minScore) < 0 || score.compareTo(maxScore) > 0) {
                addErrorMessage(dataEntities[i], ResManager.loadKDString("{0}（{1}）：“绩效评估得分”已超出评估表评分限制范围：{2}~{3}。","InputEvalResultValidator_3", "opmc-epa-opplugin",
                        new Object[]{employeeName, employeeNumber,minScore.stripTrailingZeros().toPlainString(),maxScore.stripTrailingZeros().toPlainString()}));
            }else{
                // 判断绩效等级合法性
                String level = item.getString("level");
                // The level is checked only after the score is valid, and the duplicate check runs
                // only when the level check passes. So a row that lacks a level and is also a
                // duplicate reports only the missing level.
                if(levelMust && HRStringUtils.isEmpty(level)) {
                    addErrorMessage(dataEntities[i],ResManager.loadKDString("请填写“{0}”（{1}）的“绩效评估等级”。","InputEvalResultValidator_4", "opmc-epa-opplugin", new Object[]{employeeName, employeeNumber}));
                } else if (perffileId != null && perffileId != 0L && joinedPerffileIds.contains(perffileId)) {
                    // 校验是否重复添加评估对象
                    addErrorMessage(dataEntities[i], ResManager.loadKDString("“{0}”（{1}）已是评估对象，不允许重复添加。","InputEvalResultValidator_5", "opmc-epa-opplugin", new Object[]{employeeName, employeeNumber}));
                }
            }
        }
    }
}
