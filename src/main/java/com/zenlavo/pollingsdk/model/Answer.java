package com.zenlavo.pollingsdk.model;

import java.util.ArrayList;

/**
 * An answer as the hub takes it: the selected choices with their values.
 */
public class Answer {

    /**
     * The list starts empty and is null only if the setter is given null. Network.submitAnswers
     * iterates it.
     */
    private ArrayList<AnswerChoice> answerChoices = new ArrayList<>();

    public Answer() {
    }

    public ArrayList<AnswerChoice> getAnswerChoices() {
        return answerChoices;
    }

    public void setAnswerChoices(ArrayList<AnswerChoice> answerChoices) {
        this.answerChoices = answerChoices;
    }
}
