/*
 * Tests ListItemSelectionHandler's selection queue. Toggling adds or removes a Uri and calls the
 * callback. Deleting passes the whole queue to onDeleteQueue and then empties it. Writing to a
 * Parcel and building from it restores the queue. The handler is rebuilt before each test, so the
 * toggle count and the recorded deletes start at zero.
 */
package com.pelnenix.bearing.client.multiselect;

import android.net.Uri;
import android.os.Parcel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ListItemSelectionHandlerTest {

    private static final Uri A = Uri.parse("nx://detail?oid=a");
    private static final Uri B = Uri.parse("nx://detail?oid=b");

    /** Records each queue it is asked to delete. */
    static class RecordingHandler extends ListItemSelectionHandler<Uri> {
        /**
         * Each call's queue is copied, so the record keeps its contents whatever happens to the
         * passed collection afterwards.
         */
        final List<List<Uri>> deleted = new ArrayList<List<Uri>>();

        RecordingHandler() {
        }

        /**
         * Restores the queue through the superclass's Parcel constructor.
         */
        RecordingHandler(Parcel parcel) {
            super(parcel);
        }

        @Override
        public void onDeleteQueue(Collection<Uri> deleteQueue) {
            deleted.add(new ArrayList<Uri>(deleteQueue));
        }
    }

    private RecordingHandler handler;
    /**
     * Counts the callback's onToggleSelection calls.
     */
    private int toggles;

    @Before
    public void setUp() {
        handler = new RecordingHandler();
        handler.setCallback(new AListItemMultiSelectHandler.ListSelectionCallback() {
            @Override
            public void onConfirmAction(AListItemMultiSelectHandler<?> h) {
            }

            @Override
            public void onToggleSelection(AListItemMultiSelectHandler<?> h) {
                toggles++;
            }
        });
    }

    @Test
    public void toggledItemsQueueInSelectionOrder() {
        handler.toggleSelection(B);
        handler.toggleSelection(A);

        // Items are kept in the order they were selected (B, then A), not in Uri order.
        assertEquals(Arrays.asList(B, A), handler.getSelectedItems());
    }

    @Test
    public void togglingASelectedItemUnselectsIt() {
        handler.toggleSelection(A);

        // Returns false when the toggle removes the item.
        assertFalse(handler.toggleSelection(A));
        assertTrue(handler.isEmpty());
    }

    @Test
    public void everyToggleNotifiesTheCallback() {
        handler.toggleSelection(A);
        handler.toggleSelection(A);

        // Both selecting and unselecting call back, so two toggles give 2.
        assertEquals(2, toggles);
    }

    @Test
    public void deletingHandsOverTheQueueAndEmptiesIt() {
        handler.toggleSelection(A);
        handler.toggleSelection(B);

        handler.deleteItemsInQueue();

        // A single call receives both items in order.
        assertEquals(Arrays.asList(Arrays.asList(A, B)), handler.deleted);
        assertEquals(0, handler.size());
    }

    @Test
    public void deletingAnEmptyQueueDeletesNothing() {
        handler.deleteItemsInQueue();

        // With an empty queue, onDeleteQueue is not called at all.
        assertTrue(handler.deleted.isEmpty());
    }

    @Test
    public void queueSurvivesTheParcel() {
        handler.toggleSelection(A);
        handler.toggleSelection(B);
        Parcel parcel = Parcel.obtain();
        handler.writeToParcel(parcel, 0);
        // Rewinds so the constructor reads from the start.
        parcel.setDataPosition(0);

        RecordingHandler restored = new RecordingHandler(parcel);

        assertTrue(restored.containsItem(B));
        assertEquals(2, restored.size());
    }
}
