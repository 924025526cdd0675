/*
 * Data access to the epa_interviewobj entity, inheriting HRBaseServiceHelper's reads and writes
 * bound to that entity name.
 */
package kd.opmc.epa.business.domain.interview.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Stored interview objects (epa_interviewobj).
 */
public class InterviewObjEntityService extends HRBaseServiceHelper {
    /**
     * Runs the query on a new helper built for the same entity name, not on this instance.
     */
    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return new HRBaseServiceHelper("epa_interviewobj").query(selectFields, filters);
    }

    public static final String ENTITY = "epa_interviewobj";

    public InterviewObjEntityService() {
        super(ENTITY);
    }
}
