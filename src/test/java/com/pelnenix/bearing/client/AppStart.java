package com.pelnenix.bearing.client;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.support.v7.widget.SearchView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsSpinner;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.app.Dialog;

import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.hub.HubServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start: runs the app under Robolectric as Android would. It starts the hub stand-in, points
 * the app's hub setting at it, launches the manifest's launcher activity (or, with
 * {@code -Dnx.url=nx://...}, the screen that the app's IntentBuilder opens for that URL), follows
 * each activity the app starts (the one it covers is paused and stopped, and resumed when the new
 * one finishes) and runs the services they start, and for each screen saves a PNG under
 * target/screens/ and prints its visible texts (a screen that finishes at once, such as the launcher, is only named). An intent for
 * another app (mail, dialer, browser) is printed and not followed.
 * <p>
 * With {@code -Dtap=TEXT} it then taps the nearest clickable view showing TEXT (or described by
 * it, as an image is) on the last screen or its dialog (or the list item holding it, or the menu item titled TEXT), runs the services
 * that starts and follows the activities they lead to; TEXT|TEXT2… taps one after another, and a
 * step HINT=VALUE types VALUE into the visible text field whose hint is HINT; a step long:TEXT
 * long-presses the view showing TEXT, and a step Back (with no "Back" shown) presses back. A step naming an item
 * of a visible spinner's list selects that item, as opening the spinner and tapping the item would, and a step
 * Enter presses the keyboard's action key in the field typed into last. After each step it
 * prints the toast and the dialog that the app showed. With {@code -Dlogin=EMAIL:PASSWORD} it does
 * what a WebView would on a screen that loads a page into one: it fetches the page from the hub
 * stand-in, fills the sign-in form, submits it, follows the redirects and hands each URL it would
 * load next to the WebView's own WebViewClient. A page that the app posts to a WebView is sent
 * and its answer's status and title printed. With {@code -Dsearch=TERM} it types TERM into the
 * last screen's search field and shows the result as one more screen. A tap step Back presses
 * back, and the screen below comes up again.
 * <p>
 * With {@code -Dpush=JSON} it does what the SNS push service does on a device: once the app's push
 * service (PushNotificationService, started when an event opens) has registered, it broadcasts
 * pushMessageReceived with the JSON's fields as the message to the app, and prints each
 * notification that the app posts. A tap of a posted notification's title selects it (before
 * the screen is searched, as the user opens the notification shade), and the start follows the
 * screen it opens. With {@code -Daccount=NAME} the device has one account of that name (as a
 * person's device has the accounts added in its settings), to which contacts can be exported.
 * <p>
 * {@code mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false [-Dnx.url=nx://...] [-Dtap=...] [-Dlogin=...] [-Dsearch=...] [-Dpush=JSON] [-Daccount=NAME]}
 * <p>
 * Not named *Test, so that the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationDelegate.class, qualifiers = "w411dp-h731dp-xhdpi", shadows = AppStart.PostingWebView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /**
     * A relative path, resolved against the working directory, which under Maven is the module
     * root.
     */
    private static final File SCREENS = new File("target/screens");
    /**
     * Caps each follow() call at ten passes, so activities that keep starting one another cannot
     * loop forever.
     */
    private static final int MAX_SCREENS = 10;

    /** The activities shown, the top one first. */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<ActivityController<? extends Activity>>();
    /** The intent that started each activity in the stack, with its request code. */
    private final Deque<IntentForResult> started = new ArrayDeque<IntentForResult>();
    /**
     * Counts the screens saved and numbers the PNG files from 01.
     */
    private int screen;
    /**
     * ShadowToast counts every toast of the run, so only a rise above this count means a new
     * toast.
     */
    private int toastsSeen;
    /**
     * The dialogs and notifications already printed, so that report() prints each one only once.
     */
    private final List<Dialog> dialogsSeen = new ArrayList<Dialog>();
    private final List<Notification> notificationsSeen = new ArrayList<Notification>();
    /** The -Dpush message, until the app's push service has registered for it. */
    private JSONObject pendingPush;
    /**
     * The WebViews already signed in to, so -Dlogin fills each form only once.
     */
    private final List<WebView> signedIn = new ArrayList<WebView>();

    /** A WebView whose {@code postUrl} is kept, so that the start can send what the app posts. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * Kept until browse() sends it, then cleared so the same post is not sent twice.
         */
        private String postedUrl;
        private byte[] postedData;

        /**
         * Replaces the real postUrl, so nothing is loaded until browse() sends it.
         */
        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedUrl = url;
            postedData = postData;
        }
    }

    @Test
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, and the chosen base URL is read back below.
        HubServer hub = HubServer.start(0);
        // Set before any activity starts so the app uses the test hub. The finally block clears it
        // so later tests do not.
        System.setProperty(ApplicationSettings.HUB_BASE_URL, hub.getBaseUrl());
        System.setProperty(ApplicationSettings.MESSAGING_BASE_URL, hub.getBaseUrl() + "/messaging");
        System.setProperty(ApplicationSettings.SESSION_SURVEY_URL, hub.getBaseUrl() + "/" + HubServer.SURVEY_PATH);
        System.out.println("hub stand-in at " + hub.getBaseUrl());
        try {
            SCREENS.mkdirs();
            Application app = RuntimeEnvironment.getApplication();
            String account = System.getProperty("account");
            if (account != null && !account.isEmpty()) {
                // The device's one account, as the system's account settings would hold it.
                shadowOf(AccountManager.get(app)).addAccount(new Account(account, "com.example"));
            }
            String nxUrl = System.getProperty("nx.url");
            // With -Dnx.url, the IntentBuilder's intent is followed; otherwise the manifest's
            // launcher intent is.
            Intent intent = nxUrl != null && !nxUrl.isEmpty()
                    ? new IntentBuilder().buildBaseActivityIntentFromNxUrl(app, nxUrl)
                    : app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());

            String push = System.getProperty("push");
            // The push is kept pending; report() sends it once a receiver for the push broadcast
            // is registered.
            pendingPush = push == null || push.isEmpty() ? null : new JSONObject(push);
            // Request code -1 means the first activity is not started for a result.
            Activity activity = follow(new IntentForResult(intent, -1, null));

            String taps = System.getProperty("tap");
            EditText typed = null;
            // Steps are split on '|'. An empty or missing -Dtap gives no steps.
            for (String tap : taps == null || taps.isEmpty() ? new String[0] : taps.split("\\|")) {
                // Stops once no activity is left to tap on.
                if (activity == null) {
                    break;
                }
                boolean longPress = tap.startsWith("long:");
                tap = longPress ? tap.substring("long:".length()) : tap;
                // A step containing '=' is first tried as HINT=VALUE. When no field has that hint,
                // it is looked up as text instead.
                EditText field = tap.contains("=") ? findHint(activity, tap.substring(0, tap.indexOf('='))) : null;
                // An open dialog covers the screen, so its views are searched instead of the
                // activity's.
                View target = findText(shownDialog() != null ? shownDialog().getWindow().getDecorView() : activity.getWindow().getDecorView(), tap);
                // Menu items and spinners are tried only when no view shows the text, so the view
                // tree wins.
                MenuItem item = target == null ? findMenuItem(activity, tap) : null;
                AbsSpinner spinner = target == null && item == null ? findSpinner(activity.getWindow().getDecorView(), tap) : null;
                // Checked for every step and handled first, as if the shade were opened before the
                // screen is searched.
                StatusBarNotification posted = findNotification(tap);
                if (posted != null) {
                    System.out.println("selecting notification \"" + tap + "\"");
                    // An auto-cancel notification is removed when selected, as on a device, so its
                    // title is not found again.
                    if ((posted.getNotification().flags & Notification.FLAG_AUTO_CANCEL) != 0) {
                        notificationManager().cancel(posted.getTag(), posted.getId());
                    }
                    // Sending the content intent does what tapping the notification would.
                    posted.getNotification().contentIntent.send();
                    activity = follow(runStartedServices(activity));
                } else if (field != null) {
                    System.out.println("typing \"" + tap.substring(tap.indexOf('=') + 1) + "\" into [" + field.getHint() + "]");
                    field.setText(tap.substring(tap.indexOf('=') + 1));
                    typed = field;
                    // Typing starts no activity, so only the looper is settled.
                    settle();
                } else if (spinner != null) {
                    System.out.println("selecting \"" + tap + "\"");
                    // Selecting by position fires the spinner's listener, as a pick from its open
                    // list would.
                    spinner.setSelection(spinnerItem(spinner, tap));
                    activity = follow(runStartedServices(activity));
                } else if (target == null && item == null && "Enter".equals(tap) && typed != null) {
                    System.out.println("pressing the keyboard's action key in [" + typed.getHint() + "]");
                    // Sends the action the field declares in its IME options, for example
                    // IME_ACTION_SEARCH, masked from the other flags.
                    typed.onEditorAction(typed.getImeOptions() & EditorInfo.IME_MASK_ACTION);
                    activity = follow(runStartedServices(activity));
                } else if (target == null && item == null && "Back".equals(tap)) {
                    System.out.println("pressing back");
                    activity.onBackPressed();
                    // With no intent, follow() pops this activity if back finished it, or shows it
                    // again if not.
                    activity = follow(null);
                } else if (target == null && item == null) {
                    System.out.println("no \"" + tap + "\" on " + activity.getClass().getSimpleName());
                } else {
                    System.out.println((longPress ? "long-pressing \"" : "tapping \"") + tap + "\"");
                    // A long press always goes to a view, because menu items get no long press
                    // here.
                    if (longPress && target != null) {
                        target.performLongClick();
                    } else if (target != null) {
                        click(target, tap);
                    } else {
                        shadowOf(activity).clickMenuItem(item.getItemId());
                    }
                    activity = follow(runStartedServices(activity));
                }
                // Prints what the step produced, even when it did nothing.
                report();
            }

            String search = System.getProperty("search");
            if (activity != null && search != null && !search.isEmpty()) {
                // The first SearchView in the tree is used.
                SearchView searchView = find(activity.getWindow().getDecorView(), SearchView.class);
                if (searchView == null) {
                    System.out.println("no search field on " + activity.getClass().getSimpleName());
                } else {
                    // submit true sends the query as the keyboard's search key would.
                    searchView.setQuery(search, true);
                    settle();
                    // The suffix marks the search result in the file name.
                    show(activity, "-search");
                }
            }
        } finally {
            // Runs even when a step throws, so the hub is stopped and the properties are cleared.
            hub.stop();
            System.clearProperty(ApplicationSettings.HUB_BASE_URL);
            System.clearProperty(ApplicationSettings.MESSAGING_BASE_URL);
            System.clearProperty(ApplicationSettings.SESSION_SURVEY_URL);
        }
    }

    /**
     * Starts each activity from the intent on, the way the system would, until one starts no
     * other; shows each one that stays. With no intent, the screen that is now on top (the last
     * one again, or the one below it when it finished) is shown.
     *
     * The one below a finished activity gets its result, when it asked for one.
     *
     * @return the activity on top, or null when none is left
     */
    private Activity follow(IntentForResult next) throws Exception {
        // Each pass handles one intent. The loop ends early once the top activity starts nothing
        // and stays.
        for (int count = 0; count < MAX_SCREENS; count++) {
            // Reports first, so a pending push is tried on every pass and earlier output appears
            // before the next screen.
            report();
            Intent intent = next == null ? null : next.intent;
            // An image pick started for a result is answered at once with the test image, instead
            // of being dropped as another app's intent.
            if (intent != null && Intent.ACTION_GET_CONTENT.equals(intent.getAction()) && String.valueOf(intent.getType()).startsWith("image/") && next.requestCode >= 0) {
                // answered as the image picker would, with a small image of the test resources
                Uri picked = Uri.parse("content://media/external/images/media/picked-photo.png");
                // The content resolver serves the test file under that URI, so the app can open
                // the picked image.
                shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(picked, new FileInputStream("src/test/resources/picked-photo.png"));
                System.out.println("image picker: picks " + picked);
                // The result goes to the activity that asked for it, which is the top of the
                // stack.
                shadowOf(stack.peek().get()).receiveResult(intent, Activity.RESULT_OK, new Intent().setData(picked));
                settle();
                intent = null;
            }
            // Implicit intents and other packages' activities are only printed, and the stack is
            // left as it is.
            if (intent != null && (intent.getComponent() == null
                    || !intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName()))) {
                System.out.println("not followed (another app's): " + intent.getAction() + " " + intent.getDataString());
                intent = null;
            }
            // Pops every finished activity, as the system would. Each one's starting intent is
            // popped with it, so the two deques stay the same size.
            while (!stack.isEmpty() && stack.peek().get().isFinishing()) {
                Activity finished = stack.pop().pause().stop().destroy().get();
                IntentForResult request = started.pop();
                // When a new activity comes next, the one below stays stopped rather than being
                // resumed only to pause again.
                if (intent == null && !stack.isEmpty()) {
                    stack.peek().restart();
                    // Only a start with a request code of 0 or more gets the finished activity's
                    // result, as with startActivityForResult.
                    if (request.requestCode >= 0) {
                        shadowOf(stack.peek().get()).receiveResult(request.intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
                    }
                    stack.peek().resume();
                    settle();
                }
            }
            if (intent != null) {
                // The covered activity is paused and stopped before the new one is set up, in the
                // system's order.
                if (!stack.isEmpty()) {
                    stack.peek().pause().stop();
                }
                // The component is set here, because intents without one were dropped above.
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                System.out.println("starting " + intent);
                // Pushed together with its activity, which keeps started and stack the same size.
                started.push(next);
                stack.push(Robolectric.buildActivity(type, intent).setup());
                settle();
                // Services started while the activity was set up run before the screen is shown,
                // so their data has loaded.
                runServices(stack.peek().get());
            }
            if (stack.isEmpty()) {
                return null;
            }
            Activity activity = stack.peek().get();
            if (activity.isFinishing()) {
                // a screen that hands on at once (the launcher) is never seen
                System.out.println("== " + activity.getClass().getName() + " finished at once");
            } else {
                show(activity, "");
                // A WebView that posted or signed in may lead on to another activity, so this
                // waits up to 60 s for it.
                if (browse(activity)) {
                    await(activity, true);
                }
            }
            // The activity's next start, if any, drives the next pass.
            next = nextStarted(activity);
            // A finished activity with nothing new still loops, so the one below it comes up on
            // the next pass.
            if (next == null && !activity.isFinishing()) {
                return activity;
            }
        }
        // All ten passes are used up, so this returns whatever is on top.
        return stack.isEmpty() ? null : stack.peek().get();
    }

    /**
     * Runs the services the activity started, the way the system would, and lets the app's
     * background work finish; with a service started, it waits (at most 60 s) for the activity
     * to start another or to finish.
     *
     * @return the activity the screen started, or null
     */
    private IntentForResult runStartedServices(Activity activity) throws Exception {
        settle();
        // Waits up to 60 s only when a service ran; otherwise the activity is checked once.
        await(activity, runServices(activity) > 0);
        return nextStarted(activity);
    }

    /**
     * Runs the services started so far, the way the system would; waits (at most 60 s each) for
     * an IntentService to finish its work.
     *
     * @return how many were started
     */
    private static int runServices(Activity activity) throws Exception {
        Intent service;
        int id = 0;
        // Drains the started-service queue, so each started service runs once.
        while ((service = shadowOf(activity).getNextStartedService()) != null) {
            System.out.println("starting service " + service);
            Class<? extends Service> type = Class.forName(service.getComponent().getClassName()).asSubclass(Service.class);
            // Each service of this call gets its own start id, counting from 1.
            Service running = Robolectric.buildService(type, service).create().startCommand(0, ++id).get();
            long deadline = System.currentTimeMillis() + 60000;
            // An IntentService works on its own thread and stops itself when done. Other services
            // are left running after startCommand.
            while (running instanceof IntentService && !shadowOf(running).isStoppedBySelf() && System.currentTimeMillis() < deadline) {
                settle();
            }
        }
        // One more settle lets results posted by the finished services reach the main thread.
        if (id > 0) {
            settle();
        }
        return id;
    }

    /** The activity started last, with its request code (-1 when it was started for no result). */
    private static IntentForResult nextStarted(Activity activity) {
        // Pops the plain queue too, so the two started-activity queues stay in step. The
        // for-result entry carries the request code.
        shadowOf(activity).getNextStartedActivity();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private static void await(Activity activity, boolean services) throws InterruptedException {
        settle();
        // With services false the deadline is now, so the loop is skipped after one settle. An
        // activity already starting another or finishing also ends the wait.
        long deadline = System.currentTimeMillis() + (services ? 60000 : 0);
        while (shadowOf(activity).peekNextStartedActivity() == null && !activity.isFinishing() && System.currentTimeMillis() < deadline) {
            settle();
        }
    }

    /**
     * Does what the WebView on the screen would do with what the app gave it: a posted page is
     * sent and its answer printed; with -Dlogin, a loaded page's sign-in form is filled and
     * submitted. Each URL that the WebView would load next goes to its WebViewClient first.
     *
     * @return whether the WebView was used
     */
    private boolean browse(Activity activity) throws Exception {
        WebView webView = find(activity.getWindow().getDecorView(), WebView.class);
        PostingWebView web = webView == null ? null : (PostingWebView) Shadow.extract(webView);
        String login = System.getProperty("login");
        // A post wins over a login. The URL is cleared so the next pass does not send it again.
        if (web != null && web.postedUrl != null) {
            String url = web.postedUrl;
            web.postedUrl = null;
            System.out.println("web view posts to " + url);
            load(webView, url, web.postedData);
            return true;
        } else if (web != null && web.getLastLoadedUrl() != null && login != null && !login.isEmpty() && !signedIn.contains(webView)) {
            signedIn.add(webView);
            String url = web.getLastLoadedUrl();
            // Prints only the part before the first ':'.
            System.out.println("web view loads " + url + ", signing in as " + login.substring(0, login.indexOf(':')));
            String page = load(webView, url, null);
            // Takes the first form on the page. A page the client took over comes back null and
            // has no form.
            Matcher form = Pattern.compile("<form[^>]*action=\"([^\"]*)\"[^>]*>(.*?)</form>", Pattern.DOTALL).matcher(page == null ? "" : page);
            if (form.find()) {
                StringBuilder data = new StringBuilder();
                Matcher input = Pattern.compile("<input([^>]*)>").matcher(form.group(2));
                while (input.find()) {
                    String name = attribute(input.group(1), "name");
                    // The email field gets the part before the first ':' and a password field gets
                    // the rest. For example, EMAIL:pa:ss gives the password "pa:ss". Other inputs
                    // keep their own value.
                    String value = "email".equals(name) ? login.substring(0, login.indexOf(':'))
                            : "password".equals(attribute(input.group(1), "type")) ? login.substring(login.indexOf(':') + 1)
                            : attribute(input.group(1), "value");
                    // Form-encoded in page order; a missing value is sent empty.
                    data.append(data.length() > 0 ? "&" : "").append(URLEncoder.encode(name, "UTF-8")).append('=')
                            .append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
                }
                // The form action is resolved against the page URL, so a relative action works.
                load(webView, URI.create(url).resolve(form.group(1)).toString(), data.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Returns true even without a form, so follow() still waits for what the page starts.
            return true;
        }
        return false;
    }

    private static String attribute(String attributes, String name) {
        // Matches only double-quoted name="..." attributes. &amp; is replaced last so that an
        // escaped entity such as &amp;lt; stays "&lt;".
        Matcher m = Pattern.compile("\\b" + name + "=\"([^\"]*)\"").matcher(attributes);
        return m.find() ? m.group(1).replace("&quot;", "\"").replace("&lt;", "<").replace("&amp;", "&") : null;
    }

    /**
     * Loads the URL (a POST when data is given) as the WebView would, following redirects; each
     * redirect goes to the WebView's client first, which may take it over.
     *
     * @return the page, or null when the client took a redirect over
     */
    private static String load(WebView webView, String url, byte[] data) throws Exception {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        while (true) {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Redirects are followed here by hand so that each one can be offered to the
            // WebViewClient.
            connection.setInstanceFollowRedirects(false);
            if (data != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(data);
                }
            }
            int status = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            // A 3xx response with a Location header goes to the resolved URL as a GET and drops
            // the posted body.
            if (status / 100 == 3 && location != null) {
                url = URI.create(url).resolve(location).toString();
                data = null;
                System.out.println("web view is sent to " + url);
                // A client that overrides the URL takes it over, and the page is not loaded.
                if (client != null && client.shouldOverrideUrlLoading(webView, url)) {
                    return null;
                }
                continue;
            }
            // Error statuses read the error stream, which may be null; the page then counts as
            // empty.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String page = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // Prints whichever of title or h1 comes first in the page; the log is its only use.
            Matcher title = Pattern.compile("<(title|h1)>(.*?)</\\1>", Pattern.DOTALL).matcher(page);
            System.out.println("web view shows " + status + " \"" + (title.find() ? title.group(2) : "") + "\" from " + url);
            // onPageFinished fires only for the final page, not for redirects.
            if (client != null) {
                client.onPageFinished(webView, url);
            }
            return page;
        }
    }

    /**
     * Does what the SNS push service does on a device: broadcasts the message (the JSON's fields
     * as strings) to the app, once its push service (started when an event opens) takes it.
     */
    private void push(JSONObject message) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Bundle data = new Bundle();
        for (Iterator<String> keys = message.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Every field goes in as a string, because getString converts numbers and booleans.
            data.putString(key, message.getString(key));
        }
        Intent broadcast = new Intent("pushMessageReceived").addCategory(app.getPackageName()).putExtra("bundlePushMessage", data);
        // Until the app's push service registers its receiver the message stays pending, and
        // report() retries it.
        if (!shadowOf(app).hasReceiverForIntent(broadcast)) {
            return;
        }
        // Cleared before sending; otherwise the report() below would push the same message again.
        pendingPush = null;
        System.out.println("push " + message);
        app.sendBroadcast(broadcast);
        settle();
        report();
    }

    private static NotificationManager notificationManager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static StatusBarNotification findNotification(String title) {
        for (StatusBarNotification posted : notificationManager().getActiveNotifications()) {
            // The whole title must match exactly, and the first match wins.
            if (title.equals(posted.getNotification().extras.getString(Notification.EXTRA_TITLE))) {
                return posted;
            }
        }
        return null;
    }

    /** Prints the toast, the dialogs and the notifications that the app has shown since the last time. */
    private void report() throws Exception {
        // Each report retries a pending push, so the push goes out at the first report after the
        // service registers.
        if (pendingPush != null) {
            push(pendingPush);
        }
        for (StatusBarNotification posted : notificationManager().getActiveNotifications()) {
            if (!notificationsSeen.contains(posted.getNotification())) {
                notificationsSeen.add(posted.getNotification());
                System.out.println("notification: " + posted.getNotification().extras.getString(Notification.EXTRA_TITLE)
                        + ": " + posted.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
        // Only the latest toast's text is printed, even if several were shown since the last
        // report.
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Only dialogs still showing are printed; one that has already closed is not.
            if (dialog.isShowing() && !dialogsSeen.contains(dialog)) {
                dialogsSeen.add(dialog);
                System.out.println("dialog: " + visibleTexts(dialog.getWindow().getDecorView(), new ArrayList<String>()));
            }
        }
    }

    private static Dialog shownDialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // The last shown dialog that is still showing, which is the one on top.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    /**
     * Taps the view where a finger would: a link with the text opens, a row of a list is clicked
     * as the list's item, and otherwise the nearest clickable view that holds it takes the click.
     */
    private static void click(View view, String text) {
        // A tapped link runs its span's onClick, as a tap on linked text does.
        if (link(view, text) != null) {
            link(view, text).onClick(view);
            return;
        }
        // Walks up from the view. A row of an AdapterView gets an item click rather than a view
        // click, as a list's own touch handling gives.
        for (View child = view; child.getParent() instanceof View; child = (View) child.getParent()) {
            if (child.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) child.getParent();
                int position = list.getPositionForView(child);
                list.performItemClick(child, position, list.getItemIdAtPosition(position));
                return;
            }
            if (child.isClickable()) {
                child.performClick();
                return;
            }
        }
        // Nothing up the tree is clickable, so the view itself gets the click.
        view.performClick();
    }

    private static MenuItem findMenuItem(Activity activity, String title) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        // Only visible top-level items with an exact title match are found; submenus are not
        // searched.
        for (int i = 0; menu != null && i < menu.size(); i++) {
            if (menu.getItem(i).isVisible() && menu.getItem(i).getTitle() != null && title.contentEquals(menu.getItem(i).getTitle())) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** A visible spinner with an item showing the text in its list (which is not in the view tree until it opens). */
    private static AbsSpinner findSpinner(View root, String text) {
        List<AbsSpinner> spinners = new ArrayList<AbsSpinner>();
        collect(root, AbsSpinner.class, spinners);
        for (AbsSpinner spinner : spinners) {
            if (spinner.isShown() && spinnerItem(spinner, text) >= 0) {
                return spinner;
            }
        }
        return null;
    }

    private static int spinnerItem(AbsSpinner spinner, String text) {
        for (int i = 0; spinner.getAdapter() != null && i < spinner.getCount(); i++) {
            // Drop-down views are built from the adapter because the open list is not in the view
            // tree. Only TextView items can match.
            View view = spinner.getAdapter().getDropDownView(i, null, spinner);
            if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
                return i;
            }
        }
        return -1;
    }

    private static EditText findHint(Activity activity, String hint) {
        // As with taps, a shown dialog is searched instead of the activity.
        Dialog dialog = shownDialog();
        List<EditText> fields = new ArrayList<EditText>();
        collect(dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView(), EditText.class, fields);
        for (EditText field : fields) {
            if (field.isShown() && field.getHint() != null && hint.contentEquals(field.getHint())) {
                return field;
            }
        }
        return null;
    }

    /** The link in the text view that shows the text, or the one link of a view showing only it. */
    private static ClickableSpan link(View view, String text) {
        if (!(view instanceof TextView) || !(((TextView) view).getText() instanceof Spanned)) {
            return null;
        }
        Spanned spanned = (Spanned) ((TextView) view).getText();
        ClickableSpan[] links = spanned.getSpans(0, spanned.length(), ClickableSpan.class);
        for (ClickableSpan link : links) {
            if (text.contentEquals(spanned.subSequence(spanned.getSpanStart(link), spanned.getSpanEnd(link)))) {
                return link;
            }
        }
        // Otherwise a text holding exactly one link matches when the whole text equals the step.
        return links.length == 1 && text.contentEquals(spanned) ? links[0] : null;
    }

    private static View findText(View view, String text) {
        // A shown view matches by its whole text, by a link within it, or by its content
        // description, as an image is found.
        if (view.isShown() && (view instanceof TextView && (text.contentEquals(((TextView) view).getText()) || link(view, text) != null)
                || text.contentEquals(String.valueOf(view.getContentDescription())))) {
            return view;
        }
        // Depth-first in child order, so the first match in the tree wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Runs the main looper until it and the AsyncTask pool have stayed idle for a while (at most
     * 20 s), so that background loads and their results have arrived.
     */
    private static void settle() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long deadline = System.currentTimeMillis() + 20000;
        int quiet = 0;
        // Needs 20 quiet checks in a row, 25 ms apart, which is about 0.5 s of idleness. Any work
        // resets the count.
        while (quiet < 20 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
            boolean idle = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle();
            quiet = idle ? quiet + 1 : 0;
        }
        // A final idle runs anything posted after the last check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Saves the screen as target/screens/NN-Activity.png and prints its visible texts. */
    private void show(Activity activity, String suffix) throws Exception {
        int number = ++screen;
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // For example, screen 3 of MainActivity with the suffix -search gives
        // 03-MainActivity-search.png.
        File file = new File(SCREENS, String.format("%02d-%s%s.png", number, activity.getClass().getSimpleName(), suffix));
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen " + number + ": " + activity.getClass().getName() + " -> " + file);
        for (String text : visibleTexts(root, new ArrayList<String>())) {
            System.out.println("   " + text);
        }
    }

    private static List<String> visibleTexts(View view, List<String> texts) {
        // Hidden views and all their children are skipped.
        if (!view.isShown()) {
            return texts;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            if (textView.getText().length() > 0) {
                texts.add(textView.getText().toString());
            } else if (view instanceof EditText && textView.getHint() != null) {
                texts.add("[" + textView.getHint() + "]");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                visibleTexts(group.getChildAt(i), texts);
            }
        }
        return texts;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        List<T> found = new ArrayList<T>();
        collect(view, type, found);
        // The first match in depth-first order.
        return found.isEmpty() ? null : found.get(0);
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), type, found);
        }
    }
}
