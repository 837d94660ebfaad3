/*
 * Uploads an image file into a hub form. A background task reads and decodes the file, shrinks
 * JPEG or PNG images to fit within the 1024 by 1024 limit from upload while keeping the aspect
 * ratio, re-encodes the bitmap and Base64-encodes it. On the main thread, the data, a generated
 * filename and the MIME type are placed into the form's payload, which is then POSTed signed
 * through the proxy. Failures after the task starts are reported to the callback as
 * UNABLE_TO_POPULATE_HTTP_REQUEST, and the POST happens only when a callback is given.
 */
package com.pelnenix.bearing.client.socialsharing;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpViaProxyRequest;
import com.pelnenix.bearing.net.httpclient.KeyValuePairs;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageUploader {
    static final String TAG = ImageUploader.class.getSimpleName();

    public static void upload(JSONObject formJson, String imageFilePath, HttpClientResultCallback callback) {
        int maxImageWidth = 1024;
        int maxImageHeight = 1024;
        uploadPhoto(formJson, imageFilePath, callback, maxImageWidth, maxImageHeight);
    }

    private static void uploadPhoto(final JSONObject formJson, final String imageFilePath, final HttpClientResultCallback callback, final int maxImageWidth, final int maxImageHeight) {
        // Returns without telling the callback, so a caller passing a null form or empty path gets
        // no completion signal.
        if (formJson == null || TextUtils.isEmpty(imageFilePath)) {
            return;
        }

        AsyncTask<String, Void, ImageUploader.UploadData> asyncTask = new AsyncTask<String, Void, UploadData>(){
            @Override
            protected ImageUploader.UploadData doInBackground(String... params) {
                String imageFileUrl = params[0];
                InputStream inputStream;
                ByteArrayOutputStream outputStream;
                Bitmap bitmap;
                String mimeType;

                try {
                    inputStream = new FileInputStream(new File(imageFileUrl));

                    // Takes the text after the last dot; a path without a dot yields the whole
                    // path, which normally maps to no MIME type.
                    String extension = imageFileUrl.substring(imageFileUrl.lastIndexOf(".") + 1);
                    mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

                    // Only JPEG and PNG types are scaled; any other or unknown type is decoded at
                    // full size.
                    if (mimeType != null && (mimeType.contains("jpeg") || mimeType.contains("png"))) {
                        bitmap = BitmapFactory.decodeStream(inputStream);

                        // Example: for 3000x2000, widthRatio = 1024/3000 ≈ 0.3413 and heightRatio
                        // = 0.512. Width limits more, so newWidth = 1024 and newHeight =
                        // round(0.3413 × 2000) = 683.
                        if (bitmap != null && (maxImageHeight < bitmap.getHeight() || maxImageWidth < bitmap.getWidth())) {
                            float widthRatio = (float) maxImageWidth / bitmap.getWidth();
                            float heightRatio = (float) maxImageHeight / bitmap.getHeight();
                            int newWidth;
                            int newHeight;

                            if (widthRatio < heightRatio) {
                                newHeight = Math.round(widthRatio * bitmap.getHeight());
                                newWidth = maxImageWidth;
                            } else {
                                newHeight = maxImageHeight;
                                newWidth = Math.round(heightRatio * bitmap.getWidth());
                            }
                            bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
                        }
                    } else {
                        bitmap = BitmapFactory.decodeStream(inputStream);
                    }
                    // The stream is closed only on this path; the catch branches return without
                    // closing it.
                    inputStream.close();

                    // decodeStream gives null for data it cannot decode, and that becomes the
                    // error callback in onPostExecute.
                    if (bitmap == null) {
                        return null;
                    }

                    outputStream = new ByteArrayOutputStream();
                    // Example: a 1024x683 bitmap at 4 bytes per pixel is 2,797,568 bytes, over the
                    // limit, so it becomes JPEG at quality 70; a 500x500 bitmap is 1,000,000 bytes
                    // and becomes PNG at 100.
                    if (ImageUploader.compressBitmap(bitmap, outputStream)) {
                        UploadData uploadData = new UploadData();
                        // NO_WRAP keeps the Base64 text on one line for the JSON value.
                        uploadData.data = Base64.encodeToString(outputStream.toByteArray(), Base64.NO_WRAP);
                        // The type compressBitmap wrote, which need not be the file's.
                        uploadData.mimeType = compressFormat(bitmap) == Bitmap.CompressFormat.JPEG ? "image/jpeg" : "image/png";
                        return uploadData;
                    } else {
                        return null; //failed to compress
                    }
                } catch (FileNotFoundException e) {
                    CCLogger.warn(TAG, "uploadPhoto", "Could not find file when uploading a image, path: " + imageFilePath);
                    return null;
                } catch (IOException e) {
                    CCLogger.warn(TAG, "uploadPhoto", "Could not read file when uploading a image, path: " + imageFilePath);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(ImageUploader.UploadData uploadData) {
                if (uploadData != null) {
                    JSONObject dataJson = uploadData.getJson();
                    dispatchHubRequest(formJson, dataJson, callback);
                } else if (callback != null) {
                    callback.didFinishWithError(new HubError(HubError.HubErrorCode.UNABLE_TO_POPULATE_HTTP_REQUEST, null));
                }
            }

            private void dispatchHubRequest(JSONObject formJson, JSONObject dataJson, HttpClientResultCallback callback) {
                // The form must carry an "action" URL and a "payload" object, which in turn holds
                // "data" and "filter_values" objects. The payload's top-level "filename" is
                // removed in place.
                String formUrl = formJson.optString("action");
                JSONObject hubRequestData = formJson.optJSONObject("payload");
                hubRequestData.remove("filename");

                try {
                    // A missing "data" object goes to the outer catch. The object is edited in
                    // place, so the put below stores that same object again.
                    JSONObject data = hubRequestData.getJSONObject("data");
                    data.put("data", dataJson.getString("data"));
                    data.put("filename", dataJson.getString("filename"));
                    data.put("mime_type", dataJson.getString("mime_type"));
                    try {
                        hubRequestData.put("data", data);
                        // A missing "filter_values" throws here and is reported through the inner
                        // catch.
                        hubRequestData.getJSONObject("filter_values").remove("sign");
                    } catch (JSONException e) {
                        CCLogger.warn(TAG, "dispatchHubRequest", e);
                        if (callback != null) {
                            callback.didFinishWithError(new HubError(HubError.HubErrorCode.UNABLE_TO_POPULATE_HTTP_REQUEST, e));
                        }
                        return;
                    }

                    if (callback != null) {
                        // The payload edits were made on the object inside formJson, so both the
                        // signed pairs and the posted body carry them.
                        KeyValuePairs keyValuePairs = KeyValuePairs.create(formJson);
                        HttpViaProxyRequest.POST(formUrl, keyValuePairs.signed(), formJson.toString(), callback);
                    }
                } catch (JSONException e) {
                    CCLogger.warn(TAG, "Can not find 'payload' value for key 'data' in hub form");
                    if (callback != null) {
                        callback.didFinishWithError(new HubError(HubError.HubErrorCode.UNABLE_TO_POPULATE_HTTP_REQUEST, e));
                    }
                    return;
                }
            }
        };

        AsyncTaskInstrumentation.executeOnExecutor(asyncTask, AsyncTask.THREAD_POOL_EXECUTOR, imageFilePath);
    }

    /** JPEG for a bitmap over 1 MB, PNG for the rest. */
    static Bitmap.CompressFormat compressFormat(Bitmap bitmap) {
        return bitmap.getByteCount() > 1048576 ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG;
    }

    /**
     * Uses the same size test as compressFormat, so the MIME type chosen in doInBackground matches
     * the bytes written here.
     */
    static boolean compressBitmap(Bitmap bitmap, ByteArrayOutputStream outputStream) {
        if (compressFormat(bitmap) == Bitmap.CompressFormat.JPEG) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 70, outputStream);
        } else {
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        }
    }

    /**
     * Carries the Base64 image text and its MIME type from the background task to onPostExecute.
     */
    private static class UploadData {
        public String data, mimeType;

        public JSONObject getJson() {
            JSONObject upload = new JSONObject();
            try {
                upload.put("data", data);
                // A random UUID plus the MIME subtype, with "jpeg" shortened to "jpg": "image/png"
                // gives "<uuid>.png" and "image/jpeg" gives "<uuid>.jpg".
                upload.put("filename", UUID.randomUUID().toString() + "." + mimeType.substring(mimeType.indexOf('/') + 1).replace("jpeg", "jpg"));
                upload.put("mime_type", mimeType);
                return upload;
            } catch (JSONException e) {
                CCLogger.error(TAG, "can not upload the file: " + e);
                return null;
            }
        }
    }
}
