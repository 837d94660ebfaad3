/*
 * List adapter for incoming invitations. It reads Invitation rows from the CursorModel returned by
 * getModel. It keeps its own per-position list of states, all PENDING at first, and draws each
 * row's status from that list rather than from the Invitation. Tapping a row's status view opens
 * StatusChooser. A pick updates the list entry at once, is stored through
 * MyScheduleHandler.updateInvitationState on a background AsyncTask, and then notifyDataSetChanged
 * redraws. The context passed in must be a FragmentActivity for the chooser to be shown.
 */
package com.pelnenix.bearing.client.eventguide.myschedule.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnenix.bearing.client.eventguide.list.loader.CursorModel;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleHandler;
import com.pelnenix.bearing.client.eventguide.myschedule.StatusChooser;
import com.pelnenix.bearing.client.eventguide.myschedule.StatusSelectionCallback;
import com.pelnenix.bearing.client.eventguide.myschedule.model.Invitation;
import com.pelnenix.bearing.client.global.controller.list.ADataSourceAdapter;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;

import java.util.ArrayList;
import java.util.List;

import mobile.appr0Xok3vFUX.R;

/**
 * Adapter to show list of incoming invitations
 */
public class InvitationsAdapter extends ADataSourceAdapter
{
    Context context;
    MyScheduleHandler handler = new MyScheduleHandler();
    /**
     * Indexed by row position and rebuilt whenever its size differs from the cursor count.
     */
    List<ScheduleItemInvitee.State> states;

    public InvitationsAdapter(Context context)
    {
        this.context = context;
    }

    @Override
    public View getView(
            final int position,
            View convertView,
            final ViewGroup parent)
    {
        if (convertView == null)
        {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.list_item_invitation, parent, false);
        }

        CursorModel<?> model = (CursorModel)getModel();
        // With no model yet, the method returns null instead of a row.
        if (model == null)
            convertView = null;
        else
        {
            // A count change discards earlier picks; for example, a reload from 5 to 6 rows yields
            // 6 PENDING entries. When the count stays the same, the picks are kept even if the
            // rows behind them changed.
            if (states == null || states.size() != model.getCount())
            {
                // Sized from the cursor count on first bind, and again when a reload changes the
                // count.
                states = new ArrayList<ScheduleItemInvitee.State>(model.getCount());
                for (int i = 0; i < model.getCount(); i++)
                {
                    states.add(ScheduleItemInvitee.State.PENDING);
                }
            }
            Object obj = model.getItem(position);
            // Items that are not Invitation objects leave the inflated or recycled row unbound.
            if (obj instanceof Invitation)
            {
                final Invitation item = (Invitation)obj;
                ViewHolder holder = (ViewHolder)convertView.getTag();
                LinearLayout statusView = (LinearLayout)convertView.findViewById(R.id.list_item_status);
                if (holder == null)
                {
                    holder = new ViewHolder();
                    holder.title = (TextView)convertView.findViewById(R.id.list_item_title);
                    holder.date = (TextView)convertView.findViewById(R.id.list_item_date);
                    holder.organizer = (TextView)convertView.findViewById(R.id.list_item_organizer);
                    // The holder is tagged only when the layout has a status view; otherwise it is
                    // rebuilt on each call and its status fields stay unset.
                    if (statusView != null)
                    {
                        holder.statusIcon = (ImageView)convertView.findViewById(R.id.list_item_status_icon);
                        holder.statusText = (TextView)convertView.findViewById(R.id.list_item_status_text);
                        convertView.setTag(holder);
                    }
                }
                // Rebind on every call so recycled rows act on their current position
                if (statusView != null)
                {
                    // The listener captures the final position and item of this bind, so a pick
                    // applies to the row shown when the view was last bound.
                    statusView.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            StatusChooser chooser = new StatusChooser();
                            chooser.setCallback(new StatusSelectionCallback()
                            {
                                @Override
                                public void onSelection(final ScheduleItemInvitee.State selection)
                                {
                                    // The list is updated before the background write, so the
                                    // redraw after the write shows the pick, which the user chose
                                    // in the dialog.
                                    states.set(position, selection);
                                    new AsyncTask<Void, Void, Void>()
                                    {
                                        @Override
                                        protected Void doInBackground(Void... unused)
                                        {
                                            handler.updateInvitationState(item, selection);
                                            return null;
                                        }

                                        @Override
                                        protected void onPostExecute(Void arg)
                                        {
                                            // Runs on the UI thread after the write and rebinds
                                            // all rows, which picks up the updated states entry.
                                            notifyDataSetChanged();
                                        }
                                    }.execute();
                                }
                            });
                            // Assumes the adapter's context is a FragmentActivity; the chooser
                            // needs its support fragment manager.
                            chooser.show(((FragmentActivity) context).getSupportFragmentManager(), "StatusChooserDialog");
                        }
                    });
                }
                buildView(position, item, holder);
            }
        }
        return convertView;
    }

    private void buildView(int index, Invitation item, ViewHolder holder)
    {
        holder.title.setText(item.getTitle());
        holder.date.setText(item.getDisplayDate());

        String organizer = context.getResources().getString(com.pelnenix.bearing.R.string.schedule_invitations_item_from_label, item.getOrganizerName());
        holder.organizer.setText(organizer);

        // The status shown comes from the adapter's states list, not from the Invitation.
        ScheduleItemInvitee.State state = states.get(index);

        buildStatusView(holder, state);
    }

    private void buildStatusView(ViewHolder holder, ScheduleItemInvitee.State state)
    {
        switch (state)
        {
            case ACCEPTED:
                setupStatusButton(holder, com.pelnenix.bearing.R.drawable.accepted_invite, com.pelnenix.bearing.R.string.universal_accepted, context);
                break;
            case DECLINED:
                setupStatusButton(holder, com.pelnenix.bearing.R.drawable.declined_invite, com.pelnenix.bearing.R.string.universal_declined, context);
                break;
            // Covers PENDING and any other state, so every value ends with an icon and a label.
            default:
                setupStatusButton(holder, com.pelnenix.bearing.R.drawable.pending_invite, com.pelnenix.bearing.R.string.universal_not_responded, context);
                break;
        }
    }

    private void setupStatusButton(ViewHolder holder, int icon, int text, Context context)
    {
        holder.statusIcon.setImageDrawable(context.getResources().getDrawable(icon));
        holder.statusText.setText(text);
    }

    private static class ViewHolder
    {
        private TextView title;
        private TextView date;
        private TextView organizer;
        private ImageView statusIcon;
        private TextView statusText;
    }

}
