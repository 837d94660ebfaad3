/*
 * Holds project-wide debug switches as interface constants: a log level chosen through
 * ApplicationDelegate, a DEBUGGING flag derived from it, and many per-area boolean flags. Each
 * area flag takes its value from a matching begin$ static method, so turning an area on means
 * editing that method's return. The fields are implicitly public, static and final. Each is set
 * once, when the interface is initialized, and cannot change afterwards.
 */
package com.pelnenix.util;

import android.util.Log;

import com.pelnenix.bearing.client.ApplicationDelegate;

/*
 * This Interface contains static fields that specify different Debug flags used throughout the project
 * Most of those capture debugging settings for logging purposes
 * All the flags are false.
 */
public interface DebugConstants {
	
	/**
	 * Evaluated once, when the interface is initialized. Java does that at the first read of any
	 * field here, since none is a compile-time constant, so a later change in
	 * ApplicationDelegate's answer is not seen. Debug mode gives Log.VERBOSE (2), otherwise
	 * Log.ERROR (6).
	 */
	int LOG_LEVEL = ApplicationDelegate.isLogLevelDebug() ? Log.VERBOSE : Log.ERROR;

	/**
	 * Follows the log level rather than a begin$ method: VERBOSE 2 <= DEBUG 3 gives true, and
	 * ERROR 6 <= 3 gives false, so it mirrors isLogLevelDebug() at initialization.
	 */
	boolean DEBUGGING = (LOG_LEVEL <= Log.DEBUG);
	
	// general debug help flags
	boolean DEBUG = begin$DEBUG();
	
	/**
	 * Because the field is initialized through a method call, it is not a constant variable. Code
	 * that reads DEBUG gets the value from this interface at run time instead of a copy inlined
	 * where it is used. DEBUG does not depend on LOG_LEVEL or DEBUGGING.
	 */
	public static boolean begin$DEBUG() {
		return false;
	}
	
	// events
	boolean DEBUG_SYNC = begin$DEBUG_SYNC();
	
	public static boolean begin$DEBUG_SYNC() {
		return false;
	}
	
	/**
	 * A separate switch from DEBUG_SYNC above and DEBUG_SYNC_OBJECT further down; turning on one
	 * leaves the others at their own method's value.
	 */
	boolean DEBUG_USER_SYNC = begin$DEBUG_USER_SYNC();
	
	public static boolean begin$DEBUG_USER_SYNC() {
		return false;
	}
	
	/**
	 * Also grouped under the events heading. Interface fields are final and have no setter, so its
	 * value comes only from begin$DEBUG_NAVIGATOR.
	 */
	boolean DEBUG_NAVIGATOR = begin$DEBUG_NAVIGATOR();
	
	public static boolean begin$DEBUG_NAVIGATOR() {
		return false;
	}

	// resources
    boolean DEBUG_RESOURCES = begin$DEBUG_RESOURCES();
	
	/**
	 * Each begin$ method is public and static, so it can also be called directly; it returns the
	 * same literal the field captured.
	 */
	public static boolean begin$DEBUG_RESOURCES() {
		return false;
	}
	
	// provider
	boolean DEBUG_PROVIDER = begin$DEBUG_PROVIDER();
	
	public static boolean begin$DEBUG_PROVIDER() {
		return false;
	}
	
	// banners
	boolean DEBUG_BANNERS = begin$DEBUG_BANNERS();
	
	public static boolean begin$DEBUG_BANNERS() {
		return false;
	}

    // inflater
    boolean DEBUG_INFLATER = begin$DEBUG_INFLATER();
    public static boolean begin$DEBUG_INFLATER() {
        return false;
    }
	
	// pagination
	boolean DEBUG_PAGINATION = begin$DEBUG_PAGINATION();
	
	/**
	 * Independent of DEBUG_PAGING further down; the two flags share no value.
	 */
	public static boolean begin$DEBUG_PAGINATION() {
		return false;
	}
	
	// dashboard
	boolean DEBUG_DASHBOARD = begin$DEBUG_DASHBOARD();
	
	public static boolean begin$DEBUG_DASHBOARD() {
		return false;
	}

	// QuickCompass
	boolean DEBUG_QUICK_COMPASS = begin$DEBUG_QUICK_COMPASS();
	
	public static boolean begin$DEBUG_QUICK_COMPASS() {
		return false;
	}
	
	// LaunchAreaDelegate
	boolean DEBUG_LAUNCH_AREA = begin$DEBUG_LAUNCH_AREA();
	
	public static boolean begin$DEBUG_LAUNCH_AREA() {
		return false;
	}
	
	// Authentication
	boolean DEBUG_AUTHENTICATION = begin$DEBUG_AUTHENTICATION();
	
	public static boolean begin$DEBUG_AUTHENTICATION(){
		return false;
	}
	
