package kd.opmc.epa.business.application.service.activitymanage;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 考核对象应用服务
 */
public class ActivityEvaluationObjectApplicationService {

    /**
     * 按区域实例的指标行重算考核对象各区域的指标权重合计与指标分值合计，并保存区域实例
     */
    public void updateWeightAndIndctrScore(long evalObjId) {
        DynamicObject evalObj = new HRBaseServiceHelper("epa_actevalobj").queryOne(evalObjId);
        if (evalObj == null) {
            return;
        }
        for (DynamicObject areaEntry : evalObj.getDynamicObjectCollection("areaentry")) {
            DynamicObject areaIns = DataStore.get().loadById(areaEntry.getLong("areains"));
            if (areaIns == null) {
                continue;
            }
            DynamicObjectCollection rows = areaIns.getDynamicObjectCollection("entryentity");
            areaIns.set("weight", rows.stream().map(row -> row.getBigDecimal("weight"))
                    .filter(v -> v != null).reduce(BigDecimal.ZERO, BigDecimal::add));
            areaIns.set("indctrscore", rows.stream().map(row -> row.getBigDecimal("indctrscore"))
                    .filter(v -> v != null).reduce(BigDecimal.ZERO, BigDecimal::add));
            DataStore.get().save(areaIns);
        }
    }
}
