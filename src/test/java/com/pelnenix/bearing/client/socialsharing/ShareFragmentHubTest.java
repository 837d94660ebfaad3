/*
 * Drives the share flow for a session through GuideActivity screens opened from nx URLs, against a
 * HubServer started for each test. Setup stores evt-1 with a common feed on the hub, selects it,
 * stores session act-1 and signs in. Tests type a message, press a share button and wait for the
 * activity to finish. They then read what the hub recorded and the CompassItems kept locally by
 * share_type. Photo tests feed images through the content resolver or cache files, and call
 * PhotoSharingHubHandler and ImageUploader directly with a Heard callback to reach failure paths.
 */
package com.pelnenix.bearing.client.socialsharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.gallery.GalleryDispatchActivity;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.bearing.net.httpclient.HubTestSupport;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.hub.HubServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import mobile.appr0Xok3vFUX.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * A session's share button and the share screen, signed in as the seed user against the hub
 * stand-in: a note, a post, a check-in and a photo, each sent by its hub handler.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationDelegate.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareFragmentHubTest {

    private HubServer hub;

    @Before
    public void signInAtTheSummit() throws Exception {
        hub = HubTestSupport.startHub();
        Event event = new Event();
        event.setOid("evt-1");
        // The feeds JSON names a common feed on this hub; posts and check-ins are read back from
        // that collection, and an event without it hides the share button.
        event.put("feeds", new JSONObject().put("common", hub.getBaseUrl() + "/v3/events/evt-1/posts").toString());
        event.save();
        // Selected so that the detail and share screens work within evt-1.
        Event.setSelectedEvent("evt-1");
        Session session = new Session();
        session.setOid("act-1");
        session.put("name", "Opening Keynote");
        session.save();
        // The share form is shown only while signed in, as the signed-out test shows by clearing
        // the token.
        HubTestSupport.signIn(hub);
    }

    @After
    public void stopHub() {
        HubTestSupport.stopHub(hub);
    }

    /**
     * Builds the Intent as an nx URL would and runs the activity through create, start and resume
     * with setup(), returning the resumed activity.
     */
    private static Activity open(String nxUrl) {
        Intent intent = new IntentBuilder().buildBaseActivityIntentFromNxUrl(RuntimeEnvironment.getApplication(), nxUrl);
        return Robolectric.buildActivity(GuideActivity.class, intent).setup().get();
    }

    /**
     * Opens act-1's share screen, enters the message and presses the given button. Finishing is
     * taken as the end of the share request; without the wait, the caller would read the hub
     * before anything arrived.
     */
    private static void share(String message, int button) throws Exception {
        Activity activity = open("nx://share?tableName=activities&oid=act-1");
        ((EditText) activity.findViewById(R.id.share_message)).setText(message);
        activity.findViewById(button).performClick();
        HubTestSupport.idleUntil(activity::isFinishing);
    }

    private JSONObject last(String collection) {
        List<JSONObject> records = hub.records(collection);
        // The newest record is the last in the list; on an empty collection, get(-1) throws rather
        // than returning null.
        return records.get(records.size() - 1);
    }

    private static List<CompassItem> items(String type) {
        // Reads locally stored CompassItems whose share_type equals the given type, such as NOTE
        // or PHOTO.
        return CompassItem.findByCriteria(CompassItem.class, "share_type = ?", new String[]{type}, null);
    }

    @Test
    public void sessionShareButtonOpensItsShareScreen() throws Exception {
        Activity detail = open("nx://detail?tableName=activities&oid=act-1");
        View button = detail.findViewById(R.id.detail_share);
        // The button shows because the event has a common feed; the next test covers the opposite
        // case.
        assertEquals(View.VISIBLE, button.getVisibility());

        button.performClick();

        // Tapping it starts a screen for the share URL of the same table and oid.
        assertEquals("nx://share?tableName=activities&oid=act-1", shadowOf(detail).getNextStartedActivity().getDataString());
    }

    @Test
    public void eventWithoutFeedHidesShareButton() throws Exception {
        Event event = Event.getSelectedEvent();
        // An empty feeds object drops the common feed, and that alone hides the button.
        event.put("feeds", "{}");
        event.save();

        assertEquals(View.GONE, open("nx://detail?tableName=activities&oid=act-1").findViewById(R.id.detail_share).getVisibility());
    }

    @Test
    public void noteIsKeptAndSentToTheHub() throws Exception {
        share("Sync first", R.id.share_note);

        assertEquals("Sync first", items("NOTE").get(0).getMessage());
        // The note's local oid is the one the hub received, tying the stored item to the hub
        // record.
        assertEquals(items("NOTE").get(0).getOid(), last("v3/notes").getString("oid"));
    }

    @Test
    public void postShowsInTheEventsFeed() throws Exception {
        share("Great keynote!", R.id.share_post);

        JSONObject post = last("v3/events/evt-1/posts");
        // Posts land in the feed named in setup, with the message text in object.content and the
        // signed-in user's name in actor.name.
        assertEquals("Great keynote!", post.getJSONObject("object").getString("content"));
        assertEquals("Ada Lovelace", post.getJSONObject("actor").getString("name"));
    }

    @Test
    public void checkInShowsInTheEventsFeed() throws Exception {
        share("Here!", R.id.share_checkin);

        // A check-in is recorded twice: as a checkin naming the session, and as a feed post whose
        // target is an activity.
        assertEquals("act-1", hub.records("v3/checkins").get(0).getString("entity_record_oid"));
        assertEquals("activity", last("v3/events/evt-1/posts").getJSONObject("target").getString("object_type"));
    }

    /** The photo's upload, finish and thumbnail steps run in a few seconds, not after 30 s of polling. */
    @Test
    public void pickedPhotoReachesTheHubAndTheSessionsGallery() throws Exception {
        // An 8 by 8 PNG is small enough to keep its PNG type, unlike the 800 by 2000 image further
        // down.
        JSONObject image = sharePhoto(8, 8);

        assertTrue(image.getString("filename").endsWith(".png"));
        // UPLOADING_COMPLETED on the local item shows that the upload and finish steps ran to the
        // end.
        assertEquals("UPLOADING_COMPLETED", items("PHOTO").get(0).getAsString("attachment_status"));
        Intent gallery = new Intent(RuntimeEnvironment.getApplication(), GalleryDispatchActivity.class)
                .putExtra("galleryMode", "GRID").putExtra("tableName", "activities").putExtra("oid", "act-1");
        Activity grid = Robolectric.buildActivity(GalleryDispatchActivity.class, gallery).setup().get();
        // The gallery grid opened for act-1 lists exactly the one uploaded photo.
        assertEquals(1, ((GridView) grid.findViewById(R.id.gallery_grid)).getCount());
    }

    @Test
    public void tallPhotoIsScaledToFitNotEnlarged() throws Exception {
        // 2000 is taller than 1024, so the image is scaled by 1024/2000 = 0.512, giving a height
        // of 1024 and a width of 800 × 0.512 = 409.6, rounded to 410. Neither side ends larger
        // than in the source.
        JSONObject image = sharePhoto(800, 2000);

        // The hub keeps the uploaded bytes Base64-encoded in image.data; decoding them gives the
        // bitmap that was actually sent.
        byte[] bytes = Base64.getDecoder().decode(image.getString("data"));
        Bitmap uploaded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertEquals(410, uploaded.getWidth());
        assertEquals(1024, uploaded.getHeight());
    }

    /** A photo too large to go as PNG goes as the JPEG it is compressed to, and is sent as one. */
    @Test
    public void largePhotoIsSentWithTheTypeItIsCompressedTo() throws Exception {
        JSONObject image = sharePhoto(800, 2000);

        // The same 800 by 2000 image is compressed to JPEG, and both the MIME type and the file
        // extension follow that format.
        assertEquals("image/jpeg", image.getString("mime_type"));
        assertTrue(image.getString("filename").endsWith(".jpg"));
    }

    /** Shares a picked image of the size; returns the image the hub stand-in took. */
    private JSONObject sharePhoto(int width, int height) throws Exception {
        // The shadow content resolver serves the registered PNG bytes whenever this URI is opened.
        Uri picked = Uri.parse("content://media/external/images/media/picked.png");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png(width, height)));
        Activity activity = open("nx://share?tableName=activities&oid=act-1");
        ((EditText) activity.findViewById(R.id.share_message)).setText("Stage view");
        activity.findViewById(R.id.share_pick_photo).performClick();
        // Pressing the pick button must start an ACTION_GET_CONTENT request for a result; the test
        // answers it with the picked URI.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        // The preview turns visible once the picked image is loaded, and only then is the photo
        // button pressed.
        HubTestSupport.idleUntil(() -> activity.findViewById(R.id.share_photo_preview).getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.share_photo).performClick();
        HubTestSupport.idleUntil(activity::isFinishing);
        // Only the first photo record is read, since each test shares a single photo.
        return hub.records("v3/photos").get(0).getJSONObject("image");
    }

    private static byte[] png(int width, int height) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank ARGB_8888 bitmap of the given size, compressed as PNG; PNG is lossless, so the
        // quality of 100 has no effect.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    /** A photo file with no extension it can be typed by is still sent; a file that is no image fails. */
    @Test
    public void photoFileWithoutExtensionIsSentAndOneThatIsNoImageFails() throws Exception {
        // The file is named without an extension yet is sent, and the hub records image/png, so
        // its type is not taken from the name.
        assertEquals("UPLOADING_COMPLETED", addPhoto(cacheFile("picked", png(8, 8))).getAsString("attachment_status"));
        assertEquals("image/png", hub.records("v3/photos").get(0).getJSONObject("image").getString("mime_type"));

        // broken.png has an image extension but text bytes, and the item ends as UPLOADING_FAILED.
        assertEquals("UPLOADING_FAILED", addPhoto(cacheFile("broken.png", "no image".getBytes())).getAsString("attachment_status"));
    }

    @Test
    public void reservationAnsweredWithoutItsUploadFormFailsThePhoto() throws Exception {
        // The stand-in answers a reservation under another path with the bare record, no forms.
        System.setProperty(ApplicationSettings.HUB_BASE_URL, hub.getBaseUrl() + "/v3/elsewhere");

        // With no upload form in the answer there is nothing to upload to, and the item ends as
        // UPLOADING_FAILED.
        assertEquals("UPLOADING_FAILED", addPhoto(cacheFile("picked.png", png(8, 8))).getAsString("attachment_status"));
    }

    @Test
    public void uploadFormWithoutFilterValuesOnlyReportsTheError() throws Exception {
        // The form has an action URL but an empty filename and an empty data object.
        JSONObject form = new JSONObject().put("action", hub.getBaseUrl() + "/v3/photos/p-1/upload")
                .put("payload", new JSONObject().put("filename", "").put("data", new JSONObject()));
        Heard heard = new Heard();
        ImageUploader.upload(form, cacheFile("picked.png", png(8, 8)), heard);
        HubTestSupport.idleUntil(heard::finished);

        // Given that form, only error is heard, with no start or done, so no request is begun.
        assertEquals(Collections.singletonList("error"), heard.said);
    }

    private static String cacheFile(String name, byte[] bytes) throws Exception {
        // The file goes into the app's cache directory under the given name, so the name alone
        // decides which extension the code sees.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(file.toPath(), bytes);
        return file.getPath();
    }

    /** A photo of the session with the file, sent by its hub handler; returned once the handler is done with it. */
    private static CompassItem addPhoto(String path) throws Exception {
        SharedItem shared = SharedItem.build("activities", "act-1", CompassItem.ShareType.PHOTO);
        shared.setMessage("Stage view");
        shared.setImagePath(Uri.fromFile(new File(path)));
        // The caller reads attachment_status from this same instance once the handler reports
        // back.
        CompassItem item = shared.toCompassItem();
        Heard heard = new Heard();
        new PhotoSharingHubHandler().add(item, heard);
        // Waits on the handler's callback for done or error, since no screen is involved here.
        HubTestSupport.idleUntil(heard::finished);
        return item;
    }

    /** What a hub request reported, in order. */
    private static class Heard implements HttpClientResultCallback {
        /**
         * A CopyOnWriteArrayList, because callbacks may add entries from another thread while the
         * test thread reads it in finished().
         */
        final List<String> said = new CopyOnWriteArrayList<>();

        @Override
        public void didStartRequest() {
            said.add("start");
        }

        @Override
        public void didFinishRequest(int statusCode, HttpHeaders headers, Object result) {
            said.add("done");
        }

        @Override
        public void didFinishWithError(HubError hubError) {
            said.add("error");
        }

        boolean finished() {
            // Either outcome ends the wait; start alone does not.
            return said.contains("done") || said.contains("error");
        }
    }

    @Test
    public void emptyMessageOrMissingPhotoSendsNothing() throws Exception {
        Activity activity = open("nx://share?tableName=activities&oid=act-1");
        activity.findViewById(R.id.share_post).performClick();
        // Posting with no message only shows a toast.
        assertEquals("Write a message first.", ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.share_message)).setText("Stage view");
        activity.findViewById(R.id.share_photo).performClick();
        // With a message but no picked photo, the photo button also stops at a toast.
        assertEquals("Pick a photo first.", ShadowToast.getTextOfLatestToast());
        // Neither refusal reaches the hub's shares or photos collections, and no SHARE item is
        // stored locally.
        assertTrue(hub.records("v3/shares").isEmpty() && hub.records("v3/photos").isEmpty() && items("SHARE").isEmpty());
    }

    @Test
    public void signedOutItAsksToSignInFirst() throws Exception {
        // Clearing the token signs the user out while the hub keeps running.
        AuthenticationHelper.setLocalAccessToken(null);
        Activity activity = open("nx://share?tableName=activities&oid=act-1");

        // When signed out, the form is hidden and a sign-in button is offered instead.
        assertEquals(View.GONE, activity.findViewById(R.id.share_form).getVisibility());
        activity.findViewById(R.id.share_sign_in).performClick();
        // The share URL is passed on to the next screen under nx_url_to_open_next.
        assertEquals("nx://share?tableName=activities&oid=act-1",
                shadowOf(activity).getNextStartedActivity().getStringExtra("nx_url_to_open_next"));
    }
}
