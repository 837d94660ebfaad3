/*
 * Runs a web-based login or sign-up page inside a fragment, then either returns a result to the
 * caller or downloads and opens a chosen event. Launch parameters (action, choice, event id,
 * timeout flag) come from saved state, the launch intent or an email-confirmation link, and decide
 * which URL the web fragment loads. The fragment reports back through didStartGetRequest,
 * didFinishGetRequest and handleHubCallback, and each exit path goes through returnToApp. With the
 * "login_update" feature on and a different event chosen, returnToApp instead asks for storage
 * permission, registers a local broadcast receiver and hands the event to the download service
 * bound in onStart. The receiver then opens the event or shows a failure dialog, and onStop and
 * finish release the binding and receiver.
 */
package com.pelnenix.bearing.client.account;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadRequest;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadService;
import com.pelnenix.bearing.client.eventguide.controller.IScreenLockable;
import com.pelnenix.bearing.client.eventguide.controller.ScreenLocker;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.eventguide.dialog.SimpleAlertDialogBuilder;
import com.pelnenix.bearing.client.global.controller.BaseGameActivity;
import com.pelnenix.bearing.client.global.controller.SplashController;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.util.permissions.ManagedPermissionActivity;
import com.pelnenix.bearing.client.util.permissions.PermissionDelegate;
import com.pelnenix.bearing.client.util.permissions.PermissionManager;
import com.pelnenix.bearing.game.model.PlayerAction;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.analytics.TrackedParameterValue;

import java.util.concurrent.CountDownLatch;

import mobile.appr0Xok3vFUX.R;

/**
 * Satisfies IScreenLockable through updateLockState and ManagedPermissionActivity through
 * getPermissionManager, which the PermissionDelegate used in prepareEventToLaunch relies on.
 */
public class AuthenticationController extends BaseGameActivity implements IScreenLockable, ManagedPermissionActivity {
    static final String TAG = AuthenticationController.class.getSimpleName();
    public static final boolean DEBUG = DebugConstants.DEBUG_AUTHENTICATION;
    private BroadcastReceiver broadcastReceiver;
    /**
     * Non-null only between onServiceConnected and onServiceDisconnected;
     * sendMessageToEventDownloadService does nothing while it is null.
     */
    Messenger eventDownloadService;
    /**
     * Set from bindService's return value, so it can be true before the connection callback has
     * arrived.
     */
    boolean eventDownloadServiceBound;
    private PermissionManager permissionManager;

    /**
     * When true, leaving with back runs InactivityTimeoutTask.
     */
    private boolean inactivityTimeout = false;
    private String authenticationAction;
    private String authenticationChoice;
    private String selectedEventOid;
    /**
     * Kept in saved state so that onStart can restart event preparation after the activity is
     * recreated.
     */
    boolean isPreparingLaunchEvent = false;
    /**
     * Starts true and becomes false in onStart; dialogs are shown only while it is false.
     */
    private boolean activityStopped = true;

    private ProgressBar progressBar;
    private TextView progressText;

