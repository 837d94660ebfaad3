package com.pelnenix.bearing.client.multiselect;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the queue of list items a user has selected, in the order they were selected, and tells a
 * {@link ListSelectionCallback} about it. The queue is parcelable so a selection survives the
 * recreation of its screen; the callback is not kept and must be set again.
 *
 * @param <E> the type of the items
 */
public abstract class AListItemMultiSelectHandler<E extends Parcelable> implements Parcelable {

    /**
     * Told when the selection changes and when the selected items' action is confirmed.
     */
    public interface ListSelectionCallback {
        void onConfirmAction(AListItemMultiSelectHandler<?> handler);

        void onToggleSelection(AListItemMultiSelectHandler<?> handler);
    }

    /**
     * None of these methods call the callback themselves.
     */
    private final List<E> selectedItems = new ArrayList<E>();
    private ListSelectionCallback callback;

    public AListItemMultiSelectHandler() {
    }

    /**
     * Restores the queue written by {@link #writeToParcel(Parcel, int)}.
     */
    @SuppressWarnings("unchecked")
    public AListItemMultiSelectHandler(Parcel source) {
        // The list is read with this handler class's loader, so E must be loadable by it. The
        // items are appended in their saved order.
        source.readList(selectedItems, getClass().getClassLoader());
    }

    /**
     * Selects the item, or unselects it when it is already selected.
     *
     * @return {@code true} when the item is now selected
     */
    public boolean toggleSelection(E item) {
        // remove compares with equals, so an equal item unselects even when it is another
        // instance. An item is added only when nothing was removed, so the queue never holds
        // duplicates.
        if (selectedItems.remove(item)) {
            return false;
        }
        selectedItems.add(item);
        return true;
    }

    public boolean containsItem(E item) {
        return selectedItems.contains(item);
    }

    /**
     * @return the selected items in the order they were selected
     */
    public List<E> getSelectedItems() {
        // This returns a copy, so changing the returned list leaves the selection as it is.
        return new ArrayList<E>(selectedItems);
    }

    public boolean isEmpty() {
        return selectedItems.isEmpty();
    }

    public int size() {
        return selectedItems.size();
    }

    public void clear() {
        // Clearing does not tell the callback.
        selectedItems.clear();
    }

    public ListSelectionCallback getCallback() {
        return callback;
    }

    public void setCallback(ListSelectionCallback callback) {
        this.callback = callback;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(selectedItems);
    }
}
