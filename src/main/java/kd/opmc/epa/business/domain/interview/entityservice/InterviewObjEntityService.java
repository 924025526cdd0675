package kd.opmc.epa.business.domain.interview.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Stored interview objects (epa_interviewobj).
 */
public class InterviewObjEntityService {

    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return new HRBaseServiceHelper("epa_interviewobj").query(selectFields, filters);
    }
}
