/*
 * Uploads a photo attached to a CompassItem in three chained requests, then polls until the
 * photo's thumbnail is served. add checks the item, the login and the network, then reserveSpot
 * posts the caption and owning entity; its success callback passes the reply to uploadPhoto, which
 * sends the file through ImageUploader using the returned upload form, and that callback calls
 * finalizePhoto. finalizePhoto runs on a thread-pool AsyncTask, fetches the finish target, reads
 * the thumbnail URL and blocks in waitForThumbnail before marking the item completed. The attempts
 * and thumbnailUrl fields carry state from finalizePhoto into waitForThumbnail, and update is a
 * separate path that sends edits through CompassHubHandler.
 */
package com.pelnenix.bearing.client.socialsharing;

import android.os.AsyncTask;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.helper.WebServiceClientHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.resource.BucketUtil;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.bearing.net.queue.CompassHubHandler;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.newrelic.agent.android.instrumentation.HttpInstrumentation;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoSharingHubHandler {
    public static final String TAG = PhotoSharingHubHandler.class.getSimpleName();

    /**
     * Used only by update; the upload chain talks to CompassHttpClient and ImageUploader directly.
     */
    private CompassHubHandler handler = new CompassHubHandler();
    /**
     * Counts the thumbnail polls of the current upload in waitForThumbnail.
     */
    int attempts;
    /**
     * Set by finalizePhoto from the finish response and read by each poll in waitForThumbnail;
     * null if the response lacks photo.asset_thumb_url.
     */
    String thumbnailUrl;
    /**
     * Milliseconds slept between thumbnail polls.
     */
    private int WAIT_TIME = 5000;
    /**
     * Number of sleeps allowed before waitForThumbnail gives up; with 6 the thumbnail is checked
     * at most 7 times over about 30 seconds.
     */
    private int MAX_ATTEMPTS = 6;
    private Event event = Event.getSelectedEvent();

    /**
     * Starts the reserve, upload and finalize chain. When the user is logged out or the device is
     * offline, the item is marked UPLOADING_FAILED and the delegate gets no callback. A null item
     * is only logged.
     */
    public void add(final CompassItem compassItem, final HttpClientResultCallback delegate) {
        if (compassItem == null) {
            CCLogger.error(TAG, "add", "Could not add photo. compassItem is not defined.");
            return;
        }

        if (AuthenticationHelper.isAuthenticated()) {
            final CompassUriBuilder uriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_PHOTO_UPLOAD_URL);
            if (NetworkAvailabilityCheck.isNetworkAvailable()) {
               reserveSpot(uriBuilder, compassItem, delegate);
            } else {
                compassItem.setAttachmentStatus(CompassItem.AttachmentStatus.UPLOADING_FAILED);
                CCLogger.warn(TAG, "add", "Could not add photo.  Device is not online! compassItem=" + compassItem);
            }

        } else {
            compassItem.setAttachmentStatus(CompassItem.AttachmentStatus.UPLOADING_FAILED);
            CCLogger.warn(TAG, "add", "Could not add photo.  User is not logged in! compassItem=" + compassItem);
        }

    }

    /**
     * First step: posts the photo's caption, entity type and entity oid with the access token to
     * the upload URL. Only a successful reply moves on to uploadPhoto; an error marks the item
     * failed and forwards the HubError.
     */
    private void reserveSpot(CompassUriBuilder uriBuilder, final CompassItem compassItem, final HttpClientResultCallback delegate){
        final String url = uriBuilder.toString();
        HttpClientResultCallback resultCallback = new HttpClientResultCallback(){

            @Override
            public void didStartRequest() {
                if (delegate != null) {
                    delegate.didStartRequest();
                }
            }
            @Override
            public void didFinishRequest(int statusCode, HttpHeaders headers, Object result) {

                if(DebugConstants.DEBUG){
                    CCLogger.log(TAG, "reserveSpot : didFinishRequest", String.format("Reserve finished with result = %s", result));
                }

                uploadPhoto(result, compassItem, delegate);
            }

            @Override
            public void didFinishWithError(HubError hubError) {
                compassItem.setAttachmentStatus(CompassItem.AttachmentStatus.UPLOADING_FAILED);
                if(delegate != null) {
                    delegate.didFinishWithError(hubError);
                }
            }
        };

        try {
            JSONObject postJSONObject = new JSONObject();
            JSONObject photoJSONObject = new JSONObject();
            photoJSONObject.put("caption", compassItem.getMessage());
            // The server is sent the model class name, which is looked up from the item's table
            // name.
            photoJSONObject.put("entity_type", EntityMetadata.modelClassNameForTableName(compassItem.getEntityTableName()));
            photoJSONObject.put("entity_oid", compassItem.getEntityRecordOid());
            postJSONObject.put("photo", photoJSONObject);
            postJSONObject.put("access_token", AuthenticationHelper.getLocalAccessToken());

            CompassHttpClient.getInstance().post(url, postJSONObject, resultCallback);
        } catch (Exception e) {
            CCLogger.error(TAG, "reserveSpot", String.format("Exception occurred while reserving spot for photo, message : %s", e.getMessage()), e);
        }
    }

    /**
     * Second step: reads the reserve reply and uploads the attached file. Any exception in this
     * method, including a null result reaching toString, ends in the catch below, which marks the
     * item failed and gives the delegate a GENERIC_EXCEPTION error.
     */
    private void uploadPhoto(final Object result, final CompassItem compassItem, final HttpClientResultCallback delegate) {

        if(result == null){
            CCLogger.error(TAG, "uploadPhoto", "Unable to upload photo, no results");
        }

        try {

            if(DebugConstants.DEBUG) {
                CCLogger.log(TAG, "uploadPhoto", String.format("Result : %s", result.toString()));
            }

            // The reserve response must contain photo.oid, _upload_form and _finish_form.target. A
            // missing key throws; the item is then marked UPLOADING_FAILED and the delegate gets a
            // generic error.
            JSONObject jsonObject = JSONObjectInstrumentation.init(result.toString());
            // The oid and finish target are captured as finals so the upload callback can hand
            // them to finalizePhoto.
            String oid = jsonObject.getJSONObject("photo").getString("oid");
            JSONObject uploadForm = jsonObject.getJSONObject("_upload_form");
            String finishTarget = jsonObject.getJSONObject("_finish_form").getString("target");

            HttpClientResultCallback uploadCallback = new HttpClientResultCallback(){

                @Override
                public void didStartRequest() {
                    if (delegate != null) {
                        delegate.didStartRequest();
                    }
                }

                @Override
                public void didFinishWithError(HubError hubError) {
                    compassItem.setAttachmentStatus(CompassItem.AttachmentStatus.UPLOADING_FAILED);
                    if(delegate != null) {
                        delegate.didFinishWithError(hubError);
                    }
                }

                @Override
                public void didFinishRequest(int statusCode, HttpHeaders headers, Object result) {

                    if(DebugConstants.DEBUG) {
                        CCLogger.log(TAG, "uploadPhoto : didFinishRequest", String.format("Upload finished with result = %s", result));
                    }
                    finalizePhoto(finishTarget, oid, compassItem, delegate);
                }
            };

            if(compassItem != null) {
                // The upload form from the reserve reply is passed through unchanged to
                // ImageUploader, which posts the local file at the attachment path.
                ImageUploader.upload(uploadForm, compassItem.getAttachmentPath(), uploadCallback);
            }
        } catch (Exception e) {
            CCLogger.error(TAG, "uploadPhoto", String.format("Exception occurred while uploading photo, message : %s", e.getMessage()), e);
            compassItem.setAttachmentStatus(CompassItem.AttachmentStatus.UPLOADING_FAILED);
            HubError error = new HubError();
            error.setStatusCode(HubError.HubErrorCode.GENERIC_EXCEPTION);

            if (delegate != null) {
                delegate.didFinishWithError(error);
            }
        }
    }


    /**
     * Last step: calls the finish target, then waits for the thumbnail before reporting success.
     * All of this runs on the executor thread, so delegate callbacks from here arrive off the main
     * thread.
     */
    private void finalizePhoto(final String finishTarget, final String oid, final CompassItem compassItem, final HttpClientResultCallback delegate){


        if(DebugConstants.DEBUG) {
            CCLogger.log(TAG, "finalizePhoto", String.format("finishTarget : %s, oid : %s", finishTarget, oid));
        }

        final AsyncTask<Void, Void, Void> finalizeTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... v) {

                try {

                    // The status code is not checked; a reply whose body cannot be parsed as a
                    // JSON object throws and is handled by the catch below.
                    CompassHttpResult result = CompassHttpClient.getInstance().synchronousGet(finishTarget);

                    final JSONObject jsonObject = JSONObjectInstrumentation.init(result.getResult().getObject().toString());
                    thumbnailUrl = parseThumbnailUrl(jsonObject);

                    // Blocks this background thread while polling for the thumbnail, now that its
                    // URL is known; each upload gets its own attempts.
                    attempts = 0;
                    waitForThumbnail();

                    if (DebugConstants.DEBUG) {
                        CCLogger.log(TAG, "finalizePhoto", String.format("Upload photo synchronousGet. Status code = %s",
                                (result != null) ? result.getStatusCode() : "no status code... result is null!"));
                    }
                    // Completion is recorded even when polling ran out of attempts, so the stored
                    // thumb URL may not serve an image yet.
                    compassItem.setAttachmentStatus(CompassItem.AttachmentStatus.UPLOADING_COMPLETED);
                    compassItem.setAttachmentRemoteThumbUrl(thumbnailUrl);

                    if(DebugConstants.DEBUG) {
                        CCLogger.log(TAG, "finalizePhoto", String.format("Setting remote thumb URL : %s", thumbnailUrl));
                    }

                    if (delegate != null) {
                        delegate.didFinishRequest(result.getStatusCode(), null, null);
                    }
                } catch (Exception e) {
                    CCLogger.error(TAG, "finalizePhoto", String.format("Upload photo failed.  Unable to synchronousGet url=%s", finishTarget), e);
                    compassItem.setAttachmentStatus(CompassItem.AttachmentStatus.UPLOADING_FAILED);
                    HubError error = new HubError();
                    error.setStatusCode(HubError.HubErrorCode.GENERIC_EXCEPTION);

                    if (delegate != null) {
                        delegate.didFinishWithError(error);
                    }
                }

                return null;
            }
        };

        // Uses the thread pool instead of the serial default because waitForThumbnail can block
        // this task for about 30 seconds.
        AsyncTaskInstrumentation.executeOnExecutor(finalizeTask, AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Returns the thumb URL after BucketUtil rewrites asset_thumb_url, or null if either key is
     * missing.
     */
    final String parseThumbnailUrl(JSONObject jsonObject){
        String fullUrl = null;
        try {
            JSONObject modelObject = jsonObject.getJSONObject("photo");
            String basePath = modelObject.getString("asset_thumb_url");
            fullUrl = BucketUtil.parseThumbBucketFlag(basePath);
        }  catch (JSONException e) {
            CCLogger.error(TAG, "parseThumbnailUrl", String.format("Exception occurred while parsing thumbnail url, message: %s", e.getMessage()), e);
        }

        return fullUrl;
    }

    public static boolean isJPEG(String contentType){
        // Needs an exact match, so a header such as "image/jpeg; charset=binary" does not count as
        // JPEG.
        return contentType != null && contentType.equals("image/jpeg");
    }

    /**
     * Sends a HEAD request carrying the same User-Agent, release and optional Udid headers as
     * other requests, and returns the Content-Type header without reading a body.
     */
    public static String getContentType(String url)throws IOException{
        URL urlObj = new URL(url);
        HttpURLConnection urlConnection = (HttpURLConnection) HttpInstrumentation.openConnection(urlObj.openConnection());
        urlConnection.setRequestMethod("HEAD");
        urlConnection.setRequestProperty("User-Agent", WebServiceClientHelper.getInstance().userAgent());
        urlConnection.setRequestProperty("PelneNix-Release", HttpHeaders.PELNENIX_RELEASE_VALUE);
        String udid = WebServiceClientHelper.getInstance().getDeviceUdid();
        if (udid != null){
            urlConnection.setRequestProperty("Udid", udid);
        }
        urlConnection.connect();
        String mime = urlConnection.getContentType();
        urlConnection.disconnect();
        return mime;
    }

    /**
     * Polls the thumbnail URL recursively on the calling thread until it reports image/jpeg or the
     * attempts run out. Failed requests leave the type null, so they count as "not ready" and are
     * retried.
     */
    final void waitForThumbnail(){
        String actualMimeType = null;
        try{
            actualMimeType = getContentType(thumbnailUrl);

            if(DebugConstants.DEBUG) {
                CCLogger.log(TAG, "waitForThumbnail", String.format("Actual content type: %s", actualMimeType));
            }
        } catch (MalformedURLException e) {
            CCLogger.error(TAG, "waitForThumbnail", String.format("Malformed url: %s", e.getMessage()), e);
        } catch (IOException e) {
            CCLogger.error(TAG, "waitForThumbnail", String.format("IOException: %s", e.getMessage()), e);
        }

        // attempts is incremented before the check, even when the type is already JPEG. Trace with
        // MAX_ATTEMPTS 6: calls see 0 to 5, sleep and recurse; the call that sees 6 stops, which
        // makes 7 checks and 6 sleeps.
        if(attempts++ < MAX_ATTEMPTS && !isJPEG(actualMimeType)){
            try{
                Thread.sleep(WAIT_TIME);
                // An interrupt during the sleep ends polling silently, and finalizePhoto continues
                // as if the wait had finished.
                waitForThumbnail();
            } catch (InterruptedException e) {
                // Do nothing
            }
        }
    }

    /**
     * Sends an edit of an existing photo to the upload URL with the item's oid appended as an
     * already-encoded path segment. A null item is ignored without logging.
     */
    public void update(CompassItem compassItem, HttpClientResultCallback delegate){

        if (AuthenticationHelper.isAuthenticated()
                && compassItem != null) {
            CompassUriBuilder uriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_PHOTO_UPLOAD_URL);
            uriBuilder.appendEncodedPath(compassItem.getOid());
            handler.doUpdate(uriBuilder.toString(), compassItem, delegate);
         } else if (compassItem != null) {
            CCLogger.warn(TAG, "update", "could not update compass item.  user is not logged in! compassItem=" + compassItem);
        }


     }

}
