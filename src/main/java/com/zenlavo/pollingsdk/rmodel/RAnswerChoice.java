package com.zenlavo.pollingsdk.rmodel;

/**
 * One choice of a stored answer: whether it is selected, its type and its value (a Date for DATE
 * and TIME, an ImageRef or URL text for IMAGE_UPLOAD, text otherwise).
 */
public class RAnswerChoice {

    /** Whether the user picked the choice. */
    public enum ANSWER_STATE { SELECTED, UNSELECTED }

    /** What kind of value the choice takes. */
    public enum CHOICE_TYPE { TEXT, DATE, TIME, IMAGE_UPLOAD }

    /**
     * Immutable: to change a choice, put a new RAnswerChoice into the answer's map.
     */
    private final ANSWER_STATE state;
    private final CHOICE_TYPE choiceType;
    /**
     * May be null, and is stored as JSON null. A Date becomes milliseconds and is turned back into
     * a Date only for DATE and TIME choices.
     */
    private final Object value;

    public RAnswerChoice(ANSWER_STATE state, CHOICE_TYPE choiceType, Object value) {
        this.state = state;
        this.choiceType = choiceType;
        this.value = value;
    }

    public ANSWER_STATE getState() {
        return state;
    }

    public CHOICE_TYPE getChoiceType() {
        return choiceType;
    }

    public Object getValue() {
        return value;
    }
}
