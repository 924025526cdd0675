/*
 * Checks a batch of evaluation objects before their indicator formulation flow is started, adding
 * an error to each row that fails. Activity-level data is gathered once before the loop: the
 * performance workflow, the assessment form's score calculation way, the score system maximum,
 * area instances and several per-object area sums. These are then read inside the loop by
 * evaluation object id. The loop applies status and flow-configuration checks first, then sum
 * checks that depend on the format. A `continue` after an error skips the remaining checks for
 * that object, while some branches add one error and simply reach the end of the loop.
 */
package kd.opmc.epa.opplugin.web.activitymanage.targetformulate.validate;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.scheme.entityservice.ExecuteSchemeEntityService;
import kd.opmc.epa.common.enums.activitymanage.AssFormatEnum;
import kd.opmc.epa.common.enums.assessrule.EvaSumLimit;
import kd.opmc.pbs.business.domain.workflow.model.FlowDefNodeBo;
import kd.opmc.pbs.business.domain.workflow.model.WorkflowBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowDefProcDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcDomainService;
import kd.opmc.pbs.common.constants.NodeTypeConstants;
import kd.sdk.opmc.pbs.business.workflow.model.FlowCommonResultBo;

public class StartFormulateValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] rows = this.getDataEntities();
        if (rows == null || rows.length == 0) {
            return;
        }
        // edeMap links each entity id back to its row, so objects returned by the query can be
        // matched to the row that must carry the error. A duplicate id keeps only the last row in
        // the map, while the id list keeps both.
        Map<Long, ExtendedDataEntity> edeMap = new HashMap<>(rows.length);
        List<Long> evalObjectIds = new ArrayList<>(rows.length);
        for (ExtendedDataEntity ede : rows) {
            long id = ede.getDataEntity().getLong("id");
            edeMap.put(id, ede);
            evalObjectIds.add(id);
        }
        // Objects are reloaded through the domain service rather than read from the rows, so the
        // checks use the fields that query returns. If the query returns nothing, the method adds
        // no error at all.
        DynamicObject[] evalObjs = new ActivityEvaluationObjectDomainService().queryEvaluationObjectById(evalObjectIds);
        if (ObjectUtils.isEmpty(evalObjs)) {
            return;
        }
        // Every activity-level value below comes from the first queried object's activity, so the
        // whole batch is checked against that one activity.
        DynamicObject activityDy = evalObjs[0].getDynamicObject("activity");
        //优先取执行方案上的绩效流程
        long perfWorkflowId;
        // A scheme id of 0 means no execution scheme is set, and the activity's own performance
        // workflow is used instead. perfWorkflowId is only passed on to onlyHasConfirmNode.
        long exeSchemeId = activityDy.getLong("executescheme.id");
        if (exeSchemeId != 0) {
            DynamicObject executeScheme = new ExecuteSchemeEntityService().queryOne(exeSchemeId);
            perfWorkflowId = executeScheme.getLong("perfworkflow.id");
        } else {
            perfWorkflowId = activityDy.getLong("perfworkflow.id");
        }

        // assFormat stays empty when there is no assessment form or no scorecalcway. An empty
        // format matches none of the format branches in the loop, so only the status, flow and
        // role checks apply.
        String assFormat = "";
        AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
        DynamicObject assessDy = assessActivityApplicationService.queryAssessFormByActivityId(activityDy.getLong("id"));
        if (assessDy != null && assessDy.getString("scorecalcway") != null) {
            assFormat = assessDy.getString("scorecalcway");
        }
        // The handler setting mode is looked up with the activity's own perfworkflow id and "1",
        // independent of the execution scheme choice above. Its result is compared with "20"
        // inside the loop.
        String settingMode = new FlowDefProcDomainService().getHandlerSettingMode(activityDy.getLong("perfworkflow.id"), "1");
        //获取该活动下评分体系下满分
        DynamicObject scoreSystemDy = assessActivityApplicationService.queryScoreSystemByActId(activityDy.getLong("id"));
        BigDecimal maxScoreOfSystem = scoreSystemDy.getBigDecimal("maxscore");
        // limitmaxscore is the form's limitmaxscore when allowexceedupper is set, otherwise the
        // system maximum. For example, a maximum of 100 with allowexceedupper true and a form
        // limit of 120 gives 120.
        BigDecimal limitmaxscore = getBigLimitMaxSore(activityDy, maxScoreOfSystem);
        //获取该活动下区域正常状态数据列表
        ActivityEvaluationObjectApplicationService applicationService = new ActivityEvaluationObjectApplicationService();
        // Area instances are fetched once for all objects and passed to every later sum and
        // per-area check, so they must be loaded before those calls.
        Map<Long, DynamicObject> areaInstanceMap = applicationService.queryEvaluationGenAreaInstance(Arrays.asList(evalObjs));
        //获取区域下指标权重或分值之和
        String target = HRStringUtils.equals(assFormat, AssFormatEnum.WEIGHTING.getCode()) ? "weight" : "indctrscore";
        Map<Long, BigDecimal> normalAreaSumMap = applicationService.getNormalAreaSumMap(evalObjs, areaInstanceMap, target);
        // In the loop, a non-empty entry here for an object is taken to mean that some area's
        // indicator total exceeds that area's own weight or score.
        Map<Long, Long> areaSumScoreMap = applicationService.getNormalAreaSumGtMap(evalObjs, areaInstanceMap, assFormat);
        //获取区域权重或分值异常数据列表
        BigDecimal compareVal = HRStringUtils.equals(assFormat, AssFormatEnum.WEIGHTING.getCode()) ? new BigDecimal(100) : maxScoreOfSystem;
        Map<Long,BigDecimal> areaScoreNotEqMap = applicationService.getAreaScoreNotEqMap(evalObjs, compareVal,areaInstanceMap,assFormat);
        //获取“强制为0区域不可生成指标”勾选情况下是否存在权重或者分值为0的区域
        Map<Long, Boolean> checkForcedControlZeroMap = applicationService.checkForcedControlZeroMap(evalObjs, HRStringUtils.equals(assFormat, AssFormatEnum.WEIGHTING.getCode())?"areaweight":"areascore", HRStringUtils.equals(assFormat, AssFormatEnum.WEIGHTING.getCode())?new BigDecimal(100):limitmaxscore);
        //验证当前流程与该人员匹配的处理人是否存在
        List<Long> flowIds = Arrays.stream(evalObjs).map(evalObject -> evalObject.getLong("formulateflowins.id")).collect(Collectors.toList());
        FlowCommonResultBo flowCommonResultBo = new FlowRuProcDomainService().verifyHandlerBeforeStartProcess(flowIds);

        for (int i = 0; i < evalObjs.length; i++) {
            DynamicObject evalObj = evalObjs[i];
            // An object returned by the query whose id has no row is skipped without an error.
            ExtendedDataEntity curEde = edeMap.get(evalObj.getLong("id"));
            if (curEde == null) {
                continue;
            }
            // personDesc is used only to prefix the role messages. The other messages pass the
            // name and employee number as arguments to loadKDString.
            String personDesc = MessageFormat.format("{0}（{1}）：",evalObj.getString("employee.name"),evalObj.getString("employee.empnumber"));
            // Checks run in a fixed order: joined status, flow configured, flow instance present,
            // start status, flow object present, handler roles, then the format sums.
            if(!HRStringUtils.equals(evalObj.getString("assessstaus"), AssessStausEnum.JOINED.getStatus())) {
                this.addErrorMessage(curEde, ResManager.loadKDString("{0}（{1}）：“指标制定>待制定”列表找不到该数据，请检查后再执行。", "StartFormulateValidator_0", "opmc-epa-opplugin",evalObj.getString("employee.name"),evalObj.getString("employee.empnumber")));
                continue;
            }
            //判断该被评估对象是否配置指标制定流程
            if(evalObj.getLong("formulateflow.id")==0){
                this.addErrorMessage(curEde, ResManager.loadKDString("{0}（{1}）：未配置指标制定流程，请先配置。", "StartFormulateValidator_1", "opmc-epa-opplugin", evalObj.getString("employee.name"),evalObj.getString("employee.empnumber")));
                continue;
            }
            // A flow that is configured but has no instance yet (id 0) is rejected with a message
            // asking the user to wait.
            if(evalObj.getLong("formulateflowins.id")==0){
                this.addErrorMessage(curEde, ResManager.loadKDString("{0}（{1}）：正在预实例化指标制定流程，请稍后。", "StartFormulateValidator_2", "opmc-epa-opplugin", evalObj.getString("employee.name"),evalObj.getString("employee.empnumber")));
                continue;
            }
            String startStatus = evalObj.getString("startstatus");
            // Objects whose startstatus is "20" are rejected as not found in the pending list.
            if (HRStringUtils.equals(startStatus, "20")) {
                this.addErrorMessage(curEde, ResManager.loadKDString("{0}（{1}）：“指标制定-待制定”列表中找不到该数据，请检查后再执行。", "StartFormulateValidator_3", "opmc-epa-opplugin", evalObj.getString("employee.name"),evalObj.getString("employee.empnumber")));
                continue;
            }
            if (ObjectUtils.isEmpty(evalObj.getDynamicObject("formulateflow"))) {
                this.addErrorMessage(curEde, ResManager.loadKDString("{0}（{1}）：未配置制定流程。", "StartFormulateValidator_4", "opmc-epa-opplugin", evalObj.getString("employee.name"),evalObj.getString("employee.empnumber")));
                continue;
            }
            long evalObjId = evalObj.getLong("id");
            //自定义场景的发起验证
            if (HRStringUtils.equals(settingMode, "20")) {
                List<Map<Long, String>> roleCheckList = flowCommonResultBo.getMsgMap().get(evalObjId);
                if(HRStringUtils.equals(flowCommonResultBo.getCode(),"-1") && !ObjectUtils.isEmpty(roleCheckList)){
                    boolean hasRoleError = false;
                    for (Map<Long, String> roleCheck:roleCheckList) {
                        this.addErrorMessage(curEde,personDesc + String.join("",roleCheck.values()));
                        hasRoleError = true;
                    }
                    if(hasRoleError) {
                        continue;
                    }
                }
            }
            //是否只有确认节点
            boolean onlyHasConfirmNode = onlyHasConfirmNode(perfWorkflowId, evalObj);
            // When there is no assessment form, evaSumLimit is null, so a weighting format takes
            // the first branch below.
            String evaSumLimit = assessDy == null ? null : assessDy.getString("evasumlimit");
            //权重格式

            if (HRStringUtils.equals(assFormat, AssFormatEnum.WEIGHTING.getCode()) && !EvaSumLimit.WEIGHT_RATIO_LIMIT.getValue().equals(evaSumLimit)) {
                // A missing sum counts as 0. So an object with no indicators fails the
                // confirm-only check (0 is less than 100) but never the greater-than-100 check.
                BigDecimal sumWeightScore = normalAreaSumMap.get(evalObjId) == null ? new BigDecimal(0) : normalAreaSumMap.get(evalObjId);
                // A true forced-zero result replaces every other weight check for this object.
                if (checkForcedControlZeroMap.get(evalObjId) != null && checkForcedControlZeroMap.get(evalObjId)){
                    this.addErrorMessage(curEde, ResManager.loadKDString("{0}（{1}）：区域“权重”之和须等于100%。", "StartFormulateValidator_5", "opmc-epa-opplugin", evalObj.getString("employee.name"),evalObj.getString("employee.empnumber")));
                } else {
                    //指标权重控制
                    //判断是否指标权重控制，是则跳过指标权重之和和总权重的判断需等于100%
                    // 是 = 区域指标权重控制 为“不管控” 且  指标权重控制 为“执行”
                    boolean isIndWeightCtrl =HRStringUtils.equals(assessDy.getString("areaweightctrl"),"10") &&HRStringUtils.equals(assessDy.getString("indweightctrl"),"20");
                    // For example, a total of 105 is rejected and a total of 100 passes. When
                    // isIndWeightCtrl is true, totals above 100 are not rejected here and are
                    // checked per area further down.
                    if (!isIndWeightCtrl && sumWeightScore.compareTo(new BigDecimal(100)) > 0) {
                        this.addErrorMessage(curEde, ResManager.loadKDString("{0}（{1}）：表单中所有指标“权重”之和须小于或等于100%。", "StartFormulateValidator_6", "opmc-epa-opplugin", evalObj.getString("employee.name"),evalObj.getString("employee.empnumber")));
                    } else if (onlyHasConfirmNode && sumWeightScore.compareTo(new BigDecimal(100)) < 0) {
                        this.addErrorMessage(curEde, ResManager.loadKDString("{0}（{1}）：所使用的指标制定流程只有“确认”节点时，表单中所有指标“权重”之和须等于100%。", "StartFormulateValidator_7", "opmc-epa-opplugin", evalObj.getString("employee.name"),evalObj.getString("employee.empnumber")));
                    } else {
                        //根据指标制定流程(是否只有确认节点)，是否指标权重控制，校验数据
                        if (isIndWeightCtrl) {
                            //指标权重管控
                            if(!onlyHasConfirmNode) {
                                //是否存在>100%的区域
                                StringBuilder failArea  = applicationService.validateAreaIndWeightLeq(areaInstanceMap,evalObj);
                                if(failArea.length()>0) {
                                    this.addErrorMessage(curEde, ResManager.loadKDString("{0}（{1}）：区域中指标权重和已超过100%（区域：{2}）。", "StartFormulateValidator_8", "opmc-epa-opplugin", evalObj.getString("employee.name"),evalObj.getString("employee.empnumber"),failArea.toString()));
                                    continue;
                                }
                            } else {
                                //是否存在不等于100%的区域
                                StringBuilder failArea  = applicationService.validateAreaIndWeightEq(areaInstanceMap,evalObj);
                                if(failArea.length()>0) {
                                    this.addErrorMessage(curEde, ResManager.loadKDString("{0}（{1}）：区域中指标权重和须等于100%（区域：{2}）。", "StartFormulateValidator_9", "opmc-epa-opplugin", evalObj.getString("employee.name"),evalObj.getString("employee.empnumber"),failArea.toString()));
                                    continue;
                                }
                            }
                        } else {
                            //若存在一个区域下指标“权重”之和-区域“权重”>0，无法发起
                            if (!ObjectUtils.isEmpty(areaSumScoreMap.get(evalObjId))) {
                                this.addErrorMessage(curEde, ResManager.loadKDString("{0}（{1}）：区域中指标“权重”之和须小于或等于区域“权重”。", "StartFormulateValidator_10", "opmc-epa-opplugin", evalObj.getString("employee.name"),evalObj.getString("employee.empnumber")));
                                continue;
                            }
                        }
                        //区域权重如果都大于0 区域权重之和不等于100时无法发起
                        if (!ObjectUtils.isEmpty(areaScoreNotEqMap.get(evalObjId))) {
                            this.addErrorMessage(curEde, ResManager.loadKDString("{0}（{1}）：区域权重都大于0时，区域权重之和应等于100%。", "StartFormulateValidator_11", "opmc-epa-opplugin", evalObj.getString("employee.name"),evalObj.getString("employee.empnumber")));
                        }
                    }
                }
            }  else if(HRStringUtils.equals(assFormat, AssFormatEnum.WEIGHTING.getCode()) && EvaSumLimit.WEIGHT_RATIO_LIMIT.getValue().equals(evaSumLimit)) {
                //表单指定权重 + 限制最大比例
                BigDecimal limitmaxratio = new BigDecimal(100);
                if(assessDy.getBigDecimal("limitmaxratio")!=null) {
                    limitmaxratio = assessDy.getBigDecimal("limitmaxratio");
                }
                int numaccuracy = 0;
                if(HRStringUtils.isNumeric(assessDy.getString("numaccuracy"))) {
                    numaccuracy = Integer.parseInt(assessDy.getString("numaccuracy")) ;
                }
                limitmaxratio = limitmaxratio.setScale(numaccuracy, RoundingMode.HALF_UP);
                BigDecimal sumWeightScore = normalAreaSumMap.get(evalObjId) == null ? new BigDecimal(0) : normalAreaSumMap.get(evalObjId);
                // This map is built for all objects on every loop pass, but only the current
                // object's entry is read.
                Map<Long, Boolean> checkOutWeightForcedControlZeroMap = new ActivityEvaluationObjectApplicationService().checkOutWeightForcedControlZeroMap(evalObjs, "areaweight", limitmaxratio);
                if (checkOutWeightForcedControlZeroMap.get(evalObjId) != null && checkOutWeightForcedControlZeroMap.get(evalObjId)){
                    this.addErrorMessage(curEde, ResManager.loadKDString("{0}（{1}）：当存在强控的区域权重为0的区域时，“区域累计权重”需小于等于“评估表单指定权重限制最高比例”：{2}%，大于等于100%。", "StartFormulateValidator_12", "opmc-epa-opplugin", evalObj.getString("employee.name"),evalObj.getString("employee.empnumber"),limitmaxratio));
                } else if (sumWeightScore.compareTo(limitmaxratio) > 0) {
                    this.addErrorMessage(curEde, ResManager.loadKDString("{0}（{1}）：“区域累计权重需”小于等于“评估表单制定权重限制最高比例”：{2}", "StartFormulateValidator_13", "opmc-epa-opplugin", evalObj.getString("employee.name"),evalObj.getString("employee.empnumber"),limitmaxratio));
                } else if (onlyHasConfirmNode && sumWeightScore.compareTo(new BigDecimal(100)) < 0) {
                    this.addErrorMessage(curEde, ResManager.loadKDString("{0}（{1}）：所使用的指标制定流程只有“确认”节点时，表单中所有指标“权重”之和须等于100%。", "StartFormulateValidator_7", "opmc-epa-opplugin", evalObj.getString("employee.name"),evalObj.getString("employee.empnumber")));
                } else  if (!ObjectUtils.isEmpty(areaSumScoreMap.get(evalObjId))) {
                    this.addErrorMessage(curEde, ResManager.loadKDString("{0}（{1}）：区域中指标“权重”之和须小于或等于区域“权重”。", "StartFormulateValidator_10", "opmc-epa-opplugin", evalObj.getString("employee.name"),evalObj.getString("employee.empnumber")));
                } else {
                    // This last query runs only when all earlier ratio checks pass.
                    Map<Long, BigDecimal> areaValLargeMap = new ActivityEvaluationObjectApplicationService().getAreaValLargeMap(evalObjs, "areaweight", limitmaxratio,areaInstanceMap);
                    if (!ObjectUtils.isEmpty(areaValLargeMap.get(evalObjId))) {
                        this.addErrorMessage(curEde, ResManager.loadKDString("{0}（{1}）：区域权重全部大于0时，“区域累计权重”需小于等于“评估表单指定权重限制最高比例”：{2}%，大于等于100%。", "StartFormulateValidator_14", "opmc-epa-opplugin", evalObj.getString("employee.name"),evalObj.getString("employee.empnumber"),limitmaxratio));
                    }
                }
            } else if (HRStringUtils.equals(assFormat, AssFormatEnum.ADD_NEWER.getCode())){
                //区域的指标中“分值”之和 - 指标下的区域分值 > ”表单限制总分“
                BigDecimal sumIndctrScore = normalAreaSumMap.get(evalObjId) == null ? new BigDecimal(0) : normalAreaSumMap.get(evalObjId);
                if (checkForcedControlZeroMap.get(evalObjId) != null && checkForcedControlZeroMap.get(evalObjId)){
                    this.addErrorMessage(curEde, ResManager.loadKDString("{0}（{1}）：表单所有区域的“分值”之和应等于“基准最高分”。", "StartFormulateValidator_15", "opmc-epa-opplugin", evalObj.getString("employee.name"),evalObj.getString("employee.empnumber")));
                }
                else if (sumIndctrScore.compareTo(limitmaxscore) > 0) {
                    this.addErrorMessage(curEde, ResManager.loadKDString("{0}（{1}）：区域中指标“分值”之和应小于或等于区域“分值”。", "StartFormulateValidator_16", "opmc-epa-opplugin", evalObj.getString("employee.name"),evalObj.getString("employee.empnumber")));
                } else if (onlyHasConfirmNode && sumIndctrScore.compareTo(maxScoreOfSystem) < 0 ) {
                    this.addErrorMessage(curEde, ResManager.loadKDString("{0}（{1}）：所使用的指标制定流程只有“确认”节点时，表单中所有指标“分值”之和须等于“基准最高分”。", "StartFormulateValidator_17", "opmc-epa-opplugin", evalObj.getString("employee.name"),evalObj.getString("employee.empnumber")));
                } else if (!ObjectUtils.isEmpty(areaSumScoreMap.get(evalObjId))) {
                    this.addErrorMessage(curEde, ResManager.loadKDString("{0}（{1}）：区域中指标“分值”之和应等于区域“分值”。", "StartFormulateValidator_18", "opmc-epa-opplugin", evalObj.getString("employee.name"), evalObj.getString("employee.empnumber")));
                } else if (!ObjectUtils.isEmpty(areaScoreNotEqMap.get(evalObjId))) {
                    this.addErrorMessage(curEde, ResManager.loadKDString("{0}（{1}）：表单所有区域的“分值”之和应等于“基准最高分”。", "StartFormulateValidator_15", "opmc-epa-opplugin", evalObj.getString("employee.name"),evalObj.getString("employee.empnumber")));
                }

            }
        }
    }
    /**
     * The formulate flow id is mapped to the performance workflow id, and only the first returned
     * definition is read. The method returns true only when every node's type is
     * INDICATOR_CONFIRM.
     */
    private boolean onlyHasConfirmNode(long perfWorkflowId, DynamicObject evalObj) {
        Map<Long, Long> flowIdMap = new HashMap<>(16);
        long flowVid = evalObj.getLong("formulateflow.id");
        flowIdMap.put(flowVid, perfWorkflowId);

        List<WorkflowBo> workflowBoList = new FlowDefProcDomainService().getWorkflowDefByID(flowIdMap);
        // Without these early returns, allMatch on an empty node list would return true. A missing
        // definition or an empty node list therefore counts as not confirm-only.
        if (ObjectUtils.isEmpty(workflowBoList)) {
            return false;
        }
        List<FlowDefNodeBo> flowdefNodeBoList = workflowBoList.get(0).getFlowdefNodeBoList();
        if (ObjectUtils.isEmpty(flowdefNodeBoList)) {
            return false;
        }
        return flowdefNodeBoList.stream().map(FlowDefNodeBo::getFlowdefNodeDyn)
                .allMatch(nodeDyn -> nodeDyn.getLong("nodetype.id") == NodeTypeConstants.INDICATOR_CONFIRM);
    }
    /**
     * @Description  获取区域模板限制最高分
     */
    private BigDecimal getBigLimitMaxSore(DynamicObject activityDy,BigDecimal maxScoreOfSystem){
        // 查询表单查询评分表单
        DynamicObject assessFormDy = new AssessActivityApplicationService().queryAssessFormByActId(activityDy.getLong("id"));
        // 区域超过最高分时，取区域模板上  limitmaxscore
        return assessFormDy.getBoolean("allowexceedupper") ? assessFormDy.getBigDecimal("limitmaxscore") : maxScoreOfSystem;
    }
}
