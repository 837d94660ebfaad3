package com.pelnenix.bearing.client.socialsharing;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.global.service.HubError.HubErrorCode;
import com.pelnenix.bearing.client.model.CompassItem.ConnectedStatus;
import com.pelnenix.bearing.client.model.CompassItem.RequestDataType;
import com.pelnenix.bearing.client.model.SocialConnection;
import com.pelnenix.bearing.client.model.SocialNetwork;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.net.response.Result;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.StringUtility;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides hub interaction for connecting/posting with social networks.<br>
 * It also provides hub interaction for determining what networks and what status of 
 * connections to those networks the user has. 
 */
public class OneTapHubHandler {
    private static final String TAG = OneTapHubHandler.class.getSimpleName();
    /**
     * Only these networks are checked by deleteRemovedConnections. A cached row for any network
     * not listed here is never removed by a refresh.
     */
    private static final SocialNetwork[] NETWORKS = { SocialNetwork.LINKEDIN, SocialNetwork.TWITTER, SocialNetwork.FACEBOOK };
    
    
    /**
     * Builds the URL for the contact's connection state. The access token is appended only when a
     * local token exists, so a logged-out user still gets a URL, just without the token.
     */
    static String buildStateUrl(String oid){
        CompassUriBuilder uriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_SOCIAL_ONE_TAP);
        uriBuilder.appendPath(oid);
        
        String accessToken = AuthenticationHelper.getLocalAccessToken();
        if(!StringUtility.isNullOrEmpty(accessToken)){
            uriBuilder.appendAccessToken();
        }
        
