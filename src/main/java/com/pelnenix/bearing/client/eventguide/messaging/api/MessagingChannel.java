package com.pelnenix.bearing.client.eventguide.messaging.api;

/**
 * The one-to-one messaging channel between two people, named by their messaging ids. Both sides
 * get the same name, whoever opens the conversation.
 */
public class MessagingChannel {

    private final String name;
    private final String receiverId;

    /**
     * @param senderId   the messaging id of the user
     * @param receiverId the messaging id of the other person
     */
    public MessagingChannel(String senderId, String receiverId) {
        this.receiverId = receiverId;
        this.name = senderId.compareTo(receiverId) <= 0 ? senderId + "_" + receiverId : receiverId + "_" + senderId;
    }

    public String getName() {
        return name;
    }

    /** @return the messaging id of the other person */
    public String getReceiverId() {
        return receiverId;
    }
}
