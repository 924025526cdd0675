/*
 * Validates a batch of evaluation objects before their performance result is updated, in two
 * passes. The first pass checks each object's process status against a flag telling whether the
 * activity's process has reached its last node. Objects that fail are remembered so that the
 * second pass skips them. The second pass parses the per-object score and level list from the
 * option variable evalResultDataJson and matches each item to its entity by id. It then checks
 * that a score is present, that it lies within the assess form's score range, and that a level is
 * given when the form defines a summary performance level. Problems are attached to entities as
 * error messages; only malformed JSON throws.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evaluate.validate;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activitymanage.process.ProcessExecuteApplicationService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.assessrule.EvaSumLimit;
import kd.opmc.epa.common.enums.evaluat.ResSyncStatusEnum;
import kd.opmc.epa.opplugin.web.activitymanage.evaluate.dto.EvalResultItem;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;

/**
 * 填写结果 校验器：
 *
 * 1) 前端传入 evalResultDataJson 作为得分/等级的数据源
 * 2) 校验内容：
 *    - 得分：必填
 *    - 评估表上下限：按评估表的总分限制方式取评分范围（指定上下限或评分体系上下限）
 *    - 等级：评估表设置了等级时必填
 *    - 状态校验：
 *      - 若当前评估流程已到最后一个节点且已完成：
 *          ressyncstatus=已归档 (ARCHIVED) 不允许更新
 *      - 否则：
 *          必须处于“绩效评估-已完成”
 *
 */
public class UpdateEvalResultValidator extends AbstractValidator {

    /**
     * Returning false asks the framework not to prefix messages with the bill number; every
     * message below already names the employee and their number.
     */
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

        // 活动ID（option.variables.activityId）
        String activityIdStr = getOption().getVariableValue("activityId", "0");
        // A missing activityId falls back to "0" and is parsed as 0; a non-numeric value throws
        // NumberFormatException before any check runs.
        Long activityId = Long.parseLong(activityIdStr);

        //判断当前流程节点状态
        ProcessExecuteApplicationService service = new ProcessExecuteApplicationService();
        // Only item1 of the tuple is read, as the last-node flag; item2 is not used in this
        // validator.
        Tuple<Boolean, Boolean> tuple = service.queryIsLastNodeNActEnd(activityId, AssessNodeStatusEnum.EVALUATED);
        boolean lastNodeFlag = tuple.item1;

        // Ids of objects that fail the status check are collected here so the score and level
        // checks skip them; such an object reports only its status error.
        Set<Long> statusFailedIds = new HashSet<>();
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject evalObj = data.getDataEntity();
            long evalObjId = evalObj.getLong("id");
            String employeeName = evalObj.getString("employee.name");
            String employeeNumber = evalObj.getString("employee.empnumber");

