package com.pelnenix.bearing.client.eventdirectory.event;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.navigation.access.EventCodeClickListener;

import mobile.appr0Xok3vFUX.R;

import org.json.JSONObject;

/**
 * Asks for the access code of a protected event (argument "oid") in the event directory. The code
 * goes to the hub through {@link EventCodeClickListener}; a code the hub takes gives the event its
 * database URL, and the directory opens the event. The dialog stays open after a wrong code.
 */
public class EventAccessCodeDialogFragment extends DialogFragment implements EventCodeClickListener.ListenerCallback {

    static final String TAG = "eventAccessCode";

    private EditText code;

    /**
     * The oid travels in the fragment's arguments, so the dialog still knows its event after
     * Android recreates the fragment.
     */
    static EventAccessCodeDialogFragment newInstance(String oid) {
        EventAccessCodeDialogFragment fragment = new EventAccessCodeDialogFragment();
        Bundle args = new Bundle();
        args.putString("oid", oid);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        code = new EditText(getActivity());
        code.setHint(R.string.directory_access_code_hint);
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.directory_access_code_title)
                .setView(code)
                .setPositiveButton(R.string.universal_ok, null)
                .setNegativeButton(R.string.universal_cancel, null)
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // set here, not in the builder, so that a wrong code leaves the dialog open
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The event is looked up again on every tap, from the oid argument, rather
                        // than held by the fragment.
                        Event event = SyncObject.findFirstByOid(Event.class, getArguments().getString("oid"));
                        new EventCodeClickListener(event, EventAccessCodeDialogFragment.this)
                                .performSubmitEventCode(EventAccessCodeDialogFragment.this, code.getText().toString());
                    }
                });
            }
        });
        return dialog;
    }

    @Override
    public void onStart(EventCodeClickListener clickListener, Event event) {
    }

    @Override
    public void onConnectionError(EventCodeClickListener clickListener, int statusCode, Throwable error, Event event) {
        // Every error from the hub, a wrong code included, shows the invalid-code message. The
        // callback can come after the fragment has left its activity, when getActivity() is null.
        if (getActivity() != null) {
            Toast.makeText(getActivity(), R.string.directory_access_code_invalid, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onSuccess(EventCodeClickListener clickListener, JSONObject serverMessage, Event event) {
        // openEvent reads the stored event again; with the database URL now set, it downloads the
        // event instead of asking for a code.
        if (getActivity() instanceof EventDirectoryActivity) {
            ((EventDirectoryActivity) getActivity()).openEvent(event.getOid());
        }
    }
}
