package com.pelnenix.bearing.client.eventguide.detail;

import android.os.AsyncTask;

import com.pelnenix.bearing.client.eventguide.bookmark.BookmarkHelper;
import com.pelnenix.bearing.client.model.SyncObject;

/**
 * Writes the bookmark state the bookmark button was just flipped to: bookmarks the shown record
 * when the button is selected, removes its bookmark otherwise. Runs off the main thread.
 */
class DetailFragment$20$3 extends AsyncTask<Void, Void, Boolean> {
    final DetailFragment$20 this$1;
    final SyncObject item;
    final String tableName;
    final boolean bookmark;

    DetailFragment$20$3(DetailFragment$20 this$1) {
        this.this$1 = this$1;
        // Read on the main thread, where the button was flipped.
        this.item = this$1.this$0.builder.getModelObject();
        this.tableName = this$1.this$0.getBookmarkTableName();
        this.bookmark = this$1.this$0.isBookmarkSelected();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        if (item == null || tableName == null) {
            return false;
        }
        BookmarkHelper helper = new BookmarkHelper();
        return bookmark ? helper.bookmarkSingle(tableName, item.getOid()) : helper.unBookmarkSingle(tableName, item.getOid());
    }
}
