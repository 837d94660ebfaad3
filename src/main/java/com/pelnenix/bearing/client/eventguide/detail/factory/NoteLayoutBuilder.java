/*
 * Builds the detail screen for a single note. initModelObject picks the note, taking the parcelled
 * copy from the host fragment's arguments when its oid matches and reading the stored record
 * otherwise. getCardTitle names the item the note is about, and loadRelatedObjects fills the
 * editable text and wires Save and Delete, both of which end with close(). Only the oid is
 * parcelled, so each build call restores the note field.
 */
package com.pelnenix.bearing.client.eventguide.detail.factory;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.pelnenix.bearing.client.eventguide.controller.CompassItemListItemDeletionHandler;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.socialsharing.NotesSharingHubHandler;
import com.pelnenix.bearing.client.socialsharing.SocialSharingHandler;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.Collections;
import java.util.Date;

import mobile.appr0Xok3vFUX.R;

/**
 * Builds the screen of one of the user's notes (table "compass_items"): what it is about and its
 * text, which the user can change and save, or delete. The note is the one the host got under
 * "compass_item_tag", else the stored one with the oid.
 */
public class NoteLayoutBuilder extends DetailLayoutBuilder {
    private static final String TAG = NoteLayoutBuilder.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_NOTES;

    /**
     * Set by initModelObject and read by every other method; it stays null until build has run.
     */
    private CompassItem note;

    public NoteLayoutBuilder() {
    }

    public NoteLayoutBuilder(Parcel in) {
        super(in);
    }

    /**
     * Restores only the oid written by the superclass, so a restored builder has no note until
     * build is called again.
     */
    public static final Parcelable.Creator<NoteLayoutBuilder> CREATOR = new Parcelable.Creator<NoteLayoutBuilder>() {
        @Override
        public NoteLayoutBuilder createFromParcel(Parcel in) {
            return new NoteLayoutBuilder(in);
        }

        @Override
        public NoteLayoutBuilder[] newArray(int size) {
            return new NoteLayoutBuilder[size];
        }
    };

    @Override
    public int getLayoutID() {
        return R.layout.view_detail_note;
    }

    @Override
    public SyncObject getModelObject() {
        return note;
    }

    @Override
    public SyncObject initModelObject(String oid) {
        try {
            // If the host is gone, the exception is caught and the note falls back to storage. The
            // arguments are null when the host is not a Fragment.
            Bundle args = hostFragment() == null ? null : hostFragment().getArguments();
            note = args == null ? null : (CompassItem) args.getParcelable("compass_item_tag");
        } catch (InstantiationException e) {
            note = null;
        }
        // The argument copy is used only for the requested oid. For example, if the arguments hold
        // note "a" and build asks for "b", the stored record "b" is loaded instead.
        if (note == null || !oid.equals(note.getOid())) {
            note = SyncObject.findFirstByOid(CompassItem.class, oid);
        }
        return note;
    }

    @Override
    public String getDetailTextForModelObject() {
        // An empty string makes loadDescription hide the whole description section.
        return "";
    }

    /**
     * @return what the note is about
     */
    @Override
    public String getCardTitle() {
        // Null when there is no note or no shared item name, in which case the card and title bar
        // get no text.
        String name = note == null ? null : SocialSharingHandler.getSharedItemName(note.getEntityTableName(), note.getEntityRecordOid());
        try {
            // If the host is gone, the unformatted name is returned instead of the localized
            // "about" text.
            return name == null ? null : getDetailFragmentSafely().getResources().getString(com.pelnenix.bearing.R.string.note_about, name);
        } catch (InstantiationException e) {
            return name;
        }
    }

    /**
     * Shows the note's text; Save writes the changed text here and on the hub, Delete removes the
     * note as the notes list's delete does. Either closes the screen.
     */
    @Override
    protected void loadRelatedObjects() {
        try {
            View detail = getDetailViewSafely();
            final EditText text = (EditText) detail.findViewById(R.id.detail_note_text);
            // build calls this only after initModelObject returned a non-null note, so the note
            // field is set here.
            text.setText(note.getMessage());
            detail.findViewById(R.id.detail_note_save).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The text is saved locally before the hub update. A hub error is only logged,
                    // so the local change stays. The toast and close() run at once, without
                    // waiting for the hub's reply.
                    note.put("message", text.getText().toString());
                    note.setUpdatedAt(new Date());
                    note.save();
                    new NotesSharingHubHandler().update(note, new HttpClientResultCallback() {
                        @Override
                        public void didStartRequest() {
                        }

                        @Override
                        public void didFinishRequest(int statusCode, HttpHeaders headers, Object result) {
                            if (DEBUG) CCLogger.log(TAG, "update", "hub has note " + note.getOid());
                        }

                        @Override
                        public void didFinishWithError(HubError hubError) {
                            CCLogger.warn(TAG, "update", "hub kept the old note " + note.getOid() + ": " + hubError.getHubErrorMessage());
                        }
                    });
                    Toast.makeText(v.getContext(), com.pelnenix.bearing.R.string.note_saved, Toast.LENGTH_SHORT).show();
                    close();
                }
            });
            detail.findViewById(R.id.detail_note_delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the note as a one-element list to the same queue that the notes list
                    // uses for deletion.
                    new CompassItemListItemDeletionHandler().onDeleteQueue(Collections.singletonList(note));
                    close();
                }
            });
        } catch (InstantiationException e) {
            CCLogger.warn(TAG, "loadRelatedObjects", e.getMessage());
        }
    }

    /**
     * Finishes the activity only when the host is a fragment that is still attached. Otherwise
     * close() does nothing, apart from logging when the host is gone.
     */
    private void close() {
        try {
            Fragment fragment = hostFragment();
            Activity activity = fragment == null ? null : fragment.getActivity();
            if (activity != null) {
                activity.finish();
            }
        } catch (InstantiationException e) {
            CCLogger.warn(TAG, "close", e.getMessage());
        }
    }

    /**
     * @return the host screen as the fragment it is, or null
     */
    private Fragment hostFragment() throws InstantiationException {
        // Throws when there is no host or the host fragment is detached. Returns null for a host
        // that is not a Fragment.
        Object host = getDetailFragmentSafely();
        return host instanceof Fragment ? (Fragment) host : null;
    }
}
