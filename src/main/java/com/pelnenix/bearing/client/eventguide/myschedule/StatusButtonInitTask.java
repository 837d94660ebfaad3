/*
 * Background task that looks up the current user's invitee record for a schedule item and then
 * sets up the status button on the UI thread. The button is shown only when the item has an
 * organizer. When a record exists, the button is painted for the record's state, and a click opens
 * StatusChooser. A pick goes to setState, which stores it through MyScheduleHandler in a second
 * background task and then repaints. The invitee field is the state shared by onPostExecute,
 * setState and setupStatusButton.
 */
package com.pelnenix.bearing.client.eventguide.myschedule;

import android.app.Activity;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.CustomAsyncTask;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.model.User;

/**
 * Initializes the status button widget
 */
public class StatusButtonInitTask extends CustomAsyncTask<Void,Void,ScheduleItemInvitee>
{
    MyScheduleHandler handler = new MyScheduleHandler();
    private ScheduleItem item;
    private LinearLayout statusButton;
    /**
     * Optional: while null, a pick sends no content change notification.
     */
    private Uri notifyUri;

    public StatusButtonInitTask(ScheduleItem item, LinearLayout statusButton, Activity context)
    {
        super(context);
        this.item = item;
        this.statusButton = statusButton;
    }

    @Override
    protected ScheduleItemInvitee doInBackground(Void... p)
    {
        // With no item, the query is skipped and null goes to onPostExecute; otherwise it takes
        // the first invitee matching the user ident and the item oid.
        return item == null ? null : ScheduleItemInvitee.findFirstByIdentAndScheduleItem(User.getInstance().getIdent(), item.getOid());
    }

    @Override
    protected void onPostExecute(ScheduleItemInvitee invitee)
    {
        super.onPostExecute(invitee);

        if (item != null && item.getOrganizer() != null)
        {
            statusButton.setVisibility(View.VISIBLE);
            // With an organizer but no invitee record, the button stays visible with its layout
            // defaults and gets no click listener.
            if (invitee != null)
            {
                this.invitee = invitee;
                setupStatusButton();
                statusButton.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        Activity activity = getActivity();
                        // The chooser needs the support fragment manager, so the click does
                        // nothing outside a FragmentActivity or once the activity is finishing.
                        if (activity instanceof FragmentActivity && !activity.isFinishing())
                        {
                            StatusChooser chooser = new StatusChooser();
                            chooser.setCallback(new StatusSelectionCallback() {
                                @Override
                                public void onSelection(ScheduleItemInvitee.State selection)
                                {
                                    setState(selection);
                                    // Observers of notifyUri are told on every pick, including a
                                    // pick equal to the current state that setState ignores.
                                    if (notifyUri != null)
                                    {
                                        ApplicationDelegate.getContext().getContentResolver().notifyChange(notifyUri, null);
                                    }
                                }
                            });
                            chooser.show(((FragmentActivity) activity).getSupportFragmentManager(), "StatusChooserDialog");
                        }
                    }
                });
            }
        }
        else
        {
            statusButton.setVisibility(View.GONE);
        }
    }

    /**
     * Read only when a pick happens, so it can be set any time before the user chooses.
     */
    public void setNotifyUri(Uri notifyUri)
    {
        this.notifyUri = notifyUri;
    }

    ScheduleItemInvitee invitee;

    private void setState(final ScheduleItemInvitee.State state)
    {
        // Picking the current state writes nothing and leaves the button as it is.
        if (invitee.getState() != state)
        {
            // Store the new state off the UI thread, then refresh the button
            new CustomAsyncTask<Void, Void, Void>(getActivity())
            {
                @Override
                protected Void doInBackground(Void... unused)
                {
                    handler.updateInviteeState(invitee, state);
                    return null;
                }

                @Override
                protected void onPostExecute(Void arg)
                {
                    super.onPostExecute(arg);
                    // Repaints from invitee.getState(), so the new look depends on
                    // updateInviteeState having changed that same invitee object.
                    setupStatusButton();
                }
            }.execute();
        }
    }

    final void setupStatusButton()
    {
        // There is no default case, so a state other than these three leaves the icon and text
        // unchanged.
        switch (invitee.getState())
        {
            case PENDING:
                setupStatusButton(R.drawable.pending_invite, R.string.universal_not_responded);
                break;
            case ACCEPTED:
                setupStatusButton(R.drawable.accepted_invite, R.string.universal_accepted);
                break;
            case DECLINED:
                setupStatusButton(R.drawable.declined_invite, R.string.universal_declined);
                break;
        }
    }

    private void setupStatusButton(int icon, int text)
    {
        Activity activity = getActivity();
        // Runs from async callbacks, so nothing is touched once the activity is gone or finishing.
        if (activity != null && !activity.isFinishing())
        {
            ImageView imageView = (ImageView)statusButton.findViewById(mobile.appr0Xok3vFUX.R.id.my_schedule_appointment_status_icon);
            imageView.setImageDrawable(activity.getResources().getDrawable(icon));
            TextView textView = (TextView)statusButton.findViewById(mobile.appr0Xok3vFUX.R.id.my_schedule_appointment_status_text);
            textView.setText(text);
        }
    }
}
