package com.pelnenix.bearing.client.eventguide.schedule.schema;

import java.util.Map;

/**
 * This interface acts as a common parent for schemas for views.  Implementing classes have a set of
 * constants that are hard coded strings derived from the database column names.  However, these
 * can not be referenced directly by code since they are views created with an arbitrary query.
 * This interface defines a standard set of methods that are expected to be overridden by implementing classes.
 */

public interface IGeneratedScheduleView {
    /**
     * Name of the database view whose columns getFields() describes.
     */
    String getTableName();
    /**
     * Maps a logical field key to the column name used in this view.
     */
    Map<String,String> getFields();
}
