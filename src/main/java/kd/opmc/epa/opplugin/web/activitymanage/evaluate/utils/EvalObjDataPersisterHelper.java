/*
 * Reads the areaEntities option variable, a Base64-serialized map of records, and saves each
 * record through a service helper built for that record's own entity type, one save per record.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evaluate.utils;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 评价对象-区域评估记录保存
 */
public final class EvalObjDataPersisterHelper {

    private final OperateOption option;

    public EvalObjDataPersisterHelper(OperateOption option) {
        this.option = option;
    }

    /**
     * 保存扩展参数 areaEntities（Map<区域配置id, 区域评估记录>）中的评估记录，各记录存入其自身的实体
     */
    @SuppressWarnings("unchecked")
    public void saveEvalRecord() {
        String areaEntitiesStr = this.option.getVariableValue("areaEntities");
        // When the variable is absent or empty there is nothing to save, and the method returns
        // without touching the database.
        if (HRStringUtils.isEmpty(areaEntitiesStr)) {
            return;
        }
        // The cast is unchecked, so a variable holding anything other than a map of records fails
        // here or in the loop with a ClassCastException.
        Map<Long, DynamicObject> areaEvalRecordMap = (Map<Long, DynamicObject>) SerializationUtils.deSerializeFromBase64(areaEntitiesStr);
        for (DynamicObject record : areaEvalRecordMap.values()) {
            // Records of different entity types can share the map, so the helper is built per
            // record from its type name. The map keys are not used.
            new HRBaseServiceHelper(record.getDataEntityType().getName()).save(new DynamicObject[]{record});
        }
    }
}
