/*
 * Lets a subclass delete the items selected in a multi-select list and reports each selection
 * change to a listener. deleteItemsInQueue passes the current selection to the subclass's
 * onDeleteQueue hook, then empties it. toggleSelection defers to the base class and then notifies
 * the registered callback.
 */
package com.pelnenix.bearing.client.multiselect;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.util.DebugConstants;

import java.util.Collection;

public abstract class ListItemSelectionHandler<E extends Parcelable> extends AListItemMultiSelectHandler<E>
{
	public static final String TAG = ListItemSelectionHandler.class.getSimpleName();
	private static final boolean DEBUG = DebugConstants.DEBUG_LIST_ITEM_DELETION;

	public ListItemSelectionHandler()
	{
		super();
	}

	public ListItemSelectionHandler(Parcel source)
	{
		super(source);
	}

	public abstract void onDeleteQueue(Collection<E> deleteQueue);

	/**
	 * Does nothing when the selection is empty, so onDeleteQueue is never called with nothing to
	 * delete.
	 */
	public void deleteItemsInQueue()
	{
		if (!isEmpty())
		{
			// The hook runs before clear() so that it receives the selection while it is still
			// filled.
			onDeleteQueue(this.getSelectedItems());
			clear();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelnenix.bearing.client.multiselect.AListItemMultiSelectHandler#toggleSelection(android.os.Parcelable)
	 */
	@Override
	public boolean toggleSelection(E item)
	{
		// The callback is notified only after the base class has toggled, so it sees the updated
		// selection.
		boolean result = super.toggleSelection(item);
		notifyCallback();
		return result;
	}

	public void notifyCallback()
	{
		// With no callback registered, a selection change goes unreported and nothing is thrown.
		ListSelectionCallback callback = getCallback();
		if (callback != null)
		{
			callback.onToggleSelection(this);
		}
	}
}
