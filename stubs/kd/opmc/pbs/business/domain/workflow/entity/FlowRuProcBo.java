/*
 * Replacement of the performance base-settings application (workflow), not this project's code.
 */
package kd.opmc.pbs.business.domain.workflow.entity;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/** What a process start needs: the flow, the object it runs for and the batch it belongs to. */
public class FlowRuProcBo implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long flowId;
    private DynamicObject employee;
    private Long perfOrgId;
    private Long adminOrgId;
    private Integer assessYear;
    private String assessPeriod;
    private Long actEvalObjId;
    private Long activityId;
    private String settingMode;
    private String workflowType;
    private String batchNo;

    public static Builder builder() {
        return new Builder();
    }

    public Long getFlowId() {
        return this.flowId;
    }

    public DynamicObject getEmployee() {
        return this.employee;
    }

    public Long getPerfOrgId() {
        return this.perfOrgId;
    }

    public Long getAdminOrgId() {
        return this.adminOrgId;
    }

    public Integer getAssessYear() {
        return this.assessYear;
    }

    public String getAssessPeriod() {
        return this.assessPeriod;
    }

    public Long getActEvalObjId() {
        return this.actEvalObjId;
    }

    public Long getActivityId() {
        return this.activityId;
    }

    public String getSettingMode() {
        return this.settingMode;
    }

    public String getWorkflowType() {
        return this.workflowType;
    }

    public String getBatchNo() {
        return this.batchNo;
    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }

    public static final class Builder {
        private final FlowRuProcBo bo = new FlowRuProcBo();

        public Builder flowId(Long flowId) {
            this.bo.flowId = flowId;
            return this;
        }

        public Builder employee(DynamicObject employee) {
            this.bo.employee = employee;
            return this;
        }

        public Builder perfOrgId(Long perfOrgId) {
            this.bo.perfOrgId = perfOrgId;
            return this;
        }

        public Builder adminOrgId(Long adminOrgId) {
            this.bo.adminOrgId = adminOrgId;
            return this;
        }

        public Builder assessYear(Integer assessYear) {
            this.bo.assessYear = assessYear;
            return this;
        }

        public Builder assessPeriod(String assessPeriod) {
            this.bo.assessPeriod = assessPeriod;
            return this;
        }

        public Builder actEvalObjId(Long actEvalObjId) {
            this.bo.actEvalObjId = actEvalObjId;
            return this;
        }

        public Builder activityId(Long activityId) {
            this.bo.activityId = activityId;
            return this;
        }

        public Builder settingMode(String settingMode) {
            this.bo.settingMode = settingMode;
            return this;
        }

        public Builder workflowType(String workflowType) {
            this.bo.workflowType = workflowType;
            return this;
        }

        public Builder batchNo(String batchNo) {
            this.bo.batchNo = batchNo;
            return this;
        }

        public FlowRuProcBo build() {
            return this.bo;
        }
    }
}
