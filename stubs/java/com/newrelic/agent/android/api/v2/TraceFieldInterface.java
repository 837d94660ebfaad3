package com.newrelic.agent.android.api.v2;

import com.newrelic.agent.android.tracing.Trace;

/**
 * Stand-in for New Relic's agent: an instrumented class is handed its trace through this.
 */
public interface TraceFieldInterface {

    void _nr_setTrace(Trace trace);
}
