package com.pelnenix.bearing.client.model;

/**
 * The social networks a contact can be connected with in one tap; the name is the hub's service
 * name. UNSUPPORTED stands for any service the app does not know.
 */
public enum SocialNetwork {
    LINKEDIN("linkedin"),
    TWITTER("twitter"),
    FACEBOOK("facebook"),
    UNSUPPORTED("unsupported");

    private final String name;

    SocialNetwork(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * @return the network with the service name (in any case), or UNSUPPORTED
     */
    public static SocialNetwork networkFor(String name) {
        for (SocialNetwork network : values()) {
            // UNSUPPORTED is skipped here and returned only as the fallback. A null name matches
            // nothing and also gives UNSUPPORTED.
            if (network != UNSUPPORTED && network.name.equalsIgnoreCase(name)) {
                return network;
            }
        }
        return UNSUPPORTED;
    }
}
