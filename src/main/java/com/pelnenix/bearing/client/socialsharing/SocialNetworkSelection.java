package com.pelnenix.bearing.client.socialsharing;

import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps track of shared types selected on the shared page or share dialog.
 */
public class SocialNetworkSelection {

    private List<String> socialNetworksSelected = new ArrayList<>();

    /**
     * Track whether a particular network selection is enabled or not.
     *
     * @param network the socialNetwork being updated
     * @param enabled whether the specified network is enabled or not
     */
    public void postTo(String network, boolean enabled) {
        if (enabled) {

            // The check keeps names unique when they are added through postTo.
            if (!socialNetworksSelected.contains(network)) {
                socialNetworksSelected.add(network);
            }

        } else {
            // Removing a name that is not present does nothing.
            socialNetworksSelected.remove(network);
        }

        if (DebugConstants.DEBUG)
            CCLogger.log("Social networks selected : " + socialNetworksSelected);
    }

    /**
     * Evaluate whether a social network is enabled or not
     *
     * @return true if the count is greater than zero.
     */
    public boolean hasNetworkSelections() {
        return socialNetworksSelected.size() > 0;
    }

    /**
     * Verify social network selection status
     *
     * @param network a particular network e.g Facebook
     * @return boolean whether a social networks enabled
     */
    public boolean isSocialNetworkEnabled(String network) {
        return (socialNetworksSelected.contains(network));
    }

    public List<String> getEnabledSocialNetworks() {
        // Returns the live list, so changes made by callers alter this selection directly.
        return socialNetworksSelected;
    }

    public String toString() {
        StringBuilder builder = new StringBuilder();

        builder.append("social networks selected : ").append(socialNetworksSelected);

        return builder.toString();
    }

}
