package kd.opmc.epa.business.domain.interview.entityservice;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** Entity service of the interview objects (epa_interviewobj). */
public class InterviewObjEntityService extends HRBaseServiceHelper {
    public static final String ENTITY = "epa_interviewobj";

    public InterviewObjEntityService() {
        super(ENTITY);
    }
}
