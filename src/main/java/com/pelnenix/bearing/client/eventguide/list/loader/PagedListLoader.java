package com.pelnenix.bearing.client.eventguide.list.loader;

import android.net.Uri;

/**
 * Paging of long lists: a list asks its {@link PagedModel} for the next page when its last row is
 * shown, and the model announces a loaded page or the end of the list by local broadcast.
 */
public class PagedListLoader {

    /**
     * A model that loads its list one page at a time.
     */
    public interface PagedModel {

        /**
         * @return a model positioned at the next page, or {@code null} when every page is loaded
         */
        PagedModel getNextPage();

        /**
         * @return a copy of this model that loads the same rows again from the start
         */
        Object cleanDuplicate() throws CloneNotSupportedException;

        /**
         * @return the content uri of the list the pages belong to
         */
        Uri getDetailListUri();

        /** Announces that a new page was requested and can be shown. */
        void broadcastPageLoad();

        /** Announces that the list holds every page. */
        void broadcastPageEnd();
    }
}
