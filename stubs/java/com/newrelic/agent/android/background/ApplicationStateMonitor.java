/*
 * One shared instance counts started activities, never dropping below zero.
 */
package com.newrelic.agent.android.background;

/**
 * Stand-in for New Relic's agent: counts started activities, reporting nothing.
 */
public class ApplicationStateMonitor {

    private static final ApplicationStateMonitor INSTANCE = new ApplicationStateMonitor();

    private int activityCount;

    public static ApplicationStateMonitor getInstance() {
        return INSTANCE;
    }

    public synchronized void activityStarted() {
        activityCount++;
    }

    public synchronized void activityStopped() {
        if (activityCount > 0) {
            activityCount--;
        }
    }
}