    /**
     * Connecting counts the latch down, releasing any thread waiting on it for the messenger;
     * disconnecting clears the messenger but leaves the latch alone.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            eventDownloadService = new Messenger(service);
            eventDownloadServiceBound = true;
            countDownLatch.countDown();
        }

        public void onServiceDisconnected(ComponentName className) {
            eventDownloadService = null;
            eventDownloadServiceBound = false;
        }
    };

    /**
     * Count of one, so it opens once per connection; unbindEventDownloadService swaps in a fresh
     * latch so the next bind can be waited on again.
     */
    CountDownLatch countDownLatch = new CountDownLatch(1);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied before the layout is set, ahead of any content being shown.
        updateLockState();
        initializeParameters(savedInstanceState);
        setContentView(R.layout.authentication_container);
        progressBar = (ProgressBar) findViewById(com.zenlavo.pollingsdk.R.id.progress_bar);
        progressText = (TextView) findViewById(R.id.progress_text);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        setTitle(com.pelnenix.bearing.R.string.login_title);
        // Without a network only the connectivity dialog is shown and no web fragment is created.
        if (!NetworkAvailabilityCheck.isNetworkAvailable()) {
            SimpleAlertDialogBuilder.showCheckConnectivityForAuthDialog(this);
        } else {
            // After recreation the fragment manager restores the existing fragment, so the page is
            // not loaded again from the start.
            if (savedInstanceState == null) {
                showAuthWebView(getUrlFromBundle());
            }
            // Initialize PermissionManager
            permissionManager = new PermissionManager(this);
        }
    }

    /**
     * Display the AuthWebView Fragment
     * @param currentWebViewUrl - page to use as the AuthWebViewFragment's content
     */
    private void showAuthWebView(String currentWebViewUrl) {
        // The URL travels as the "currentWebViewUrl" argument; replace keeps at most one fragment
        // in the container.
        Fragment fragment = new AuthWebViewFragment();
        Bundle b = new Bundle();
        b.putString("currentWebViewUrl", currentWebViewUrl);
        fragment.setArguments(b);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.container, fragment);
        transaction.commit();
    }

    private void bindEventDownloadService() {
        Intent intent = new Intent(this, EventDownloadService.class);
        // A false return leaves the flag false, so onStop will not try to unbind.
        eventDownloadServiceBound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results are forwarded to the manager that issued the request, such as request code 34 in
        // prepareEventToLaunch.
        permissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void initializeParameters(Bundle savedInstanceState) {
        // Reset on every call, including the one from onNewIntent, so preparation from an earlier
        // intent is not carried over.
        isPreparingLaunchEvent = false;

        // Without the login update feature, an intent carrying data returns to the app right away
        if (getIntent().getData() != null) {
            // returnToApp only calls finish here, so the fields below are still read.
            if (!ApplicationSettings.isFeatureEnabled("login_update")) {
                returnToApp(true);
            }
        }

        // Saved state takes priority over the intent; the keys match those written in
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            authenticationAction = savedInstanceState.getString("auth_action");
            selectedEventOid = savedInstanceState.getString("event_oid");
            authenticationChoice = savedInstanceState.getString("choice");
            isPreparingLaunchEvent = savedInstanceState.getBoolean("isPreparingEvent");
            inactivityTimeout = savedInstanceState.getBoolean("inactivityTimeout");
        } else {
            Intent launchIntent = getIntent();

            // A confirmation link forces the login action; its event id is read from the link
            // later, in getUrlFromBundle.
            if (!isRedirectedFromEmailConfirmation()) {
                if (launchIntent.hasExtra("auth_action")) {
                    authenticationAction = launchIntent.getStringExtra("auth_action");
                }
                if (launchIntent.hasExtra("choice")) {
                    authenticationChoice = launchIntent.getStringExtra("choice");
                }
                if (launchIntent.hasExtra("inactivityTimeout")) {
                    inactivityTimeout = launchIntent.getBooleanExtra("inactivityTimeout", false);
                }
                if (launchIntent.hasExtra("event_oid")) {
                    selectedEventOid = launchIntent.getStringExtra("event_oid");
                } else {
                    // Cleared explicitly so that an intent without an event does not keep the id
                    // from a previous intent.
                    selectedEventOid = null;
                }
            } else {
                authenticationAction = "login";
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // With the feature off, later intents are ignored and the current page stays; with it on,
        // parameters are re-read from the new intent only, since null is passed for saved state.
        if (ApplicationSettings.isFeatureEnabled("login_update")) {
            setIntent(intent);
            initializeParameters(null);
            showAuthWebView(getUrlFromBundle());
        }
    }

    private boolean isRedirectedFromEmailConfirmation(){
        // All of these must hold: the feature is on, the intent has data, and both query
        // parameters are non-empty.
        return ApplicationSettings.isFeatureEnabled("login_update") && getIntent().getData() != null && !TextUtils.isEmpty(getIntent().getData().getQueryParameter("confirmation_token")) && !TextUtils.isEmpty(getIntent().getData().getQueryParameter("event_oid"));
    }

    private String getUrlFromBundle() {
        String currentWebViewUrl;
        // For a link carrying confirmation_token=abc and event_oid=42, selectedEventOid becomes
        // "42" and the confirmation URL is built from "42" and "abc"; this branch overwrites the
        // field as a side effect.
        if (isRedirectedFromEmailConfirmation()){
            selectedEventOid = getIntent().getData().getQueryParameter("event_oid");
            final String confirmationToken = getIntent().getData().getQueryParameter("confirmation_token");
            currentWebViewUrl = AuthenticationHelper.buildAuthConfirmationUrl(selectedEventOid, confirmationToken);
        }else if (authenticationAction != null && authenticationAction.compareTo("login") == 0) {
            currentWebViewUrl = AuthenticationHelper.buildAuthorizationUrl(authenticationChoice,
                    selectedEventOid, inactivityTimeout);
        } else {
            currentWebViewUrl = AuthenticationHelper.buildSignUpUrl();
            AnalyticsEngine.logAuthMetrics(TrackedParameterValue.AUTH_ACTION_SIGN_UP);
        }

        return currentWebViewUrl;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Bound on every start and unbound on every stop, so the binding only lives while the
        // activity is visible.
        bindEventDownloadService();
        activityStopped = false;

        // Resumes a preparation that was under way when the activity was stopped or recreated.
        if (ApplicationSettings.isFeatureEnabled("login_update") && isPreparingLaunchEvent) {
            prepareEventToLaunch(selectedEventOid);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read back in initializeParameters.
        outState.putString("auth_action", authenticationAction);
        outState.putString("choice", authenticationChoice);
        outState.putString("event_oid", selectedEventOid);
        outState.putBoolean("isPreparingEvent", isPreparingLaunchEvent);
        outState.putBoolean("inactivityTimeout", inactivityTimeout);
    }

    @Override
    protected void onStop() {
        // The receiver is removed while stopped, so a download result arriving then is missed;
        // isPreparingLaunchEvent stays true and onStart starts preparation again.
        activityStopped = true;
        unbindEventDownloadService();
        unregisterEventDownloadBroadcastReceiver();

        super.onStop();
    }

    private void unbindEventDownloadService() {
        // The flag guards against unbinding twice, which the framework rejects. It is set when the
        // bind is asked for, so a bind that has not connected yet is released too.
        if (eventDownloadServiceBound) {
            eventDownloadServiceBound = false;
            // Replaced before unbinding so that a later bind starts with an unopened latch.
            countDownLatch = new CountDownLatch(1);
            unbindService(serviceConnection);
        }
    }

    /**
     * Show the progress dialog.
     * @param progressMessage Optional message to display in the dialog.
     * If null, the message will not be displayed.
     */
    protected void showProgressDialog(String progressMessage) {
        // Both views are null-checked before use.
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }

        if (progressText != null) {
            // Null or empty text hides the label, leaving just the spinner.
            if (TextUtils.isEmpty(progressMessage)) {
                progressText.setVisibility(View.GONE);
            } else {
                progressText.setVisibility(View.VISIBLE);
                progressText.setText(progressMessage);
            }
        }
    }

    /**
     * Hide the progress dialog.
     */
    protected void hideProgressDialog() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        if (progressText != null) {
            progressText.setVisibility(View.GONE);
        }
    }


    final void registerEventDownloadBroadcastReceiver() {
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts for other events are ignored apart from clearing the preparing flag,
                // which happens before the id check.
                String eventOid = intent.getStringExtra("EventDownloadService.Extra.EventOid");
                String action = intent.getAction();
                isPreparingLaunchEvent = false;
                if (eventOid != null && eventOid.equals(selectedEventOid)) {
                    hideProgressDialog();

                    switch (action) {
                        case "com.pelnenix.event.DownloadComplete":
                            // The flags clear the task so the splash screen becomes its root, and
                            // the receiver is removed before starting it so no later broadcast
                            // reaches this finishing activity.
                            final Intent openEventIntent = new Intent(AuthenticationController.this, SplashController.class);
                            registerPlayerAction(PlayerAction.TriggerName.SIGNUP_LOGIN);
                            Event.setSelectedEvent(eventOid);
                            // The event is looked up locally after being marked selected and is
                            // passed to the splash screen as an extra.
                            Event activeEvent = SyncObject.findFirstByOid(Event.class, eventOid);
                            openEventIntent.putExtra("com.pelnenix.activeEvent", activeEvent);
                            openEventIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            unregisterEventDownloadBroadcastReceiver();
                            startActivity(openEventIntent);
                            finish();
                            break;
                        case "com.pelnenix.event.DownloadError":
                            showEventDownloadFailDialog();
                            break;
                    }
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.pelnenix.event.DownloadError");
        intentFilter.addAction("com.pelnenix.event.DownloadComplete");
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);
    }

    private void showEventDownloadFailDialog() {
        // Pressing OK finishes the activity, and the dialog cannot be cancelled, so the user must
        // acknowledge the failure.
        AlertDialogFragment openEventErrorDialog = AlertDialogFragment.buildDialog(com.pelnenix.bearing.R.string.event_download_failed_to_open_event_dialog_title, com.pelnenix.bearing.R.string.directory_event_open_failed_message, com.pelnenix.bearing.R.string.universal_ok, new AlertDialogFragment.DialogOnClickListener() {
            @Override
            public void doPositiveClick(AlertDialogFragment fragment) {
                AuthenticationController.this.finish();
            }
        });

        // A dialog fragment cannot be committed after state is saved, so nothing is shown while
        // stopped.
        if (!activityStopped) {
            openEventErrorDialog.setCancelable(false);
            openEventErrorDialog.show(getSupportFragmentManager());
        }
    }

    private void unregisterEventDownloadBroadcastReceiver() {
        // Nulled after unregistering so the repeated calls from the receiver, onStop and finish do
        // nothing.
        if (broadcastReceiver != null) {
            LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(this);
            mgr.unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
    }
    @Override
    public void updateLockState() {
        ScreenLocker.updateLockState(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            // The action bar's up arrow behaves exactly like the back button.
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        AnalyticsEngine.logAuthMetrics(TrackedParameterValue.AUTH_ACTION_IGNORE);
        // When opened after an inactivity timeout, leaving also runs InactivityTimeoutTask in the
        // background.
        if (inactivityTimeout) {
            new InactivityTimeoutTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    protected void handleHubCallback(Uri cccallback) {
        // Dismiss fragment first
        final FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
        final Fragment fragment = this.getSupportFragmentManager().findFragmentById(R.id.container);
        transaction.remove(fragment);
        transaction.commit();
        // if callback is missing, return user to app without logging them in.
        if (cccallback == null) {
            returnToApp(false);
        } else {
            String authMethod = cccallback.getQueryParameter("auth_method");
            String code = cccallback.getQueryParameter("code");
            String eventOid = Event.getSelectedEventOid();
            // compareTo equal to 0 is an exact match; a null action makes both flags false, so the
            // callback falls through to returnToApp(true).
            boolean isAuthorizing = authenticationAction != null && authenticationAction.compareTo("login") == 0;
            boolean isSigningUp = authenticationAction != null && authenticationAction.compareTo("signup") == 0;

            // For example, action "login" with code "x" goes to HubCallbackTask, as does a sign-up
            // with no code; a sign-up whose auth_method is the app's own method and which carries
            // a code returns immediately as logged in.
            if ((isAuthorizing && code != null) // valid login
                    ||
                    (isAuthorizing && eventOid != null && User.getInstance().hasProfileForEvent(eventOid)) // attempted login but they already have a profile
                    ||
                    ( isSigningUp && authMethod != null && authMethod.compareTo("pelnenix") != 0) // sign up with sso and not pelnenix username and password
                    ||
                    ( isSigningUp && code == null) // sign up and not pelnenix username and password, with what appears to be an error message

            ) {
                // Handle the callback in the background
                new HubCallbackTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cccallback);
            } else {
                // No background work is needed, so the caller gets RESULT_OK at once.
                returnToApp(true);
            }
        }
    }

    /**
     * Callback to indicate that a AuthWebViewFragment started a GET request to a url.
     */
    public void didStartGetRequest() {
        // Show loading dialog
        showProgressDialog(null);
    }

    /**
     * Callback to indicate that a AuthWebViewFragment finished a GET request to a url.
     *
     * @param isSuccess Indicates whether the GET request completed successfully or failed.
     */
    public void didFinishGetRequest(boolean isSuccess) {
        // A failed request shows a toast and then returns with RESULT_CANCELED.
        hideProgressDialog();

        if (!isSuccess) {
            Toast.makeText(this, com.pelnenix.bearing.R.string.authentication_error_toast, Toast.LENGTH_SHORT).show();
        }

        returnToApp(isSuccess);
    }

    private void prepareEventToLaunch(final String eventOid) {
        // A null id does nothing and leaves the preparing flag as it was.
        if (eventOid != null) {
            // Set before the permission prompt so that recreation or a stop during the prompt
            // still restarts preparation in onStart.
            isPreparingLaunchEvent = true;

            if (NetworkAvailabilityCheck.isNetworkAvailable()) {
                PermissionDelegate task = new PermissionDelegate(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) {
                    @Override
                    public void onPermissionGranted() {
                        // The receiver is registered before the task starts so that a fast result
                        // or failure broadcast is not missed.
                        registerEventDownloadBroadcastReceiver();
                        // Prepare the event after a short delay
                        Handler handler = new Handler();
                        // EventPrepareTask starts 300 ms after the grant instead of immediately.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                new EventPrepareTask(AuthenticationController.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, eventOid);
                            }
                        }, 300);
                    }
                };
                // Request code 34 ties the result back through onRequestPermissionsResult; the
                // rationale text is formatted with the app's display name.
                getPermissionManager().requestPermission(34, Manifest.permission.WRITE_EXTERNAL_STORAGE,task,String.format(getString(com.pelnenix.bearing.R.string.event_download_permission_request_message), getString(com.pelnenix.bearing.R.string.app_display_name)));

            } else if (!activityStopped) {
                SimpleAlertDialogBuilder.showCheckConnectivityForAuthDialog(this);
            }
        }
    }

    final void sendEventPrepareFailedBroadcast(String eventOid) {
        // Uses the same action and extra key that the receiver filters on, so a local failure
        // takes the same path as a service error: the progress view is hidden and the failure
        // dialog is shown.
        Intent intent = new Intent("com.pelnenix.event.DownloadError");
        intent.putExtra("EventDownloadService.Extra.EventOid", eventOid);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    protected void sendMessageToEventDownloadService(String eventOid) {
        // If the service is not connected yet the request is dropped without any broadcast.
        if (eventDownloadService != null) {
            EventDownloadRequest.Builder builder = new EventDownloadRequest.Builder();
            builder.taskType(EventDownloadService.TASK_DOWNLOAD).isUserInitiated(true).eventOid(eventOid);
            // what and the request both carry TASK_DOWNLOAD; the request object travels as the
            // message's obj.
            Message msg = Message.obtain(null, EventDownloadService.TASK_DOWNLOAD, builder.build());
            try {
                eventDownloadService.send(msg);
            } catch (RemoteException e) {
                sendEventPrepareFailedBroadcast(eventOid);
                CCLogger.warn(TAG, "Encounter error when trying to send preparing event message to event download service" + e.getMessage());
            }
        }
    }

    public void returnToApp(boolean loggedIn) {
        // Remember that first load has passed
        PreferencesHelper.setIsFirstLoad(false);

        // Reset / initialize auth action
        authenticationAction = null;

        // Set the final Activity result
        setResult(loggedIn ? Activity.RESULT_OK : Activity.RESULT_CANCELED);

        // For example, logged in with selectedEventOid "42" while "7" is selected: the event is
        // downloaded and the activity stays open; if "42" is already selected, it takes the else
        // branch and finishes.
        if (loggedIn && ApplicationSettings.isFeatureEnabled("login_update") && selectedEventOid != null && !selectedEventOid.equals(Event.getSelectedEventOid())) {
            prepareEventToLaunch(selectedEventOid);
        } else {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {

                // An optional follow-up link from the caller is opened before finishing, in both
                // the logged-in and cancelled cases.
                String nxUrl = bundle.getString("nx_url_to_open_next");
                if (!TextUtils.isEmpty(nxUrl)) {
                    IntentBuilder intentBuilder = new IntentBuilder();
                    Intent intent = intentBuilder.buildBaseActivityIntentFromNxUrl(this, nxUrl);
                    startActivity(intent);
                }

            }

            // The login action is recorded only for a successful login tied to an event.
            if (loggedIn && !TextUtils.isEmpty(selectedEventOid)) {
                registerPlayerAction(PlayerAction.TriggerName.SIGNUP_LOGIN);
            }

            finish();
        }
    }

    @Override
    public void finish() {
        // Removes the receiver on every finish path, including those that never go through onStop.
        unregisterEventDownloadBroadcastReceiver();
        super.finish();
    }

    @Override
    public PermissionManager getPermissionManager() {
        // Null if onCreate took the no-network branch, since the manager is only created when a
        // network is available.
        return permissionManager;
    }
}
