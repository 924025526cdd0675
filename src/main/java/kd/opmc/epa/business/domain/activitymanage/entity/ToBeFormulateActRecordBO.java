package kd.opmc.epa.business.domain.activitymanage.entity;

/**
 * The state of an evaluation object's target formulation read off its latest activity record on the
 * formulate node: started (formulating or formulated), or dispatched in a unified way (starttype "10").
 */
public class ToBeFormulateActRecordBO {
    private final boolean process;
    private final boolean dist;

    public ToBeFormulateActRecordBO(boolean process, boolean dist) {
        this.process = process;
        this.dist = dist;
    }

    public boolean isProcess() {
        return this.process;
    }

    public boolean isDist() {
        return this.dist;
    }
}
