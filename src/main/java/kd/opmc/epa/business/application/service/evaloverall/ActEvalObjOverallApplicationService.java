/*
 * Loads evaluation flow tasks (epa_evalflowrutask) by id with only their id, process and node
 * fields, one query for the whole id list.
 */
package kd.opmc.epa.business.application.service.evaloverall;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 评估总览应用服务
 */
public class ActEvalObjOverallApplicationService {

    /**
     * 按主键查询评估流程任务（epa_evalflowrutask）
     */
    public DynamicObject[] queryTaskById(List<Long> taskIds) {
        return new HRBaseServiceHelper("epa_evalflowrutask").query("id,flowruproc,flowrunode",
                new QFilter[]{new QFilter("id", "in", taskIds)});
    }
}
