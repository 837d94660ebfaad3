/*
 * Dialog fragment that lets the user pick an invitation status from a fixed list. StatusAdapter
 * draws one row per entry of states. A tap reports states[position] to the callback given through
 * setCallback and then dismisses the dialog. The callback is a plain field that does not survive
 * recreation, so a restored instance removes itself in onCreate. onStart and onStop report to the
 * New Relic ApplicationStateMonitor, and _nr_setTrace stores the Trace supplied by that agent.
 */
package com.pelnenix.bearing.client.eventguide.myschedule;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.tracing.Trace;

import mobile.appr0Xok3vFUX.R;

@Instrumented
public class StatusChooser extends DialogFragment implements AdapterView.OnItemClickListener, TraceFieldInterface
{
    /**
     * The list position maps straight to this index: row 0 is ACCEPTED and row 1 is DECLINED.
     * PENDING is not offered, so the user cannot pick "not responded" here.
     */
    static ScheduleItemInvitee.State[] states = {ScheduleItemInvitee.State.ACCEPTED, ScheduleItemInvitee.State.DECLINED};
    private StatusSelectionCallback callback;
    public Trace _nr_trace;

    @Override
    public void _nr_setTrace(Trace trace)
    {
        this._nr_trace = trace;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Made again from saved state (e.g. after a rotation), the chooser has no callback to
        // report a pick to, so it closes rather than drop the pick.
        if (savedInstanceState != null && callback == null) {
            getFragmentManager().beginTransaction().remove(this).commit();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.choose_account, null);

        ListView list = (ListView)view.findViewById(android.R.id.list);
        // The adapter's own item list is never filled; getCount and getView read the states array
        // instead.
        StatusAdapter adapter = new StatusAdapter(getActivity(), R.layout.list_item_appointment_status);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);

        builder.setView(view);
        AlertDialog d = builder.create();
        // Called before the dialog is shown, as requestFeature must come before the window content
        // is set.
        d.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return d;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        // Without a callback, the pick is dropped but the dialog still closes.
        if(callback != null)
        {
            callback.onSelection(states[position]);
        }

        dismiss();
    }

    public void setCallback(StatusSelectionCallback callback)
    {
        this.callback = callback;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Lets the New Relic agent count the dialog as foreground activity while it is started.
        ApplicationStateMonitor.getInstance().activityStarted();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        ApplicationStateMonitor.getInstance().activityStopped();
    }

    /**
     * Adapter whose row count and content come from StatusChooser.states rather than from items
     * added to the ArrayAdapter.
     */
    static class StatusAdapter extends ArrayAdapter<ScheduleItemInvitee.State>
    {
        private LayoutInflater inflater;

        public StatusAdapter(Context context, int resource)
        {
            super(context, resource);
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount()
        {
            // This is always 2 with the current array, whatever the superclass holds.
            return StatusChooser.states.length;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;

            // New rows are inflated and tagged with a holder; recycled rows reuse the holder from
            // their tag.
            if(convertView == null)
            {
                convertView = inflater.inflate(R.layout.list_item_appointment_status, null);
                holder = new ViewHolder();

                holder.imageView = ((ImageView)convertView.findViewById(R.id.appointment_status_icon));
                holder.textView = ((TextView)convertView.findViewById(R.id.appointment_status_text));

                convertView.setTag(holder);
            }
            holder = (ViewHolder)convertView.getTag();

            // The pending icon is the fallback for any state the switch does not name.
            int icon = com.pelnenix.bearing.R.drawable.pending_invite;
            switch (StatusChooser.states[position])
            {
                case ACCEPTED:
                    icon = com.pelnenix.bearing.R.drawable.accepted_invite;
                    break;
                case DECLINED:
                    icon = com.pelnenix.bearing.R.drawable.declined_invite;
                    break;
            }
            holder.imageView.setImageDrawable(getContext().getResources().getDrawable(icon));
            // The label comes from the state's displayValue, not from a string resource.
            holder.textView.setText(StatusChooser.states[position].displayValue());

            return convertView;
        }
    }

    static class ViewHolder{
          ImageView imageView;
          TextView textView;
    }
}
