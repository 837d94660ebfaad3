package com.pelnenix.bearing.client.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the database a model class lives in: the app database or the selected event's database.
 * Model classes without it live in the event database.
 */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DBContext {

    DBContextType value();

    /** The two databases the app keeps. */
    enum DBContextType {
        /** Events, app settings and the signed-in user. */
        APP,
        /** The selected event's records and event settings. */
        EVENT
    }
}
