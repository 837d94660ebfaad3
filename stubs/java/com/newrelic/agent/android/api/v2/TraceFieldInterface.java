package com.newrelic.agent.android.api.v2;

import com.newrelic.agent.android.tracing.Trace;

/**
 * Stand-in for New Relic's agent: an instrumented class is handed its trace through this. The
 * agent's build step adds the setter to classes that lack one, so it has a default here.
 */
public interface TraceFieldInterface {

    default void _nr_setTrace(Trace trace) {
    }
}
