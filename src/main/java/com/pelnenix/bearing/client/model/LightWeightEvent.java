package com.pelnenix.bearing.client.model;

import org.json.JSONObject;

/**
 * The few values of an event that order it in a list: its oid and its days, kept as the strings
 * the events table holds, so that they can go into SQL comparisons of start_date and end_date.
 * Made from an event JSON object of the hub or from a stored {@link Event}.
 */
public class LightWeightEvent {

    private final String oid;
    private final String startDate;
    private final String endDate;

    private LightWeightEvent(String oid, String startDate, String endDate) {
        this.oid = oid;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    /**
     * @param json an event object with oid, start_date and end_date
     */
    public static LightWeightEvent fromJSON(JSONObject json) {
        // optString gives "" for a key the object lacks, so such an event sorts as if it had no
        // day.
        return new LightWeightEvent(json.optString("oid"), json.optString("start_date"), json.optString("end_date"));
    }

    public static LightWeightEvent fromEvent(Event event) {
        return new LightWeightEvent(event.getOid(), event.getAsString("start_date"), event.getAsString("end_date"));
    }

    /**
     * @return below zero when this event comes first (an earlier start, or the same start and an
     * earlier end), zero when both have the same days, above zero when this one comes later
     */
    public int compareTimeOrderOfLightWeightEvent(LightWeightEvent other) {
        // Compares the day strings character by character. This matches time order only while both
        // are in the same fixed-width form with the largest unit first.
        int compared = getStartDateAsString().compareTo(other.getStartDateAsString());
        return compared != 0 ? compared : getEndDateAsString().compareTo(other.getEndDateAsString());
    }

    public String getOid() {
        return oid;
    }

    public String getStartDateAsString() {
        // A missing day reads as "", which sorts before any other string, so an event without a
        // start comes first.
        return startDate == null ? "" : startDate;
    }

    public String getEndDateAsString() {
        return endDate == null ? "" : endDate;
    }
}
