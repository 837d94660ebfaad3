/*
 * Merges one downloaded page of search results with events already stored on the device that are
 * hidden, downloaded and whose name contains the search term, producing one time-ordered list with
 * section headers. The constructor reads the search term back from the "search" query parameter of
 * the page URL. For each page, the local query is bounded by the previous page's last event and,
 * when another page follows, by this page's last event. The merge then walks both sorted sequences
 * together.
 */
package com.pelnenix.bearing.client.eventdirectory.event;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.LightWeightEvent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;

/**
 * AsyncTaskLoader for the search events list UI
 */
public class SearchEventsListAsyncTaskLoader extends EventsListAsyncTaskLoader {
    /**
     * Null when the URL is empty or has no "search" parameter, which makes the local query return
     * nothing.
     */
    private String searchTerm;

    public SearchEventsListAsyncTaskLoader(Context context, String url) {
        super(context, url);
        if (!TextUtils.isEmpty(url)) {
            searchTerm = Uri.parse(url).getQueryParameter("search");
        }
    }

    @Override
    protected List<Object> insertDownloadedEventAndAddSectionHeader(JSONArray eventsJsonArray, boolean hasNextPage) {
        List<Object> allEvents = new ArrayList<Object>();

        if (eventsJsonArray != null) {
            int size = eventsJsonArray.length();
            Calendar lastHeader = null;
            // The last loaded event which will be used to narrow down the results of downloaded events.
            LightWeightEvent lastJsonEvent = (eventsJsonArray.length() > 0) ?
                                        LightWeightEvent.fromJSON(eventsJsonArray.optJSONObject(size - 1)) : null;
            // Grab hidden, already downloaded events matching this search term
            List<Event> results = getDownloadedHiddenEventsThatMatchSearchTermForPage(getLastEvent(), hasNextPage ? lastJsonEvent : null, searchTerm);

            for (int i = 0; i < size; i++) {
                LightWeightEvent jsonEvent = LightWeightEvent.fromJSON(eventsJsonArray.optJSONObject(i));

                // Local results that sort at or before the current downloaded event are added
                // first. For example, with local times 1, 3, 5 and downloaded 2, 4, the output is
                // 1, 2, 3, 4 and then 5 from the trailing loop.
                while (results.size() > 0) {
                    LightWeightEvent event = LightWeightEvent.fromEvent(results.get(0));
                    int compared = event.compareTimeOrderOfLightWeightEvent(jsonEvent);

                    if (compared <= 0) {
                        // A local copy with the same oid as the downloaded event is dropped rather
                        // than added, so the event appears once, in its downloaded form.
                        if (!jsonEvent.getOid().equals(event.getOid())) {
                            lastHeader = addEventToList(allEvents, event, lastHeader);
                        }
                        results.remove(0);
                    } else {
                        break;
                    }
                }

                lastHeader = addEventToList(allEvents, jsonEvent, lastHeader);
            }

            // Inject all remaining events from the Event List in the DB
            for (int i = 0; i < results.size(); i++ ) {
                LightWeightEvent event = LightWeightEvent.fromEvent(results.get(i));
                lastHeader = addEventToList(allEvents, event, lastHeader);
            }

        }
        return allEvents;
    }

    /**
     * lowerBoundEvent is the end of the previous page and upperBoundEvent the last event of this
     * page. An empty or null search term gives an empty list without querying.
     */
    protected List<Event> getDownloadedHiddenEventsThatMatchSearchTermForPage(LightWeightEvent lowerBoundEvent, LightWeightEvent upperBoundEvent, String searchString) {
        List<Event> results;

        if (TextUtils.isEmpty(searchString)) {
            results = new ArrayList<Event>();
        } else {
            // The doubled percent signs become literal wildcards, giving a substring LIKE match.
            // Quotes in the term are doubled to stay inside the SQL literal, so O'Hare becomes
            // '%O''Hare%'.
            String searchEventCriteria = String.format("%s = '1' AND %s = '1' AND %s LIKE '%%%s%%'",
                    "is_hidden",
                    "is_downloaded",
                    "name",
                    searchString.replace("'", "''"));

            String paginationCriteria = null;

            String searchPaginationHeaderCriteria = null;
            if (lowerBoundEvent != null) {
                // The lower bound is strict: a later start, or the same start with a later end.
                // This keeps the previous page's last event out.
                paginationCriteria = String.format("%s > '%s' OR (%s == '%s' AND %s > '%s')",
                        "start_date",
                        lowerBoundEvent.getStartDateAsString(),
                        "start_date",
                        lowerBoundEvent.getStartDateAsString(),
                        "end_date",
                        lowerBoundEvent.getEndDateAsString());
            }

            if (upperBoundEvent != null) {
                // The upper bound is inclusive on the end date, so local events tied with this
                // page's last event are still merged here.
                searchPaginationHeaderCriteria = String.format("%s < '%s' OR (%s == '%s' AND %s <= '%s')",
                        "start_date",
                        upperBoundEvent.getStartDateAsString(),
                        "start_date",
                        upperBoundEvent.getStartDateAsString(),
                        "end_date",
                        upperBoundEvent.getEndDateAsString());
            }

            // Criteria for lower bound of pagination.
            if (lowerBoundEvent != null) {
                searchEventCriteria = searchEventCriteria + " AND (" + paginationCriteria + ")";
            }

            // Criteria for upper bound of pagination.
            if (upperBoundEvent != null) {
                searchEventCriteria = searchEventCriteria + " AND (" + searchPaginationHeaderCriteria + ")";
            }

            // Ascending start then end order matches the order the merge loop assumes when it only
            // inspects the head of the list.
            String queryOptions = String.format("%s ASC, %s ASC", "start_date", "end_date");
            results = Event.findByCriteria(Event.class, searchEventCriteria, queryOptions);
        }
        return results;
    }
}
