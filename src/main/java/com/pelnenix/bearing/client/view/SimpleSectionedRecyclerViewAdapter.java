package com.pelnenix.bearing.client.view;

import android.database.Cursor;
import android.database.StaleDataException;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.bearing.client.eventguide.schedule.LoaderStates;
import com.pelnenix.bearing.client.eventguide.schedule.adapter.ScheduleRecyclerAdapter;
import com.pelnenix.util.CCLogger;

import mobile.appr0Xok3vFUX.R;

/**
 * Simple flexible wrapper that adds section headers to a
 * {@code RecyclerView.Adapter}.
 */
public abstract class SimpleSectionedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> 
{
	private static final String TAG = SimpleSectionedRecyclerViewAdapter.class.getSimpleName();

	/**
	 * When false, item count falls back to the base adapter's count instead of the tracker's.
	 */
	private boolean                         valid            = true;
	protected RecyclerView.Adapter<RecyclerView.ViewHolder> baseAdapter;
	private SectionParcelable sectionParcelable;
	private int state = 0;
	
	/**
	 * Initializes a new {@code SimpleSectionedRecyclerViewAdapter}.
	 * 
	 * @param baseAdapter {@code RecyclerView.Adapter} to adopt section header behavior.
	 * @param sectionParcelable A {@code SectionParcelable} wrapper that houses
	 *		a {@code ScheduleTracker} and a list of section headers.
	 */
	public SimpleSectionedRecyclerViewAdapter(RecyclerView.Adapter<RecyclerView.ViewHolder> baseAdapter, SectionParcelable sectionParcelable)
	{
		this.sectionParcelable = sectionParcelable;

		if(sectionParcelable == null)
		{
			// A null argument is replaced so the tracker and sections are never null inside this
			// adapter.
			this.sectionParcelable = new SectionParcelable();
		}

		this.baseAdapter = baseAdapter;

		this.baseAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver()
		{
			@Override
			public void onChanged()
			{
				// An empty base adapter marks the sections invalid; the base count (0) is then
				// reported.
				valid = SimpleSectionedRecyclerViewAdapter.this.baseAdapter.getItemCount() > 0;
				notifyDataSetChanged();
			}

			@Override
			public void onItemRangeChanged(int positionStart, int itemCount)
			{
				valid = SimpleSectionedRecyclerViewAdapter.this.baseAdapter.getItemCount() > 0;
				// Positions are forwarded unchanged, without mapping base positions to sectioned
				// positions.
				notifyItemRangeChanged(positionStart, itemCount);
			}
		});
	}

	/**
	 * Parses {@code Cursor} data and produces the actual {@code SectionParcelable}
	 * needed to render a list of headers, as well as mapping to elements in the 
	 * {@code Cursor}.
	 *
	 * @param cursor the {@code Cursor} to parse to generate our {@code SectionParcelable}.
	 * @param column column retrieved by {@link #generateTitle}
	 */
	public void initWithCursor(Cursor cursor, String column)
	{
    	// Built separately and installed only after a full pass, so a failing cursor leaves the
    	// previous sections in place.
    	SectionParcelable sectionParcelable = new SectionParcelable();
    	try {
	    	setState(1);
	    	
	    	// A closed cursor returns with state still 1 and no data change notified.
	    	if (cursor.isClosed()) {
	    		return;
	    	}
	    	
			if(cursor.moveToFirst())
			{
				do
				{
					String type = generateTitle(cursor, column);
	
					// Headers are created only for titles not seen before; titles must come in
					// grouped order, or a later row joins an earlier section.
					if(!sectionParcelable.sections.contains(type))
					{
						// The header records the index of its title in sections, which
						// onBindViewHolder looks up.
						sectionParcelable.tracker.addHeader(sectionParcelable.sections.size());
						sectionParcelable.sections.add(type);
					}
	
					// Each data row stores its cursor position so binds map back to the base
					// adapter.
					sectionParcelable.tracker.addData(cursor.getPosition());
				}
				while(cursor.moveToNext());
			}
    	} catch (StaleDataException e) {
    		CCLogger.warn(TAG, "initWithCursor: ", "cursor closed prematurely or data corrupt");
    		return;
		} catch (net.sqlcipher.StaleDataException e) {
			CCLogger.warn(TAG, "initWithCursor: ", "cursor closed prematurely or data corrupt");
			return;
		} catch (IllegalStateException e) {
			CCLogger.warn(TAG, "initWithCursor: ", "cursor closed prematurely or data corrupt");
			return;
		}
		
		setState(2);
		setSectionParcelable(sectionParcelable);
		if(baseAdapter instanceof ScheduleRecyclerAdapter)
		{
			((ScheduleRecyclerAdapter)baseAdapter).setCursor(cursor);
		}
		
		notifyDataSetChanged();
	}

	/**
	 * Method to create the section title.
	 * <p>
	 * If the title is unspecified by the implementing class, the section
	 * headers displayed may be incorrect.
	 * </p>
	 * 
	 * @param cursor copied from {@link #initWithCursor}
	 * @param column copied from {@link #initWithCursor}
	 * @return A title or section header string for {@link #baseAdapter}.
	 */
	public abstract String generateTitle(Cursor cursor, String column);

	/**
	 * Logs a warning when called while not in a cancellable state; performs
	 * no cancellation itself.
	 */
	public void cancel()
	{
		// Only checks and warns; state is not changed.
		if(!LoaderStates.isCancellable(state))
		{
			CCLogger.warn(TAG, "cancel: ", "called to cancel but was not loading");
		}
	}

	/**
	 * @param state state to set
	 */
	public void setState(int state)
	{
		this.state = state;
	}

	/**
	 * @param sectionParcelable sectionParcelable to use
	 */
	public void setSectionParcelable(SectionParcelable sectionParcelable)
	{
		this.sectionParcelable = sectionParcelable;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int typeView)
	{
		RecyclerView.ViewHolder viewHolder;

		// View type 0 is reserved for headers; base adapter types are shifted up by one and
		// shifted back here.
		if(typeView == 0)
		{
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_header_nue, parent, false);
			viewHolder = new SectionViewHolder(view);
		}
		else
		{
			viewHolder = baseAdapter.onCreateViewHolder(parent, typeView - 1);
		}

		return viewHolder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position)
	{
		if(isSectionHeaderPosition(position))
		{
			((SectionViewHolder)viewHolder).title.setText(sectionParcelable.sections.get(sectionParcelable.tracker.get(position)));
		}
		else
		{
			// The tracker value for a data row is its cursor position in the base adapter.
			baseAdapter.onBindViewHolder(viewHolder, sectionParcelable.tracker.get(position));
		}
	}

	@Override
	public int getItemViewType(int position)
	{
		// Without a tracker, positions and types pass straight through to the base adapter.
		return sectionParcelable.tracker.isEmpty() ? baseAdapter.getItemViewType(position) :
			isSectionHeaderPosition(position) ? 0 : ((baseAdapter.getItemViewType(sectionParcelable.tracker.get(position)) + 1));
	}

	/**
	 * Note that sections that are part of the {@code ScheduleTracker} will return an indicative
	 * boolean. When the tracker is empty, this always returns false.
	 * @param position check section header position
	 * @return {@code true} if position corresponds to a header.
	 */
	public boolean isSectionHeaderPosition(int position)
	{
		return sectionParcelable.tracker.isEmpty() ? false : sectionParcelable.tracker.isHeader(position);
	}

	@Override
	public long getItemId(int position)
	{
		// Data rows use their cursor position as id; headers use their section index, so ids may
		// coincide.
		return sectionParcelable.tracker.isEmpty() ? position : sectionParcelable.tracker.get(position);
	}

	@Override
	public int getItemCount()
	{
		// Includes both header and data rows when valid.
		return (valid ? sectionParcelable.tracker.size() : baseAdapter.getItemCount());
	}

	public static class SectionViewHolder extends RecyclerView.ViewHolder
	{
		public TextView title;

		public SectionViewHolder(View view)
		{
			super(view);

			title = view.findViewById(R.id.list_header_title);
		}
	}

	/**
	 * Stores the current state in the section parcelable.
	 * 
	 * @return The {@code SectionParcelable}, or {@code null} in the refreshed state.
	 */
	public SectionParcelable onSaveInstanceState()
	{
		// State 3 saves nothing, so a restore starts from an empty SectionParcelable.
		if(getState() == 3)
		{
			return null;
		}

		if(sectionParcelable != null)
		{
			sectionParcelable.setState(state);
		}

		return sectionParcelable;
	}

	public void onRestoreInstanceState(SectionParcelable parcel)
	{
		sectionParcelable = parcel;

		// A null parcel resets to empty sections without notifying, and state keeps its current
		// value.
		if (sectionParcelable == null) {
			sectionParcelable = new SectionParcelable();
		} else {
			state = sectionParcelable.getState();
			notifyDataSetChanged();
		}
	}
	
	/**
	 * @return The loading state.
	 */
	public int getState()
	{
		return state;
	}
}
