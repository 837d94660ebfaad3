package com.newrelic.agent.android.tracing;

/**
 * Stand-in for New Relic's agent: a trace record, carrying nothing here.
 */
public class Trace {
}