        return uriBuilder.toString();
    }
    
    /**
     * Builds the URL for connecting one network. No access token goes into this URL; connectWith
     * sends it in the POST body.
     */
    static String buildConnectUrl(String oid, SocialNetwork network){
        CompassUriBuilder uriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_SOCIAL_ONE_TAP);
        uriBuilder.appendPath(oid);
        uriBuilder.appendPath(network.getName());
        return uriBuilder.toString();
    }
    
    /**
     * Gets a map of the connected networks and connection statuses for a contact.
     * The map will be empty if the contact has zero associated networks.
     * <br>
     * HTTPmethod: GET<br>
     * 
     * @param oid The oid of the contact you wish to get.
     * @return The list of SocialConnection objects for each associated SocialNetwork.
     */
    public Map<SocialNetwork, SocialConnection> getSocialConnections(String oid) {
        // Returns null for a missing oid, a failed request, a missing result or a JSON error. It
        // returns an empty map when the server lists no usable connections, so callers can tell
        // failure from "none".
        if(StringUtility.isNullOrEmpty(oid)){
            CCLogger.error(TAG, "getSocialConnections", "Oid must not be null or empty.");
            return null;
        }
        
        try {
            // Holds only supported networks with a recognized status. Anything skipped below is
            // left out of the map and so counts as removed.
            Map<SocialNetwork, SocialConnection> connectedMap = new HashMap<SocialNetwork, SocialConnection>();
            
            String stateUrl = buildStateUrl(oid);
            CompassHttpResult compassHttpResult = CompassHttpClient.getInstance().synchronousGet(stateUrl);
            
            // A null or non-200 result is logged in the else branch and returns null without
            // touching the cache.
            if(compassHttpResult != null && compassHttpResult.getStatusCode() == HttpURLConnection.HTTP_OK){
                
                Result result = compassHttpResult.getResult();
                if(result == null){
                    CCLogger.error(TAG, "getSocialConnections", "Failed to make request. Result cannot be determined.");
                    return null;
                }
                
                Object stateObject = result.getObject();
                // If the payload is not a JSON object, the map stays empty. The cleanup below then
                // deletes every cached row for NETWORKS.
                if(stateObject instanceof JSONObject){
                    JSONObject stateJSONObject = (JSONObject) stateObject;
                    
                    // A missing "social_connections" array throws JSONException, which returns
                    // null. Rows already saved in this loop stay saved, and no cleanup runs.
                    JSONArray socialConnectionsArray = stateJSONObject.getJSONArray("social_connections");
                    for(int i = 0; i < socialConnectionsArray.length(); i++){
                        JSONObject socialConnection = socialConnectionsArray.getJSONObject(i);
                        
                        String serviceString = socialConnection.getString("service");
                        SocialNetwork socialNetwork = SocialNetwork.networkFor(serviceString);
                        if(socialNetwork == SocialNetwork.UNSUPPORTED){
                            CCLogger.warn(TAG, "getSocialConnections", String.format("Unsupported network - %s", serviceString));
                            continue;
                        }
                        
                        String statusString = socialConnection.getString("status");
                        ConnectedStatus connectedStatus = ConnectedStatus.statusFor(statusString);
                        // A network skipped here is absent from the map, so
                        // deleteRemovedConnections deletes its cached row.
                        if(connectedStatus == ConnectedStatus.UNDEFINED){
                            CCLogger.warn(TAG, "getSocialConnections", String.format("Unrecognized status - %s", statusString));
                            continue;
                        }
                        
                        // Attempt to retrieve the existing object from the db, if it doesn't exist,
                        // we need to create it. We do this so that we don't have to create a new one
                        // every time, possibly overwriting completely valid data.
                        SocialConnection cachedConnection = getConnectionForNetwork(oid, socialNetwork);
                        if(cachedConnection == null){
                            cachedConnection = new SocialConnection();
                            cachedConnection.setContactOid(oid);
                        }
                        
                        // Optional fields overwrite the cached value only when present, so a
                        // response without them keeps what was stored before.
                        if(socialConnection.has("default_message")){
                            cachedConnection.setDefaultMessage(socialConnection.getString("default_message"));
                        }
                        if(socialConnection.has("default_subject")){
                            cachedConnection.setDefaultSubject(socialConnection.getString("default_subject"));
                        }
                        cachedConnection.setService(serviceString);
                        cachedConnection.setStatus(statusString);
                        if(socialConnection.has("connect_url")){
                            cachedConnection.setConnectUrl(socialConnection.getString("connect_url"));
                        }
                        if(socialConnection.has("link_url")){
                            cachedConnection.setLinkUrl(socialConnection.getString("link_url"));
                        }
                        
                        // A failed save is only logged. The connection is still returned in the
                        // map, just not cached.
                        try{
                            cachedConnection.save();
                        } catch (Exception e){
                            CCLogger.warn(TAG, "getSocialConnections", String.format("Social connection could not be cached - %s", e.getMessage()));
                        }
                        
                        // If the server lists the same service twice, the later entry replaces the
                        // earlier one in the map.
                        connectedMap.put(socialNetwork, cachedConnection);
                    }
                }
                
                // Delete any cached networks that weren't included in the latest fetch.
                // This takes care of deleting currently-cached networks that the user might have disassociated from.
                deleteRemovedConnections(oid, connectedMap);
                return connectedMap;
            } else {
                CCLogger.error(TAG, "getSocialConnections", String.format("Failed to make request. Server returned %s", compassHttpResult != null ? compassHttpResult.getStatusCode() : "null result"));
            }
        } catch (JSONException e) {
            CCLogger.error(TAG, "getSocialConnections", "Unable to build request for connected status.", e);
        }
        
        return null;
    }
    
    /**
     * Utility method for overwriting a social connection's cached information.
     * 
     * @param socialConnection the SocialConnection to modify (can be generated by calling {@link com.pelnenix.bearing.client.socialsharing.OneTapHubHandler#getConnectionForNetwork(String, com.pelnenix.bearing.client.model.SocialNetwork)})
     * @param network The associated socialNetwork that is used as a primary key on the SocialConnection object.
     * @param connectedStatus The ConnectedStatus value you wish to overwrite for the currently cached status.
     */
    public void saveConnectionStatus(SocialConnection socialConnection, SocialNetwork network, ConnectedStatus connectedStatus){
        // A null connection is ignored without logging, and nothing is saved.
        if(socialConnection != null){
            socialConnection.setService(network);
            socialConnection.setStatus(connectedStatus);

            try{
                socialConnection.save();
            } catch (Exception e){
                CCLogger.warn(TAG, "saveConnectionStatus", String.format("Social connection could not be cached - %s", e.getMessage()));
            }
        }
    }
    
    /**
     * Iterates through all SocialNetworks and attempts to delete any that were not included in the most recent hub call.
     * Since this method is only called after every fetch, it essentially removes all associations of networks that the user
     * has disassociated with from the cache.
     * 
     * @param oid Primary key column for the contact. See {@link com.pelnenix.bearing.client.socialsharing.OneTapHubHandler#getSocialConnections(String)}'s oid parameter for more information.
     * @param connectedMap The list of actual networks / statuses that were retreived by the most recent hub call. 
     */
    private void deleteRemovedConnections(String oid, Map<SocialNetwork, SocialConnection> connectedMap){
        // Runs only after a successful fetch. Any network in NETWORKS that is missing from the map
        // loses its cached row.
        for(SocialNetwork network : NETWORKS){
           if(!connectedMap.containsKey(network)){
               SocialConnection existingConnection = getConnectionForNetwork(oid, network);
               if(existingConnection != null){
                   existingConnection.delete();
               }
           }
        }
    }
    
    /**
     * Queries for the cached version of a SocialConnection for a specific contact and specific social network.
     * You would use this if you already have a list of pre-fetched social connections (saved them off locally),
     * but you need to do something after a network task with a single network.
     * 
     * @param oid Primary key column for the contact. See {@link com.pelnenix.bearing.client.socialsharing.OneTapHubHandler#getSocialConnections(String)}'s oid parameter for more information.
     * @param network The associated socialNetwork that is used as a primary key on the SocialConnection object.
     * @return The cached SocialConnection for the last known state of the provided oid/network pair.
     */
    public SocialConnection getConnectionForNetwork(String oid, SocialNetwork network){
        // Both values are embedded as quoted SQL literals, so they are escaped first. Callers
        // treat a null return as "no cached row".
        return SocialConnection.findFirstByCriteria(SocialConnection.class, 
                String.format("%s = '%s' and %s = '%s'", "contact_oid", escapeSqlValue(oid), "service", escapeSqlValue(network.getName())));
    }

    // Doubles single quotes so the value can be embedded in a quoted SQL literal.
    private static String escapeSqlValue(String value) {
        // Example: O'Neil becomes O''Neil, which SQL reads back as O'Neil inside '...'. A null
        // value is passed through as null.
        return value == null ? null : value.replace("'", "''");
    }
    
    /**
     * Attempts to establish a connection to a social network for the contact with the specified oid.
     * It is assumed that the user is currently logged in and the provided contact oid belong to them.
     * <br>
     * HTTPmethod: POST<br>
     * 
     * @param oid The contact oid for the person you wish to connect to.
     * @param network The SocialNetwork value of the network you wish to attempt connecting to.
     * @param delegate An optional HttpClientResultCallback implementation that will be triggered in response to this request.
     * @param requestData An optional Map of RequestDataType to String key/value pairs. This will be passed in during the POST body.
     */
    public void connectWith(String oid, SocialNetwork network, HttpClientResultCallback delegate, final Map<RequestDataType, String> requestData){
        try{
            String connectUrl = buildConnectUrl(oid, network);
            // The body takes the shape {"access_token": ..., "connection_request": {key: value,
            // ...}}. With no requestData, connection_request is an empty object.
            JSONObject encodedBody = new JSONObject();
            JSONObject valuesObject = new JSONObject();
            
            if(requestData != null){
                for(RequestDataType key : requestData.keySet()){
                    valuesObject.put(key.getKey(), requestData.get(key));
                }
            }

            // With org.json, putting a null token removes the key, so the body is then sent
            // without an access_token.
            encodedBody.put("access_token", AuthenticationHelper.getLocalAccessToken());
            encodedBody.put("connection_request", valuesObject);

            AsyncTask<Void, Void, Void> connectTask = new AsyncTask< Void, Void, Void >(){
                // Written in doInBackground and read in onPostExecute. AsyncTask runs these in
                // order, so the main thread sees the value set in the background.
                private boolean error = false;
                
                @Override
                protected void onPreExecute() {
                    // Runs on the main thread before the request. Every started progress broadcast
                    // is matched by the stop broadcast in onPostExecute on both paths.
                    startProgressDialog();
                }
                
                @Override
                protected Void doInBackground(Void... params) {
                    CompassHttpResult compassHttpResult = CompassHttpClient.getInstance().synchronousPost(connectUrl, encodedBody);
                
                    if(compassHttpResult == null || compassHttpResult.getStatusCode() != HttpURLConnection.HTTP_OK){
                        CCLogger.error(TAG, "connectWith", String.format("Failed to make request. Server returned %s", compassHttpResult != null ? compassHttpResult.getStatusCode() : "null result"));
                        error = true;
                    }
                    return null;
                }
                
                @Override
                protected void onPostExecute(Void result) {
                    if(error){
                        if(delegate != null){
                            HubError hubError = new HubError();
                            hubError.setStatusCode(HubErrorCode.GENERIC_EXCEPTION);
                            delegate.didFinishWithError(hubError);
                        }
                        
                        // Reset so the task instance holds no stale error flag.
                        error = false;
                    } else {
                        if(delegate != null){
                            // Success is reported with status 0 and no headers or result, whatever
                            // the server's body held.
                            delegate.didFinishRequest(0, null, null);
                        }
                    }
                    stopProgressDialog();
                }
            };
           AsyncTaskInstrumentation.execute(connectTask, new Void[0]);
        } catch(JSONException e){
            CCLogger.error(TAG, "connectWith", "Unable to build request for connecting.", e);
            // A body-building failure is reported to the delegate right away on the calling
            // thread. No progress broadcast was started, so none is stopped.
            if (delegate != null) {
                HubError hubError = new HubError();
                hubError.setStatusCode(HubErrorCode.GENERIC_EXCEPTION);
                delegate.didFinishWithError(hubError);
            }
        }
    }

    /**
     * Present progress dialog in all associated activities
     */
    final void startProgressDialog() {
       // Local broadcasts reach only receivers in this app that registered for the action string.
       LocalBroadcastManager manager = LocalBroadcastManager.getInstance(ApplicationDelegate.getContext());
       Intent progressStartedIntent = new Intent("com.pelnenix.networkActionStarted");
       manager.sendBroadcast(progressStartedIntent);

    }

    /**
     * Dismiss progress dialog in all associated activities
     */
    final void stopProgressDialog() {

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(ApplicationDelegate.getContext());
        Intent progressFinishedIntent = new Intent("com.pelnenix.networkActionFinished");
        manager.sendBroadcast(progressFinishedIntent);
    }
}
