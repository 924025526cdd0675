package kd.opmc.epa.business.domain.assessform.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 评估表实体服务（epa_assessform）
 */
public class AssessFormEntityService {

    /**
     * Returns null when no assessment form has this id.
     */
    public DynamicObject queryAssessFormByPk(Long id) {
        return new HRBaseServiceHelper("epa_assessform").queryOne(id);
    }
}
