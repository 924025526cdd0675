package kd.opmc.epa.business.domain.perfsumcal.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.perfsumcal.entity.PerfSumCalErrorInfo;
import kd.opmc.epa.business.domain.perfsumcal.entity.PerfSumCalResultBo;
import kd.opmc.epa.common.enums.activitymanage.PerfSumTaskTypeEnum;

/**
 * Calculates the performance summary of evaluation objects (epa_actevalobj). An object's effective
 * summary rule is its mprealrule, else its activity's mprule; without one it is not calculated.
 * Its summary score (sumscore) is the sum of its calculation items' (epa_mpcalcitem) scores, each
 * weighted by the item's weight in percent when it has one; the items are then marked as used.
 */
public class PerfSumCalDomainService {
    private static final Log LOG = LogFactory.getLog(PerfSumCalDomainService.class);
    /** Larger batches are a background task. */
    private static final int SYNC_LIMIT = 100;

    public PerfSumCalResultBo batchCalPerfSumData(List<Long> evalObjIds, PerfSumTaskTypeEnum taskType) {
        PerfSumCalResultBo result = new PerfSumCalResultBo();
        if (evalObjIds == null || evalObjIds.isEmpty()) {
            return result;
        }
        LOG.info("perf sum calculation {}: {} objects", taskType, evalObjIds.size());
        if (evalObjIds.size() > SYNC_LIMIT) {
            result.setOperationType("1");
        }
        HRBaseServiceHelper objHelper = new HRBaseServiceHelper("epa_actevalobj");
        HRBaseServiceHelper itemHelper = new HRBaseServiceHelper("epa_mpcalcitem");
        for (DynamicObject obj : objHelper.query("id,mprealrule,activity.mprule", new QFilter[] {new QFilter("id", "in", evalObjIds)})) {
            Long objId = (Long) obj.getPkValue();
            long ruleId = obj.getLong("mprealrule.id") != 0L ? obj.getLong("mprealrule.id") : obj.getLong("activity.mprule.id");
            if (ruleId == 0L) {
                result.getErrorInfoList().add(new PerfSumCalErrorInfo(objId, ResManager.loadKDString("未设置汇总规则，无法计算汇总结果。",
                        "PerfSumCalDomainService_0", "opmc-epa-business")));
                continue;
            }
            DynamicObject[] items = itemHelper.query("id,score,weight,isused", new QFilter[] {new QFilter("evaobj", "=", objId)});
            BigDecimal sumScore = BigDecimal.ZERO;
            for (DynamicObject item : items) {
                BigDecimal score = item.getBigDecimal("score");
                BigDecimal weight = item.getBigDecimal("weight");
                if (score != null) {
                    sumScore = sumScore.add(weight == null ? score
                            : score.multiply(weight).divide(BigDecimal.valueOf(100), 4, RoundingMode.HALF_UP));
                }
                item.set("isused", Boolean.TRUE);
            }
            itemHelper.save(items);
            DynamicObject sum = objHelper.generateEmptyDynamicObject();
            sum.set("id", objId);
            sum.set("sumscore", sumScore);
            objHelper.save(new DynamicObject[] {sum});
        }
        return result;
    }
}
