/*
 * Holds the outcome of a schedule action, built through the nested Builder, whose chained setters
 * each return the same builder until build copies its three values into a new instance. A separate
 * callback interface reports the outcome and whether the action was an add.
 */
package com.pelnenix.bearing.client.eventguide.schedule;

public class ScheduleActionResult {

    private int numOfRecordAffected = 0;
    private int scheduleActionResult = 0;
    private boolean intentToAdd = false;

    /**
     * Private, so instances come only from Builder.build. Any value not set on the builder keeps
     * its default of 0 or false.
     */
    private ScheduleActionResult(Builder builder) {
        numOfRecordAffected = builder.numOfRecordAffected;
        scheduleActionResult = builder.scheduleActionResult;
        intentToAdd = builder.intentToAdd;
    }

    public int getScheduleActionResult() {
        return scheduleActionResult;
    }

    public static class Builder {
        private int numOfRecordAffected = 0;
        private int scheduleActionResult = 0;
        private boolean intentToAdd = false;

        public ScheduleActionResult build() {
            return new ScheduleActionResult(this);
        }

        public Builder numOfRecordsAffected(int numOfRecAffected){
            this.numOfRecordAffected = numOfRecAffected;
            return this;
        }

        public Builder actionResult(int result){
            this.scheduleActionResult = result;
            return this;
        }

        public Builder intentToAdd(boolean addIntent){
            this.intentToAdd = addIntent;
            return this;
        }
    }

    public interface ScheduleActionCallback {
        public void onScheduleActionFinished(int succeededResult, boolean isAddAction);
    }
}
