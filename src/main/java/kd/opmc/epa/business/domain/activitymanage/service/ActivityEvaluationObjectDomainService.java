package kd.opmc.epa.business.domain.activitymanage.service;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** Reads and saves evaluation objects (epa_actevalobj). */
public class ActivityEvaluationObjectDomainService {
    private static final String ENTITY = "epa_actevalobj";

    public DynamicObject[] queryEvaluationObjectById(List<Long> ids) {
        return DataStore.get().query(ENTITY, new QFilter[]{new QFilter("id", "in", ids)});
    }

    public DynamicObject[] queryEvalObjStatusById(List<Long> ids) {
        return this.queryEvaluationObjectById(ids);
    }

    public DynamicObject[] queryActevalObjs(Object[] ids) {
        return DataStore.get().query(ENTITY, new QFilter[]{new QFilter("id", "in", Arrays.asList(ids))});
    }

    public Object[] saveEvaluationObject(DynamicObject[] objs) {
        return new HRBaseServiceHelper(ENTITY).save(objs);
    }

    /**
     * 查询评估流程任务，不存在时返回 null
     */
    public DynamicObject getTask(long taskId) {
        return new HRBaseServiceHelper("epa_evalflowrutask").queryOne(taskId);
    }

    public void saveEvaluationObjectColl(DynamicObjectCollection objs) {
        this.saveEvaluationObject(objs.toArray(new DynamicObject[0]));
    }
}
