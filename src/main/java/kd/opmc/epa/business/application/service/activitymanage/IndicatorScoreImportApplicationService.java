/*
 * Writes imported indicator scores into the evaluation records. Each score row loads the records
 * of its evaluation object, sets soe to the row's score on every entry row for the same indicator,
 * and saves those records before the next score row is handled.
 */
package kd.opmc.epa.business.application.service.activitymanage;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 指标评分导入应用服务
 */
public class IndicatorScoreImportApplicationService {

    /** 区域评估记录 */
    private static final String EVAL_RECORD = "epa_evalrecord";

    /**
     * 将导入的指标评分写入考核对象评估记录中对应指标的评分（soe）
     */
    public void processScoreOfIndicator(DynamicObject[] scoreRows) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(EVAL_RECORD);
        for (DynamicObject scoreRow : scoreRows) {
            long indicatorId = scoreRow.getLong("indicator.id");
            // Only the entry rows are selected. Every score row reloads and resaves its object's
            // records, so a later row for the same object and indicator overwrites an earlier
            // score.
            DynamicObject[] records = helper.query("entryentity", new QFilter[]{
                    new QFilter("actevalobj", "=", scoreRow.getLong("actevalobj.id"))});
            for (DynamicObject record : records) {
                record.getDynamicObjectCollection("entryentity").stream()
                        .filter(row -> row.getLong("indicator.id") == indicatorId)
                        .forEach(row -> row.set("soe", scoreRow.getBigDecimal("score")));
            }
            helper.save(records);
        }
    }
}
