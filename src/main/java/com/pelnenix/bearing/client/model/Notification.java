package com.pelnenix.bearing.client.model;

import android.content.ContentValues;

import com.pelnenix.bearing.client.util.db.StorageManager;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * A message sent to the event's attendees, shown in the notifications list: its text, an optional
 * nx or web URL it leads to, when it was published (UTC) and whether the user has read it
 * ({@link NotificationState}). Observers registered here hear of every saved or deleted
 * notification, so unread counts can be refreshed.
 */
@DatabaseTable(tableName = "notifications")
public class Notification extends SyncObject {

    /**
     * Whether a notification has been read. toString() gives the stored value.
     */
    public enum NotificationState {
        UNREAD("unread"),
        READ("read"),
        UNKNOWN("unknown");

        private final String value;

        NotificationState(String value) {
            this.value = value;
        }

        /**
         * @return the state stored as the value (any case), UNKNOWN for any other value or null
         */
        public static NotificationState fromString(String value) {
            for (NotificationState state : values()) {
                // equalsIgnoreCase is false for null, so a null value falls through to UNKNOWN.
                if (state.value.equalsIgnoreCase(value)) {
                    return state;
                }
            }
            return UNKNOWN;
        }

        /**
         * @return the number of notifications in this state
         */
        public int getCount() {
            List<ContentValues> rows = StorageManager.getInstance().getDatabaseQueryHelper().resultsForQuery(
                    "SELECT count(*) AS state_count FROM notifications WHERE lower(notification_state) = ?", new String[]{value});
            // count(*) without GROUP BY yields one row; the empty check covers the helper
            // returning no rows.
            return rows.isEmpty() ? 0 : rows.get(0).getAsInteger("state_count");
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * Tells its observers of every change; setChanged() is protected, hence the subclass.
     */
    private static class StateObservable extends Observable {
        void changed() {
            // Observable only notifies after setChanged(), so without it observers would hear
            // nothing.
            setChanged();
            notifyObservers();
        }
    }

    /**
     * One static observable serves every notification. An observer stays registered, and
     * referenced, until it is unregistered.
     */
    private static final StateObservable stateObservable = new StateObservable();

    public Notification() {
        super();
    }

    @Override
    public LinkedHashMap<String, Class<? extends Object>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<? extends Object>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("message", String.class);
        toReturn.put("nx_url", String.class);
        toReturn.put("notification_state", String.class);
        toReturn.put("published_at", String.class);
        return toReturn;
    }

    public static void registerStateChangeObserver(Observer observer) {
        // Observable does not add an observer twice.
        stateObservable.addObserver(observer);
    }

    public static void unregisterStateChangeObserver(Observer observer) {
        stateObservable.deleteObserver(observer);
    }

    /**
     * Besides the content URI, tells the state observers.
     */
    @Override
    protected void notifyChange() {
        // The content URI is notified first, then the state observers. Both run only after the row
        // was written or deleted.
        super.notifyChange();
        stateObservable.changed();
    }
}
