package kd.opmc.epa.business.domain.activitymanage.enums;

/**
 * How an evaluation object's evaluation was finished (evalfinishtype).
 */
public enum EvalfinishtypeEnum {
    FINISH_EVAL("1"),
    NOPART_EVAL("2"),
    HANDWORK_INPUT("3");

    private final String type;

    EvalfinishtypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return this.type;
    }
}
