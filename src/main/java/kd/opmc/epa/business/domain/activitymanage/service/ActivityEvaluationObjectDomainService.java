package kd.opmc.epa.business.domain.activitymanage.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 考核对象领域服务
 */
public class ActivityEvaluationObjectDomainService {

    /**
     * 查询评估流程任务，不存在时返回 null
     */
    public DynamicObject getTask(long taskId) {
        return new HRBaseServiceHelper("epa_evalflowrutask").queryOne(taskId);
    }
}
