package kd.opmc.epa.business.application.service.evaluating;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.common.enums.assessrule.EvaSumLimit;

/**
 * 评估详情应用服务：评估任务的查询、提交与驳回
 */
public class ActEvalObjDetailApplicationService {

    private static final String TASK_ENTITY = "epa_evalflowrutask";

    public DynamicObject queryTaskInfo(Long flowRuTaskId) {
        return new HRBaseServiceHelper(TASK_ENTITY).queryOne(flowRuTaskId);
    }

    /**
     * 评价对象所属评估表的评分上下限（"maxscore"、"minscore"）：默认 ±10000；
     * 汇总限制为空或按评分体系时取评分体系上下限，指定上下限时取评估表的限制分
     */
    public Map<String, BigDecimal> getScoreRangeMap(Long actEvalObjId) {
        BigDecimal maxScore = new BigDecimal("10000");
        BigDecimal minScore = new BigDecimal("-10000");
        DynamicObject evalObj = new HRBaseServiceHelper("epa_actevalobj").queryOne(actEvalObjId);
        DynamicObject form = evalObj == null ? null : evalObj.getDynamicObject("activity.assessform");
        if (form != null) {
            String evaSumLimit = form.getString("evasumlimit");
            DynamicObject limitSource = null;
            String maxField = "maxscore";
            String minField = "minscore";
            if (HRStringUtils.isEmpty(evaSumLimit) || EvaSumLimit.SUM_LIMIT.getValue().equals(evaSumLimit)) {
                limitSource = form.getDynamicObject("scoresystem");
            } else if (EvaSumLimit.APPOINT_SUM_LIMIT.getValue().equals(evaSumLimit)) {
                limitSource = form;
                maxField = "limitmaxscore";
                minField = "limitminscore";
            }
            if (limitSource != null) {
                maxScore = limitSource.getBigDecimal(maxField) == null ? maxScore : limitSource.getBigDecimal(maxField);
                minScore = limitSource.getBigDecimal(minField) == null ? minScore : limitSource.getBigDecimal(minField);
            }
        }
        Map<String, BigDecimal> range = new HashMap<>(4);
        range.put("maxscore", maxScore);
        range.put("minscore", minScore);
        return range;
    }
}
