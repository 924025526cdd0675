package kd.opmc.epa.common.constants;

/**
 * The assessment nodes an activity's performance workflow may pass (node ids of
 * epa_perfworkflow.entryentity.node).
 */
public final class PassNodeConstants {
    /** The target-setting (indicator formulation) node. */
    public static final Long SET_INDICATOR = 1L;

    private PassNodeConstants() {
    }
}
