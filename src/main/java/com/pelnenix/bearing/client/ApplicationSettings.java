package com.pelnenix.bearing.client;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The app's build settings, read from application_settings.properties: the hub's base URL and the
 * feature switches ("feature.NAME=true"). A system property of the same name overrides a setting,
 * so a run can point the hub URL at the server it started.
 */
public final class ApplicationSettings {

    public static final String HUB_BASE_URL = "hub_base_url";
    public static final String MESSAGING_BASE_URL = "messaging_base_url";
    public static final String SESSION_SURVEY_URL = "session_survey_url";

    private static Properties settings;

    private ApplicationSettings() {
    }

    /**
     * Synchronized, so concurrent first calls load the file only once.
     */
    private static synchronized Properties getSettings() {
        if (settings == null) {
            settings = new Properties();
            try (InputStream in = ApplicationSettings.class.getResourceAsStream("/application_settings.properties")) {
                // A missing resource gives a null stream. The settings then stay empty and every
                // lookup falls back to null.
                if (in != null) {
                    settings.load(in);
                }
            } catch (IOException e) {
                // no settings file: every setting keeps its default
            }
        }
        return settings;
    }

    public static String getSetting(String name) {
        // The system property wins. Without either one, the result is null.
        return System.getProperty(name, getSettings().getProperty(name));
    }

    public static boolean isFeatureEnabled(String feature) {
        // Only "true", in any case, turns a feature on. A missing or misspelt value means off.
        return Boolean.parseBoolean(getSetting("feature." + feature));
    }

    public static String getHubBaseUrl() {
        return getSetting(HUB_BASE_URL);
    }
}