            // 更新已完成：
            // - 若 ressyncstatus = ARCHIVED（已归档）: 已完成以及归档的评估对象不支持修改
            boolean evalCompletedLastNode =
                    lastNodeFlag && HRStringUtils.equals(evalObj.getString("assessstaus"), AssessStausEnum.COMPLETED.getStatus());
            // On the last node, an object whose assessstaus is completed is
            // rejected only when its result is archived; otherwise it passes with no status error.
            if (evalCompletedLastNode) {
                if (HRStringUtils.equals(evalObj.getString("ressyncstatus"), ResSyncStatusEnum.ARCHIVED.getCode())) {
                    this.addErrorMessage(data,
                            ResManager.loadKDString("{0}（{1}）：绩效结果已归档，不支持修改。",
                                    "UpdateEvalResultValidator_0", "opmc-epa-opplugin",
                                    employeeName, employeeNumber));
                    statusFailedIds.add(evalObjId);
                }
            } else {
                //否则必须处于【绩效评估-已完成】且考核进行中
                if (evalObj.getLong("assessnode.id") != NodeTabMapEnum.EVAL_PROCESS.getNodeId()
                        || !HRStringUtils.equals(evalObj.getString("nodestatus"), AssessNodeStatusEnum.EVALUATED.getStatus())
                        || !HRStringUtils.equals(evalObj.getString("assessstaus"), AssessStausEnum.HAVE_IN_HAND.getStatus())) {
                    // Any one of three mismatches fails the object: the assess node is not the
                    // evaluation-process node, the node status is not EVALUATED, or the assess
                    // status is not in progress.
                    this.addErrorMessage(data,
                            ResManager.loadKDString("{0}（{1}）：绩效流程进度已不在“绩效评估-已完成”。",
                                    "UpdateEvalResultValidator_1", "opmc-epa-opplugin",
                                    employeeName, employeeNumber));
                    statusFailedIds.add(evalObjId);
                }
            }
        }

        //解析 json
        String evalResultDataJson = getOption().getVariableValue("evalResultDataJson", "");
        List<EvalResultItem> itemList;
        try {
            // Any parse failure stops the whole validation with a KDException that carries the
            // parser's message, instead of marking single entities.
            itemList = JSON.parseArray(evalResultDataJson, EvalResultItem.class);
        } catch (Exception ex) {
            throw new KDException(new ErrorCode("opmc-epa-opplugin", "UpdateEvalResultValidator_jsonerror"), ex.getMessage());
        }
        // No result data (an empty option) gives no items to check.
        if (itemList == null) {
            return;
        }

        // id -> extendedEntity / dynamicObject
        Map<Long, ExtendedDataEntity> extEntityMap = new HashMap<>(dataEntities.length * 2);
        Map<Long, DynamicObject> evalObjMap = new HashMap<>(dataEntities.length * 2);
        for (ExtendedDataEntity exDe : dataEntities) {
            DynamicObject obj = exDe.getDataEntity();
            long id = obj.getLong("id");
            extEntityMap.put(id, exDe);
            evalObjMap.put(id, obj);
        }

        //取评估表限制
        AssessActivityEntityService activityEntityService = new AssessActivityEntityService();
        DynamicObject activityDy = activityEntityService.queryAssessFormByActivity(activityId);
        // These ±10000 defaults remain in force when there is no activity, no form, or the chosen
        // source leaves a bound empty.
        BigDecimal maxScore = new BigDecimal("10000");
        BigDecimal minScore = new BigDecimal("-10000");
        boolean levelMust = false;

        if (activityDy != null) {
            Long assessFormId = activityDy.getLong("assessform.id");
            if (assessFormId != null && assessFormId != 0L) {
                AssessFormEntityService assessFormEntityService = new AssessFormEntityService();
                DynamicObject assessForm = assessFormEntityService.queryAssessFormByPk(assessFormId);
                if (assessForm != null) {
                    String evaSumLimit = assessForm.getString("evasumlimit");
                    DynamicObject scoresystem = assessForm.getDynamicObject("scoresystem");

                    // If evasumlimit is set and is not SUM_LIMIT, only APPOINT_SUM_LIMIT replaces
                    // the bounds, taking them from limitmaxscore and limitminscore; any other
                    // value keeps the defaults. An empty value or SUM_LIMIT takes the bounds from
                    // the score system. Each bound is replaced on its own, so a form with only
                    // limitmaxscore "100" gives the range -10000~100.
                    if (!HRStringUtils.isEmpty(evaSumLimit)
                            && !HRStringUtils.equals(evaSumLimit, EvaSumLimit.SUM_LIMIT.getValue())) {
                        if (HRStringUtils.equals(evaSumLimit, EvaSumLimit.APPOINT_SUM_LIMIT.getValue())) {
                            String max = assessForm.getString("limitmaxscore");
                            String min = assessForm.getString("limitminscore");
                            if (!HRStringUtils.isEmpty(max)) {
                                maxScore = new BigDecimal(max);
                            }
                            if (!HRStringUtils.isEmpty(min)) {
                                minScore = new BigDecimal(min);
                            }
                        }
                    } else {
                        if (scoresystem != null) {
                            String max = scoresystem.getString("maxscore");
                            String min = scoresystem.getString("minscore");
                            if (!HRStringUtils.isEmpty(max)) {
                                maxScore = new BigDecimal(max);
                            }
                            if (!HRStringUtils.isEmpty(min)) {
                                minScore = new BigDecimal(min);
                            }
                        }
                    }
                    // A level becomes mandatory exactly when the form references a summary
                    // performance level object.
                    levelMust = !Objects.isNull(assessForm.getDynamicObject("sumperflevel"));
                }
            }
        }

        //逐条校验输入值（得分/等级等）
        for (EvalResultItem item : itemList) {
            // Items for objects that already failed the status check are skipped, so the same
            // object gets no second error.
            if (statusFailedIds.contains(item.getEvalObjId())) {
                continue;
            }

            // If the id is not among the validated entities, the employee name and number fall
            // back to empty strings.
            DynamicObject evalObj = evalObjMap.get(item.getEvalObjId());
            ExtendedDataEntity targetEntity = extEntityMap.get(item.getEvalObjId());
            String employeeName = evalObj != null ? evalObj.getString("employee.name") : "";
            String employeeNumber = evalObj != null ? evalObj.getString("employee.empnumber") : "";

            // A missing score ends the checks for this item, so no range or level error is added
            // on top of it.
            if (item.getScore() == null) {
                this.addErrorMessage(targetEntity,
                        ResManager.loadKDString("请填写“{0}”（{1}）的“绩效评估得分”。",
                                "UpdateEvalResultValidator_2", "opmc-epa-opplugin",
                                employeeName, employeeNumber));
                continue;
            }

            // 评分上下限(不允许超限)
            if (item.getScore().compareTo(minScore) < 0 || item.getScore().compareTo(maxScore) > 0) {
                this.addErrorMessage(targetEntity,
                        ResManager.loadKDString("{0}（{1}）：“绩效评估得分”已超出评估表评分限制范围：{2}~{3}。",
                                "UpdateEvalResultValidator_3", "opmc-epa-opplugin",
                                employeeName,
                                employeeNumber,
                                minScore.stripTrailingZeros().toPlainString(),
                                maxScore.stripTrailingZeros().toPlainString()));
                continue;
            }

            // An empty string counts as a missing level; this check is reached only after the
            // score has passed.
            if (levelMust && HRStringUtils.isEmpty(item.getLevel())) {
                this.addErrorMessage(targetEntity,
                        ResManager.loadKDString("请填写“{0}”（{1}）的“绩效评估等级”。",
                                "UpdateEvalResultValidator_4", "opmc-epa-opplugin",
                                employeeName, employeeNumber));
            }
        }
    }
}