	// Attendees list
	boolean DEBUG_ATTENDEE_LIST = begin$DEBUG_ATTENDEE_LIST();
	
	public static boolean begin$DEBUG_ATTENDEE_LIST() {
		return false;
	}
	
	// Contacts list
	boolean DEBUG_CONTACT_LIST = begin$DEBUG_CONTACT_LIST();
	
	public static boolean begin$DEBUG_CONTACT_LIST() {
		return false;
	}
	
	// Contacts export
	boolean DEBUG_CONTACTS_EXPORT = begin$DEBUG_CONTACTS_EXPORT();
	
	public static boolean begin$DEBUG_CONTACTS_EXPORT() {
		return false;
	}
	
	// Notification list
	boolean DEBUG_NOTIFICATION_LIST = begin$DEBUG_NOTIFICATION_LIST();
	
	public static boolean begin$DEBUG_NOTIFICATION_LIST() {
		return false;
	}
	
	// Notes
	boolean DEBUG_NOTES = begin$DEBUG_NOTES();
	
	public static boolean begin$DEBUG_NOTES() {
		return false;
	}
	
	// Schedule
	boolean DEBUG_SCHEDULE = begin$DEBUG_SCHEDULE();
	
	public static boolean begin$DEBUG_SCHEDULE() {
		return false;
	}
	
	// HubHandler
	boolean DEBUG_HUB_HANDLER = begin$DEBUG_HUB_HANDLER();
	
	public static boolean begin$DEBUG_HUB_HANDLER() {
		return false;
	}
	
	// HttpRequest
	boolean DEBUG_HTTP_REQUESTS = begin$DEBUG_HTTP_REQUESTS();
	
	public static boolean begin$DEBUG_HTTP_REQUESTS() {
		return false;
	}
	
	// Social sharing
	boolean DEBUG_SOCIAL_SHARING = begin$DEBUG_SOCIAL_SHARING();
	
	public static boolean begin$DEBUG_SOCIAL_SHARING() {
		return false;
	}
	
	// List
	boolean DEBUG_LIST = begin$DEBUG_LIST();
	
	public static boolean begin$DEBUG_LIST() {
		return false;
	}
	
	// Paging
	boolean DEBUG_PAGING = begin$DEBUG_PAGING();
	
	public static boolean begin$DEBUG_PAGING() {
		return false;
	}
	
	// QR Scanner
	boolean DEBUG_QR_SCANNER = begin$DEBUG_QR_SCANNER();
	
	public static boolean begin$DEBUG_QR_SCANNER() {
		return false;
	}
	
	/**
	 * Has no heading comment of its own and is distinct from DEBUG_FILE_DOWNLOADER and
	 * DEBUG_DOWNLOADER; each downloader flag is switched in its own method.
	 */
	boolean DEBUG_EVENT_DOWNLOADER = begin$DEBUG_EVENT_DOWNLOADER();
	
	public static boolean begin$DEBUG_EVENT_DOWNLOADER() {
		return false;
	}
	
	boolean DEBUG_FILE_DOWNLOADER = begin$DEBUG_FILE_DOWNLOADER();
	
	public static boolean begin$DEBUG_FILE_DOWNLOADER() {
		return false;
	}
	
	// Network
	boolean DEBUG_NETWORK = begin$DEBUG_NETWORK();
	
	public static boolean begin$DEBUG_NETWORK() {
		return false;
	}
	
	// Push notifications
	boolean DEBUG_PUSH = begin$DEBUG_PUSH();
	
	public static boolean begin$DEBUG_PUSH() {
		return false;
	}
	
	// SQL
	boolean DEBUG_SQL = begin$DEBUG_SQL();

	public static boolean begin$DEBUG_SQL() {
		return false;
	}
	
	// Database loading
	boolean DEBUG_DATABASE_LOADING = begin$DEBUG_DATABASE_LOADING();

	public static boolean begin$DEBUG_DATABASE_LOADING() {
		return false;
	}
	
	// Data migration
	boolean DEBUG_DATA_MIGRATION = begin$DEBUG_DATA_MIGRATION();

	/**
	 * Distinct from DEBUG_EVENT_DB_MIGRATION near the end of the interface.
	 */
	public static boolean begin$DEBUG_DATA_MIGRATION() {
		return false;
	}
	
	// Metrics
	boolean DEBUG_METRICS = begin$DEBUG_METRICS();

	/**
	 * Separate from DEBUG_MESSAGING_METRICS; each metrics flag reads only its own method.
	 */
	public static boolean begin$DEBUG_METRICS() {
		return false;
	}
	
	/**
	 * Separate from DEBUG_MAP_TILES and DEBUG_MAP_VIEW below; enabling this one does not enable
	 * either.
	 */
	boolean DEBUG_MAPS = begin$DEBUG_MAPS();

