package com.pelnenix.bearing.client.socialsharing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import mobile.appr0Xok3vFUX.R;

/**
 * The share screen of one record (nx://share?tableName=…&oid=…): the user writes a message and
 * keeps it as a note, posts it to the activity feed, checks in with it (on a session) or shares it
 * as the caption of a photo picked with the system's image picker. The {@link SharedItem} becomes
 * a CompassItem, kept here and sent by the hub handler of its type; the screen closes once the hub
 * has it. Signed out, it asks to sign in first.
 */
public class ShareFragment extends Fragment {
    private static final String TAG = ShareFragment.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SOCIAL_SHARING;

    /**
     * The image picker's request code; onActivityResult ignores every other code.
     */
    static final int PICK_PHOTO = 1;

    private String tableName;
    private String oid;
    private EditText message;
    private ImageView preview;
    /** The picked photo, copied into the app's cache. */
    private File photo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_share, container, false);
        // An empty bundle makes missing arguments give a null tableName and oid instead of a
        // crash.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        tableName = args.getString("tableName");
        oid = args.getString("oid");
        TextView title = (TextView) view.findViewById(R.id.share_title);
        getActivity().setTitle(com.pelnenix.bearing.R.string.share_button);
        // Signed out, only the sign-in button is wired, so message and preview stay null and
        // share() cannot be reached.
        if (!AuthenticationHelper.isAuthenticated()) {
            title.setText(com.pelnenix.bearing.R.string.share_sign_in_prompt);
            view.findViewById(R.id.share_form).setVisibility(View.GONE);
            View signIn = view.findViewById(R.id.share_sign_in);
            signIn.setVisibility(View.VISIBLE);
            signIn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Returns to this same share URL after signing in; this screen is finished so
                    // that the signed-out form is not left behind.
                    AuthenticationHelper.redirectToLoginPage(getActivity(), getActivity().getIntent().getDataString());
                    getActivity().finish();
                }
            });
            return view;
        }
        title.setText(SocialSharingHandler.getSharedItemName(tableName, oid));
        message = (EditText) view.findViewById(R.id.share_message);
        preview = (ImageView) view.findViewById(R.id.share_photo_preview);
        onClickShare(view.findViewById(R.id.share_note), CompassItem.ShareType.NOTE);
        onClickShare(view.findViewById(R.id.share_post), CompassItem.ShareType.SHARE);
        onClickShare(view.findViewById(R.id.share_checkin), CompassItem.ShareType.CHECKIN);
        onClickShare(view.findViewById(R.id.share_photo), CompassItem.ShareType.PHOTO);
        // Check-in is offered only for sessions (the activities table).
        view.findViewById(R.id.share_checkin).setVisibility("activities".equals(tableName) ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.share_pick_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result arrives in onActivityResult under PICK_PHOTO.
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_PHOTO);
            }
        });
        return view;
    }

    private void onClickShare(View button, final CompassItem.ShareType type) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share(type);
            }
        });
    }

    /**
     * Sends the message as the type; without a message, or a photo share without a photo, only
     * says what is missing.
     */
    void share(CompassItem.ShareType type) {
        // Trimmed, so a message of only spaces counts as empty.
        String text = message.getText().toString().trim();
        if (TextUtils.isEmpty(text) || (type == CompassItem.ShareType.PHOTO && photo == null)) {
            // An empty message is reported before a missing photo.
            toast(TextUtils.isEmpty(text) ? com.pelnenix.bearing.R.string.share_message_empty : com.pelnenix.bearing.R.string.share_photo_missing);
            return;
        }
        SharedItem shared = SharedItem.build(tableName, oid, type);
        shared.setMessage(text);
        if (type == CompassItem.ShareType.PHOTO) {
            // The URI of the cached copy, not the picker's content URI.
            shared.setImagePath(Uri.fromFile(photo));
        }
        final CompassItem item = shared.toCompassItem();
        // Saved before sending, so the item is kept even if the request fails or the screen
        // closes.
        item.save();
        if (DEBUG) CCLogger.log(TAG, "share", shared.toString());
        HttpClientResultCallback callback = new HttpClientResultCallback() {
            @Override
            public void didStartRequest() {
            }

            @Override
            public void didFinishRequest(int statusCode, HttpHeaders headers, Object result) {
                finish(item, com.pelnenix.bearing.R.string.share_sent);
            }

            @Override
            public void didFinishWithError(HubError hubError) {
                CCLogger.warn(TAG, "share", "hub did not take " + item + ": " + hubError.getHubErrorMessage());
                finish(item, com.pelnenix.bearing.R.string.share_failed);
            }
        };
        switch (type) {
            case NOTE:
                new NotesSharingHubHandler().add(item, callback);
                break;
            case SHARE:
                new SharesHubHandler().add(item, callback);
                break;
            case CHECKIN:
                new CheckinHubHandler().add(item, callback);
                break;
            // PHOTO and any other type go to the photo handler.
            default:
                new PhotoSharingHubHandler().add(item, callback);
                break;
        }
    }

    /**
     * On the main thread (a photo's upload reports from its own): keeps the item as the hub left
     * it, says how it went and, once sent, closes the screen.
     */
    private void finish(final CompassItem item, final int said) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                item.save();
                toast(said);
                // Only share_sent closes the screen; after a failure the text stays for another
                // try, and a detached fragment is not finished.
                if (said == com.pelnenix.bearing.R.string.share_sent && getActivity() != null) {
                    getActivity().finish();
                }
            }
        });
    }

    private void toast(int text) {
        // The application context, so the toast still shows after the activity has finished.
        Toast.makeText(ApplicationDelegate.getContext(), text, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick or a result without a URI leaves any earlier photo in place.
        if (requestCode != PICK_PHOTO || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        // The application context, so the background task does not hold the activity.
        final Context context = getActivity().getApplicationContext();
        new AsyncTask<Uri, Void, Bitmap>() {
            private File copy;

            @Override
            protected Bitmap doInBackground(Uri... picked) {
                // Both the copy and the decode run off the main thread.
                copy = copyPicked(context, picked[0]);
                return copy == null ? null : decode(copy, null);
            }

            @Override
            protected void onPostExecute(Bitmap thumbnail) {
                // Assigned even when null, so a failed pick clears the earlier photo.
                photo = copy;
                if (thumbnail != null && preview != null) {
                    preview.setImageBitmap(thumbnail);
                    preview.setVisibility(View.VISIBLE);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data.getData());
    }

    /**
     * @return a copy of the picked image in the app's cache, named with the extension of its type
     * (read from its content, as a picked image's URI need not name it), or null when it cannot be
     * read as an image
     */
    static File copyPicked(Context context, Uri uri) {
        // Millisecond time keeps successive picks apart; the extension is added once the type is
        // known.
        File copy = new File(context.getCacheDir(), "share-" + System.currentTimeMillis());
        try (InputStream in = context.getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(copy)) {
            byte[] buffer = new byte[8192];
            // Stops at end of stream, where read returns -1.
            for (int read; (read = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            CCLogger.warn(TAG, "copyPicked", "cannot read " + uri + ": " + e.getMessage());
            return null;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Reads only the header, so outMimeType is set without allocating the bitmap.
        bounds.inJustDecodeBounds = true;
        decode(copy, bounds);
        File named = new File(copy.getPath() + "." + MimeTypeMap.getSingleton().getExtensionFromMimeType(bounds.outMimeType));
        // Content no decoder recognizes leaves outMimeType null and yields null; image/jpeg, for
        // example, gives share-<millis>.jpg.
        return bounds.outMimeType != null && copy.renameTo(named) ? named : null;
    }

    /**
     * @return the image of the file, or null
     */
    private static Bitmap decode(File file, BitmapFactory.Options options) {
        try (InputStream in = new FileInputStream(file)) {
            // Null options decode the whole image; with inJustDecodeBounds this returns null and
            // only fills the options.
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            CCLogger.warn(TAG, "decode", "cannot read " + file + ": " + e.getMessage());
            return null;
        }
    }
}
