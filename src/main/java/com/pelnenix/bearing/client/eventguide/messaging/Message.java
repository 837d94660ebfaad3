/*
 * Represents one chat message as a JSON object with text, sender_oid, receiver_oid, send_date and
 * event_oid keys, plus a channel and a read flag kept outside the JSON. The sender and receiver
 * getters turn an id containing a hyphen into that attendee's messaging id, or into an empty
 * string when no attendee is found. Type, equality, hashing and getOtherOid are all derived from
 * these getters, and SendDateComparator orders messages newest first.
 */
package com.pelnenix.bearing.client.eventguide.messaging;

import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class representing a single messaging message.
 *
 *
 */
public class Message extends JSONObject {
    private static final String TAG = Message.class.getSimpleName();

    /**
     * Kept in a field rather than the JSON, so toString output leaves it out, but equals and
     * hashCode still compare it.
     */
    private String channel = null;
    /**
     * Not stored in the JSON; InboxModel sets it from a cached history when loading.
     */
    private boolean read;

    public enum Type {
        SENT(0), 
        RECEIVED(1);

        private int val;

        Type(int val) {
            this.val = val;
        }

        /**
         * Feeds hashCode and equals.
         */
        public int getVal() {
            return val;
        }
    }

    public Message(String channel, JSONObject json) throws JSONException {
        // Copies the given object by serializing it to text and parsing that into this instance.
        // The channel comes from the argument, not from the JSON.
        super(!(json instanceof JSONObject) ? json.toString() : JSONObjectInstrumentation.toString(json));
        setChannel(channel);
    }

    /**
     * A null text, sender, receiver or event oid leaves that key absent, so the matching getter
     * later throws JSONException.
     */
    public Message(String channel, String text, String sender, String receiver, long sendDate, String eventOid) throws JSONException {                                          
        setChannel(channel);
        setText(text);
        setSenderOid(sender);
        setReceiverOid(receiver);
        setSendDate(sendDate);
        setEventOid(eventOid);
    }

    public String getChannel() throws JSONException {
        return channel;
    }

    public void setChannel(String channel) throws JSONException {
        this.channel = channel;
    }

    public String getText() throws JSONException {
        return getString("text");
    }

    public void setText(String text) throws JSONException {
        if (text != null)
            put("text", text);
    }

    /**
     * getString throws when sender_oid is absent. A hyphen marks an attendee oid, which is
     * replaced by that attendee's messaging id; when no attendee matches, an error is logged and
     * an empty string, not null, is returned.
     */
    public String getSenderOid() throws JSONException {
        String oid = getString("sender_oid");
        
        if (oid.contains("-")) {
            Attendee attendee = Attendee.findFirstByOid(Attendee.class, oid);
            if (attendee != null) {
                oid = attendee.getMessagingId();
            } else {
                CCLogger.error(TAG, "getSenderOid", "Unable to retrieve sender oid/message_id");
                oid = "";
            }
        }
        
        return oid;
    }

    public void setSenderOid(String oid) throws JSONException {
        if (oid != null)
            put("sender_oid", oid);
    }

    /**
     * Resolves the receiver the same way as getSenderOid, with the same empty-string result when
     * no attendee matches.
     */
    public String getReceiverOid() throws JSONException {
        String oid = getString("receiver_oid");
        
        if (oid.contains("-")) {
            Attendee attendee = Attendee.findFirstByOid(Attendee.class, oid);
            if (attendee != null) {
                oid = attendee.getMessagingId();
            } else {
                CCLogger.error(TAG, "getReceiverOid", "Unable to retrieve receiver oid/message_id");
                oid = "";
            }
        }
        
        return oid;
    }

    public void setReceiverOid(String oid) throws JSONException {
        if (oid != null)
            put("receiver_oid", oid);
    }

    /**
     * getLong throws JSONException when send_date is absent.
     */
    public long getSendDate() throws JSONException {
        return getLong("send_date");
    }

    public void setSendDate(long time) throws JSONException {
        put("send_date", time);
    }

    /**
     * SENT only when the resolved sender equals the user's oid; any other sender, or a getter
     * failure, yields RECEIVED.
     */
    public Type getType() {
        try {
            String oid = getSenderOid();
            if (oid != null) {
                String user_oid = User.getInstance().getOid();
                if (oid.equals(user_oid))
                    return Type.SENT;
            }
        } catch (JSONException e) {
           CCLogger.warn(TAG, "getType", "Unable to get type for unknown sender oid.");
        }

        return Type.RECEIVED;
    }

