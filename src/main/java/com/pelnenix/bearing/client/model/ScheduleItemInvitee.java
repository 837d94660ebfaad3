package com.pelnenix.bearing.client.model;

import com.pelnenix.bearing.R;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * The invitation of one attendee (by ident) to a schedule item, with the answer given so far
 * ({@link State}).
 */
@DatabaseTable(tableName = "schedule_item_invitees")
public class ScheduleItemInvitee extends SyncObject {

    /**
     * The answer to an invitation. value() is the stored form; UNKNOWN stands for any value that
     * is none of the others.
     */
    public enum State {
        PENDING("pending", R.string.universal_not_responded),
        ACCEPTED("accepted", R.string.universal_accepted),
        DECLINED("declined", R.string.universal_declined),
        /**
         * An unknown answer is shown with the same text as a pending one.
         */
        UNKNOWN("unknown", R.string.universal_not_responded);

        private final String value;
        private final int displayValue;

        State(String value, int displayValue) {
            this.value = value;
            this.displayValue = displayValue;
        }

        public String value() {
            return value;
        }

        /**
         * @return the string resource naming the state to the user
         */
        public int displayValue() {
            return displayValue;
        }

        /**
         * @return the state stored as the value (any case), UNKNOWN for any other value or null
         */
        public static State from(String value) {
            for (State state : values()) {
                // equalsIgnoreCase is false for null, so null falls through to UNKNOWN.
                if (state.value.equalsIgnoreCase(value)) {
                    return state;
                }
            }
            return UNKNOWN;
        }
    }

    public ScheduleItemInvitee() {
        super();
    }

    @Override
    public LinkedHashMap<String, Class<? extends Object>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<? extends Object>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("schedule_item_oid", String.class);
        toReturn.put("ident", String.class);
        toReturn.put("state", String.class);
        return toReturn;
    }

    /**
     * @return the invitation of the attendee to the schedule item, or null
     */
    public static ScheduleItemInvitee findFirstByIdentAndScheduleItem(String ident, String scheduleItemOid) {
        // A null ident or oid cannot match, so no query is made.
        if (ident == null || scheduleItemOid == null) {
            return null;
        }
        List<ScheduleItemInvitee> found = findByCriteria(ScheduleItemInvitee.class, "ident = ? AND schedule_item_oid = ?",
                new String[]{ident, scheduleItemOid}, null);
        // No order is given, so with several matching invitations the first row returned is used.
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * @return the answer, or null when none is stored
     */
    public State getState() {
        String state = getAsString("state");
        // A missing answer gives null, not UNKNOWN. Callers must tell "none stored" from "not
        // recognised".
        return state == null ? null : State.from(state);
    }
}
