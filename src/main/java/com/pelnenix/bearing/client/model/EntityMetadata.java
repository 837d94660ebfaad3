package com.pelnenix.bearing.client.model;

/**
 * Maps the hub's entity class names (the object types of feed items and shares, e.g. "Activity")
 * to the model classes of this package and their tables. A model class that is not there
 * maps to nothing.
 */
public final class EntityMetadata {

    /** Hub entity class name, model class name in this package. */
    private static final String[][] ENTITIES = {
            {"Activity", "Session"},
            {"Attendee", "Attendee"},
            {"Contact", "Contact"},
            {"ScheduleItem", "ScheduleItem"},
            {"Notification", "Notification"},
            {"CompassItem", "CompassItem"},
            {"FeedItem", "FeedItem"},
            {"LaunchItem", "LaunchItem"},
            {"Role", "Role"},
            {"AttendeeRole", "AttendeeRole"},
            {"ListDefinition", "ListDefinition"},
    };

    private EntityMetadata() {
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends SyncObject> modelClass(String modelClassName) {
        try {
            // The class is looked up in this package on every call. A name with no class, or a
            // class that is not a SyncObject, gives null rather than an error.
            Class<?> modelClass = Class.forName(EntityMetadata.class.getPackage().getName() + "." + modelClassName);
            return SyncObject.class.isAssignableFrom(modelClass) ? (Class<? extends SyncObject>) modelClass : null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * The first entry whose model class is stored in the table wins, so if two entries share a
     * table, the later one is never returned.
     */
    private static String[] entityForTableName(String tableName) {
        for (String[] entity : ENTITIES) {
            Class<? extends SyncObject> modelClass = modelClass(entity[1]);
            if (modelClass != null && SyncObject.tableNameForClass(modelClass).equals(tableName)) {
                return entity;
            }
        }
        return null;
    }

    /**
     * @return the table of the hub entity class (e.g. "activities" for "Activity"), or null
     */
    public static String tableNameForClassName(String className) {
        for (String[] entity : ENTITIES) {
            // Only the first entry with the class name counts. A hub name whose model class is
            // missing gives null, not a later match.
            if (entity[0].equals(className)) {
                Class<? extends SyncObject> modelClass = modelClass(entity[1]);
                return modelClass == null ? null : SyncObject.tableNameForClass(modelClass);
            }
        }
        return null;
    }

    /**
     * @return the model class stored in the table, or null
     */
    public static Class<? extends SyncObject> modelClassForTableName(String tableName) {
        String[] entity = entityForTableName(tableName);
        // The class is resolved again here, so this can be null only if the lookup in
        // entityForTableName also failed.
        return entity == null ? null : modelClass(entity[1]);
    }

    /**
     * @return the hub entity class name of the table's records (e.g. "Activity"), or null
     */
    public static String modelClassNameForTableName(String tableName) {
        String[] entity = entityForTableName(tableName);
        return entity == null ? null : entity[0];
    }
}
