/*
 * Builds and runs the raw SQL query behind an attendee picker list. The query is a name search
 * over the attendees table that drops hidden attendees, any oids given to setExclusions, and the
 * current user's own attendee. A static block assembles the SQL once as a format template. Each
 * call to loadDataForQuery fills in the current search text and exclusion clause, so setQuery and
 * setExclusions must be called before the load they should affect.
 */
package com.pelnenix.bearing.client.eventguide.attendees.model;

import android.database.Cursor;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.exception.DatabaseException;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.ArrayList;
import java.util.List;

public class InvitationListModel extends AttendeeListModel {

    private static final String TAG = InvitationListModel.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_INVITATION_LIST;

    private static final String SEARCH_CRITERIA;

    /**
     * The search str to use to load the model.
     */
    private String search;

    private List<String> oids;

    static {
        // compile the massive criteria for
        // cursor to query by in the DB:
        String search = "SELECT ";
        // The loop leaves a trailing comma after the last column, and the visible_on_attendee_list
        // column appended below closes the list.
        for (int i = 0; i < Attendee.COLUMNS.length; i++) {
            search += Attendee.COLUMNS[i];
            search += ",";
        }
        search += "visible_on_attendee_list";

        // sorted_name joins first and last name with a space, treats a null part as empty and
        // trims the result, so an attendee with only a last name sorts by that name instead of a
        // leading space.
        search += ",trim(ifnull(first_name,'') || ' ' || ";
        search += "ifnull(last_name,'')) AS sorted_name";

        search += " FROM attendees";
        // After String.format the doubled percent signs become literal SQL wildcards and the first
        // %s takes the search text, so "an" gives LIKE '%an%'. The second %s takes the exclusion
        // clause, which is either empty or ends in AND.
        search += " WHERE sorted_name LIKE '%%%s%%' AND ";
        search += "%s";
        // The visibility flag counts as set when it is stored as '1', 't' or 'true'.
        search += String.format("(%1$s = '1' OR %1$s = 't' OR %1$s = 'true')", "visible_on_attendee_list");
        search += " ORDER BY sorted_name COLLATE NOCASE ASC";

        SEARCH_CRITERIA = search;
    }

    @Override
    protected Cursor loadDataForQuery() {
        Cursor cursor = null;
        try {
            // quotes in the search text are doubled so they stay inside the SQL string literal
            String query = String.format(SEARCH_CRITERIA, this.search == null ? null : this.search.replace("'", "''"), buildExclusionsQuery());
            // On a DatabaseException the error is logged and null is returned instead of a cursor.
            cursor =
                    StorageManager.getInstance().getDatabaseQueryHelper().cursorForRawQuery(query, DBContext.DBContextType.EVENT);
        } catch (DatabaseException e) {
            CCLogger.error(TAG, "loadDataForQuery", "Unable to load invitation list", e);
        }
        return cursor;
    }

    @Override
    public void setQuery(String search) {
        this.search = search;
    }

    @Override
    public boolean isSearching() {
        return true;
    }

    @Override
    protected void initPositionTracker(Cursor cursor) {
        // Search modes 1 and 2 are changed to 3 before the base class sets up position tracking.
        if (searchMode == 1 || searchMode == 2) {
            searchMode = 3;
        }

        super.initPositionTracker(cursor);
    }

    public void setExclusions(List<String> oids) {
        this.oids = oids;
    }

    @Override

    protected String getSectionHeaderForAttendee(Attendee attendee) {
        // show no section headers
        return "";
    }


    private String buildExclusionsQuery() {
        List<String> excludedOids = new ArrayList<String>();
        if (this.oids != null) {
            excludedOids.addAll(this.oids);
        }
        // Whenever a user exists, their own attendee is always excluded, even when no exclusions were
        // set.
        Attendee self = Attendee.findFirstByField(Attendee.class, "ident", User.getInstance().getIdent());
        if (self != null) {
            excludedOids.add(self.getOid());
        }
        StringBuilder exclusions = new StringBuilder();
        for (int i = 0; i < excludedOids.size(); i++) {
            if (i > 0) {
                exclusions.append(",");

            }

            exclusions.append("'" + excludedOids.get(i) + "'");
        }

        // For oids a and b plus the user's own attendee s this yields "oid NOT IN ('a','b','s')
        // AND ". With nothing to exclude it is empty, so the WHERE clause goes straight to the
        // visibility test.
        return excludedOids.size() > 0 ? "oid NOT IN (" + exclusions.toString() + ") AND " : "";
    }
}
