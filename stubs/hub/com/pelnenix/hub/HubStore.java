package com.pelnenix.hub;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the hub server's database: JSON records in memory, grouped in collections named by
 * their URL path ("v3/notes", "v3/events/evt-1/activities"), loaded from a seed folder in which
 * each file path/name.json holds the JSON array of collection path/name. "${hub}" in a seed
 * string becomes the server's base URL.
 */
class HubStore {

    private final Map<String, List<JSONObject>> collections = new LinkedHashMap<String, List<JSONObject>>();
    private int nextOid = 1;

    HubStore(Path seedFolder, String baseUrl) throws IOException {
        try (Stream<Path> files = Files.walk(seedFolder)) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".json"))::iterator) {
                String name = seedFolder.relativize(file).toString().replace('\\', '/');
                String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8).replace("${hub}", baseUrl);
                try {
                    JSONArray records = new JSONArray(text);
                    List<JSONObject> list = collection(name.substring(0, name.length() - ".json".length()), true);
                    for (int i = 0; i < records.length(); i++) {
                        list.add(records.getJSONObject(i));
                    }
                } catch (JSONException e) {
                    throw new IOException("bad seed file " + file + ": " + e.getMessage(), e);
                }
            }
        }
    }

    /**
     * The collection at path, or null if there is none and create is false.
     */
    synchronized List<JSONObject> collection(String path, boolean create) {
        List<JSONObject> list = collections.get(path);
        if (list == null && create) {
            list = new ArrayList<JSONObject>();
            collections.put(path, list);
        }
        return list;
    }

    synchronized JSONObject find(String path, String field, String value) {
        List<JSONObject> list = collections.get(path);
        if (list != null && value != null) {
            for (JSONObject record : list) {
                if (value.equals(record.optString(field, null))) {
                    return record;
                }
            }
        }
        return null;
    }

    /**
     * The records of path whose fields equal every given value (numbers and booleans compared as text).
     */
    synchronized List<JSONObject> select(String path, Map<String, String> filters) {
        List<JSONObject> result = new ArrayList<JSONObject>();
        List<JSONObject> list = collections.get(path);
        if (list != null) {
            for (JSONObject record : list) {
                if (matches(record, filters)) {
                    result.add(record);
                }
            }
        }
        return result;
    }

    /**
     * Adds a record with a fresh oid and timestamps.
     */
    synchronized JSONObject insert(String path, JSONObject record) throws JSONException {
        String now = now();
        if (!record.has("oid")) {
            record.put("oid", String.format("%s-%d", singular(path), nextOid++));
        }
        record.put("created_at", now);
        record.put("updated_at", now);
        collection(path, true).add(record);
        return record;
    }

    synchronized JSONObject update(JSONObject record, JSONObject changes) throws JSONException {
        for (Iterator<String> keys = changes.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!"oid".equals(key)) {
                record.put(key, changes.get(key));
            }
        }
        record.put("updated_at", now());
        return record;
    }

    synchronized int delete(String path, Map<String, String> filters) {
        List<JSONObject> list = collections.get(path);
        int removed = 0;
        if (list != null) {
            for (Iterator<JSONObject> it = list.iterator(); it.hasNext(); ) {
                if (matches(it.next(), filters)) {
                    it.remove();
                    removed++;
                }
            }
        }
        return removed;
    }

    private static boolean matches(JSONObject record, Map<String, String> filters) {
        for (Map.Entry<String, String> filter : filters.entrySet()) {
            if (!filter.getValue().equals(record.optString(filter.getKey(), null))) {
                return false;
            }
        }
        return true;
    }

    /**
     * "notes" of "v3/notes" gives "note": the root key of one record of a collection.
     */
    static String singular(String path) {
        String last = path.substring(path.lastIndexOf('/') + 1);
        return last.endsWith("s") ? last.substring(0, last.length() - 1) : last;
    }

    /**
     * Now in the hub's timestamp form (UTC, "yyyy-MM-dd HH:mm:ss.SSS").
     */
    static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }
}
