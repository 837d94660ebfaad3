/*
 * Exposes the boolean FlagButtonHandler uses to choose the flag button's state.
 */
package com.pelnenix.bearing.client.socialsharing;

public interface FlagIncludesYou {
    public boolean getFlagIncludesYou();
}