    public void setEventOid(String oid) throws JSONException {
        if (oid != null) 
            put("event_oid", oid);
    }

    public String getEventOid() throws JSONException {
        return getString("event_oid");
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public boolean isRead() {
        return read;
    }

    /**
     * Example: with sender A and receiver B, myOid A gives B and myOid B gives A. myOid C, a
     * message from A to A, or a missing field gives null.
     */
    public String getOtherOid(String myOid) {
        String other = null;

        try {
            String sender = getSenderOid();
            String receiver = getReceiverOid();

            if (sender != null && receiver != null && (sender.equals(myOid) || receiver.equals(myOid))) {
                if (!(sender.equals(myOid) && receiver.equals(myOid))) {
                    if (sender.equals(myOid)) other = receiver;
                    else other = sender;
                }
            }
        } catch (JSONException e) {
            CCLogger.error(TAG, "getOtherOid", "Unable to determine other oid.", e);
        }

        return other;
    }

    /**
     * Combines channel, event oid, sender, receiver, text, send date and type with the multiplier
     * 31, skipping any field whose getter throws. The result depends on the attendee records and
     * the current user at the time it is computed.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int hash = 1;
        hash = prime * hash + ((channel == null) ? 0 : channel.hashCode());
        try {
            String temp = getEventOid();
            hash = prime * hash + ((temp == null) ? 0 : temp.hashCode());
        } catch (JSONException e) {}
        try {
            String temp = getSenderOid();
            hash = prime * hash + ((temp == null) ? 0 : temp.hashCode());
        } catch (JSONException e) {}
        try {
            String temp = getReceiverOid();
            hash = prime * hash + ((temp == null) ? 0 : temp.hashCode());
        } catch (JSONException e) {}
        try {
            String temp = getText();
            hash = prime * hash + ((temp == null) ? 0 : temp.hashCode());
        } catch (JSONException e) {}
        try {
            // The cast keeps only the low 32 bits of the send date.
            hash = prime * hash + (int)getSendDate();
        } catch (JSONException e) {}
        hash = prime * hash + getType().getVal();
        return hash; 
    }

    @Override
    public boolean equals(Object obj) {
        // Starts true. A field mismatch returns false directly, a failing getter sets false, and a
        // match on all fields falls through to true.
        boolean equal = true;
        if (this == obj) {
            equal = true;
        } else if (obj == null) {
            equal = false;
        } else if (getClass() != obj.getClass()) {
            equal = false;
        } else {
            Message other = (Message) obj;
            if (channel == null && other.channel != null) {
                equal = false;
            } else if (channel != null && !channel.equals(other.channel)) {
                equal = false;
            } else {
                try {
                    if (getEventOid() == null && other.getEventOid() != null)
                        return false;
                    if (!getEventOid().equals(other.getEventOid()))
                        return false;
                    if (getSenderOid() == null && other.getSenderOid() != null)
                        return false;
                    if (!getSenderOid().equals(other.getSenderOid()))
                        return false;
                    if (!getReceiverOid().equals(other.getReceiverOid()))
                        return false;
                    if (getText() == null && other.getText() != null)
                        return false;
                    if (!getText().equals(other.getText()))
                        return false;
                    if (getSendDate() != other.getSendDate())
                        return false;
                    if (getType().getVal() != other.getType().getVal())
                        return false;
                } catch (JSONException e) {
                    // A missing key on either side makes the messages unequal, even when both lack
                    // the same key.
                    equal = false;
                }
            }
        }
        return equal;
    }

    /**
     * Sorts by descending send date: a message sent at 2000 comes before one sent at 1000. If
     * either date cannot be read, the failure is logged and the pair compares equal.
     */
    static public class SendDateComparator implements Comparator <Message> {
        @Override
        public int compare(Message l, Message r) {
            try {
                if (l.getSendDate() > r.getSendDate())
                    return -1;
                if (l.getSendDate() < r.getSendDate())
                    return 1;
            } catch(JSONException e) {
                CCLogger.error(TAG, "SendDateComparator.compare", "Comparison failed.", e);
            }

            return 0;
        }
    }
}
