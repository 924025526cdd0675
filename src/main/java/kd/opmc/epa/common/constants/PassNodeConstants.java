package kd.opmc.epa.common.constants;

/** Assessment node ids of the pass-node settings. */
public final class PassNodeConstants {
    /** The set-indicator (target formulation) node. */
    public static final Long SET_INDICATOR = 1L;

    private PassNodeConstants() {
    }
}
