package com.newrelic.agent.android.instrumentation;

import java.net.URLConnection;

/**
 * Stand-in for New Relic's agent: hands back the connection unchanged.
 */
public class HttpInstrumentation {

    public static URLConnection openConnection(URLConnection connection) {
        return connection;
    }
}