	public static boolean begin$DEBUG_MAPS() {
		return false;
	}
	
	boolean DEBUG_MY_EVENTS = begin$DEBUG_MY_EVENTS();

	public static boolean begin$DEBUG_MY_EVENTS() {
		return false;
	}
	
	/*
	 * Debug sliding layout
	 */
	boolean DEBUG_SLIDING_LAYOUT = begin$DEBUG_SLIDING_LAYOUT();
	
	public static boolean begin$DEBUG_SLIDING_LAYOUT() {
		return false;
	}
	
	/*
	 * DEBUG Reminders
	 */
	boolean DEBUG_REMINDERS = begin$DEBUG_REMINDERS();

	public static boolean begin$DEBUG_REMINDERS() {
		return false;
	}
	
	/*
	 * DEBUG List Item Deletion
	 */
	boolean DEBUG_LIST_ITEM_DELETION = begin$DEBUG_LIST_ITEM_DELETION();

	public static boolean begin$DEBUG_LIST_ITEM_DELETION() {
		return false;
	}
	
	/*
	 * DEBUG MyAccount webview
	 */
	boolean DEBUG_MYACCOUNT_WEBVIEW = begin$DEBUG_MYACCOUNT_WEBVIEW();

	public static boolean begin$DEBUG_MYACCOUNT_WEBVIEW() {
		return false;
	}
	
	/*
	 * DEBUG Detail
	 */
	boolean DEBUG_DETAIL = begin$DEBUG_DETAIL();

	public static boolean begin$DEBUG_DETAIL() {
		return false;
	}
	
	/*
	 * DEBUG Gallery
	 */
	boolean DEBUG_GALLERY = begin$DEBUG_GALLERY();

	public static boolean begin$DEBUG_GALLERY() {
		return false;
	}
	/*
	 * DEBUG EventGuide
	 */
	boolean DEBUG_EVENT_GUIDE = begin$DEBUG_EVENT_GUIDE();
	
	public static boolean begin$DEBUG_EVENT_GUIDE() {
		return false;
	}
	
	/*
	 * DEBUG Downloader
	 */
	boolean DEBUG_DOWNLOADER = begin$DEBUG_DOWNLOADER();
	
	public static boolean begin$DEBUG_DOWNLOADER() {
		return false;
	}
	
	/*
	 * DEBUG Surveys
	 */
	boolean DEBUG_SURVEYS = begin$DEBUG_SURVEYS();

	public static boolean begin$DEBUG_SURVEYS() {
		return false;
	}
	
	/*
	 * DEBUG Access Handler
	 */
	boolean DEBUG_ACCESS_HANDLER = begin$DEBUG_ACCESS_HANDLER();

	public static boolean begin$DEBUG_ACCESS_HANDLER() {
		return false;
	}
	
	/*
	 * DEBUG Json
	 */

	boolean DEBUG_JSON = begin$DEBUG_JSON();

	public static boolean begin$DEBUG_JSON() {
		return false;
	}
	
	/*
	 * DEBUG MODEL
	 */

	boolean DEBUG_MODEL = begin$DEBUG_MODEL();
	
	public static boolean begin$DEBUG_MODEL() {
		return false;
	}
	
	/*
	 * DEBUG MAP TILES
	 */
	
	boolean DEBUG_MAP_TILES = begin$DEBUG_MAP_TILES();
	
	public static boolean begin$DEBUG_MAP_TILES() {
		return false;
	}


	/*
	 * DEBUG Map view
	 */

	boolean DEBUG_MAP_VIEW = begin$DEBUG_MAP_VIEW();

	public static boolean begin$DEBUG_MAP_VIEW() {
		return false;
	}

	/*
	 * DEBUG Sync Objects
	 */

	boolean DEBUG_SYNC_OBJECT = begin$DEBUG_SYNC_OBJECT();

	public static boolean begin$DEBUG_SYNC_OBJECT() {
		return false;
	}
	
	/*
	 * DEBUG DB on main thread
	 */
	
	boolean DEBUG_DB_ON_MAIN_THREAD = begin$DEBUG_DB_ON_MAIN_THREAD();
	
	public static boolean begin$DEBUG_DB_ON_MAIN_THREAD() {
		return false;
	}

	/*
	 * DEBUG event directory
	 */

	boolean DEBUG_EVENT_DIRECTORY = begin$DEBUG_EVENT_DIRECTORY();

	public static boolean begin$DEBUG_EVENT_DIRECTORY() {
		return false;
	}
	
	/*
	 * DEBUG event extras
	 */
	
	boolean DEBUG_EVENT_EXTRAS = begin$DEBUG_EVENT_EXTRAS();

	public static boolean begin$DEBUG_EVENT_EXTRAS() {
		return false;
	}
	
