package com.pelnenix.bearing.client.eventguide.schedule;

public abstract class LoaderStates {

    /**
     * Whether or not a loader in the given state can be cancelled
     * @return            whether or not the state is cancellable
     */
    public static boolean isCancellable(int state) {
        // Only state 1 counts as cancellable.
        return state == 1;
    }

    /**
     * Whether or not a loader in the given state requires loading
     * @return            whether or not the state requires loading
     */
    public static boolean needsReload(int state) {
        // States 0 and 3 both ask for a fresh load; any other value does not.
        return state == 3 || state == 0;
    }
}