	/*
	 * DEBUG launch icons
	 */
	
	boolean DEBUG_LAUNCH_ICONS = begin$DEBUG_LAUNCH_ICONS();
	
	public static boolean begin$DEBUG_LAUNCH_ICONS() {
		return false;
	}

	/**
	 * DEBUG Cursor
	 */

	boolean DEBUG_CURSOR = begin$DEBUG_CURSOR();

	public static boolean begin$DEBUG_CURSOR() {
		return false;
	}

	/**
	 * DEBUG controller
	 */
    boolean DEBUG_CONTROLLER = begin$DEBUG_CONTROLLER();
    
    public static boolean begin$DEBUG_CONTROLLER() {
        return false;
    }

	/**
	 * DEBUG one tap
	 */
	boolean DEBUG_ONE_TAP = begin$DEBUG_ONE_TAP();
	
	public static boolean begin$DEBUG_ONE_TAP() {
		return false;
	}

	boolean DEBUG_NFC = begin$DEBUG_NFC();

	public static boolean begin$DEBUG_NFC() {
		return false;
	}

	/**
	 * DEBUG performance
	 */
	boolean DEBUG_PERFORMANCE = begin$DEBUG_PERFORMANCE();
	
	public static boolean begin$DEBUG_PERFORMANCE() {
		return false;
	}

	/**
	 * Debug Bluetooth Low Energy Proximity Scanning
	 */
	boolean DEBUG_BT_PROXIMITY = begin$DEBUG_BT_PROXIMITY();

	public static boolean begin$DEBUG_BT_PROXIMITY() {
		return false;
	}

	/**
	 * Debug Beacon Triggers
	 */
	boolean DEBUG_BEACON_TRIGGERS = begin$DEBUG_BEACON_TRIGGERS();

	public static boolean begin$DEBUG_BEACON_TRIGGERS() {
		return false;
	}

	/**
	 * Debug Smart Content
	 */
	boolean DEBUG_SMART_CONTENT = begin$DEBUG_SMART_CONTENT();

	public static boolean begin$DEBUG_SMART_CONTENT() {
		return false;
	}

	/**
	 * Debug Messaging Feature
	 */
	boolean DEBUG_MESSAGING = begin$DEBUG_MESSAGING();

	public static boolean begin$DEBUG_MESSAGING() {
		return false;
	}

    /**
     * Debug Messaging Metrics
     */
    boolean DEBUG_MESSAGING_METRICS = begin$DEBUG_MESSAGING_METRICS();

    public static boolean begin$DEBUG_MESSAGING_METRICS() {
        return false;
    }

    /**
     * Debug click method
     */
    boolean DEBUG_CLICK = begin$DEBUG_CLICK();

    public static boolean begin$DEBUG_CLICK() {
        return false;
    }

    /**
     * Debug image loading
     */
    boolean DEBUG_IMAGES = begin$DEBUG_IMAGES();

    public static boolean begin$DEBUG_IMAGES() {
        return false;
    }

    /**
     * The app splash and event splash switches are separate fields with separate methods, so each
     * can be enabled alone.
     */
    boolean DEBUG_APP_SPLASH = begin$DEBUG_APP_SPLASH();

    public static boolean begin$DEBUG_APP_SPLASH() {
        return false;
    }

    boolean DEBUG_EVENT_SPLASH = begin$DEBUG_EVENT_SPLASH();

    public static boolean begin$DEBUG_EVENT_SPLASH() {
        return false;
    }

    boolean DEBUG_SCANS_UPLOAD = begin$DEBUG_SCANS_UPLOAD();

    public static boolean begin$DEBUG_SCANS_UPLOAD() {
        return false;
    }

    /**
     * Separate from DEBUG_DATA_MIGRATION above; tracing both needs both methods switched.
     */
    boolean DEBUG_EVENT_DB_MIGRATION = begin$DEBUG_EVENT_DB_MIGRATION();

    public static boolean begin$DEBUG_EVENT_DB_MIGRATION() {
        return false;
    }

    boolean DEBUG_ROTATION = begin$DEBUG_ROTATION();

    public static boolean begin$DEBUG_ROTATION() {
        return false;
    }

    boolean DEBUG_APPOINTMENTS = begin$DEBUG_APPOINTMENTS();

    public static boolean begin$DEBUG_APPOINTMENTS() {
        return false;
    }

	/**
	 * Debug Invitation List
	 */
	boolean DEBUG_INVITATION_LIST = begin$DEBUG_INVITATION_LIST();

	/**
	 * Like every other flag, its value is fixed at interface initialization, and nothing reassigns
	 * the field. Editing this return takes effect only after the app is rebuilt.
	 */
	public static boolean begin$DEBUG_INVITATION_LIST() {
		return false;
	}
}
