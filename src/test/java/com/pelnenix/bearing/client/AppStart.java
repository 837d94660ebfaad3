package com.pelnenix.bearing.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.hub.HubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app under Robolectric as Android would. It starts the hub stand-in, points
 * the app's hub setting at it, launches the manifest's launcher activity (or, with
 * {@code -Dnx.url=nx://...}, the screen that the app's IntentBuilder opens for that URL), follows
 * each activity the app starts, and for each screen saves a PNG under target/screens/ and prints
 * its visible texts (a screen that finishes at once, such as the launcher, is only named). With
 * {@code -Dtap=TEXT} it then taps the view showing TEXT on the last screen, runs the services
 * that starts and follows the activities they lead to (TEXT|TEXT2… taps one after another); with {@code -Dsearch=TERM} it types TERM
 * into the last screen's search field and shows the result as one more screen.
 * <p>
 * {@code mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false [-Dnx.url=nx://...] [-Dtap=...] [-Dsearch=...]}
 * <p>
 * Not named *Test, so that the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationDelegate.class, qualifiers = "w411dp-h731dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    private static final File SCREENS = new File("target/screens");
    private static final int MAX_SCREENS = 10;

    @Test
    public void start() throws Exception {
        HubServer hub = HubServer.start(0);
        System.setProperty(ApplicationSettings.HUB_BASE_URL, hub.getBaseUrl());
        System.out.println("hub stand-in at " + hub.getBaseUrl());
        try {
            SCREENS.mkdirs();
            Application app = RuntimeEnvironment.getApplication();
            String nxUrl = System.getProperty("nx.url");
            Intent intent = nxUrl != null && !nxUrl.isEmpty()
                    ? new IntentBuilder().buildBaseActivityIntentFromNxUrl(app, nxUrl)
                    : app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());

            int[] screen = {0};
            Activity activity = follow(intent, screen, null);

            String taps = System.getProperty("tap");
            for (String tap : taps == null || taps.isEmpty() ? new String[0] : taps.split("\\|")) {
                View target = findText(activity.getWindow().getDecorView(), tap);
                if (target == null) {
                    System.out.println("no \"" + tap + "\" on " + activity.getClass().getSimpleName());
                } else {
                    System.out.println("tapping \"" + tap + "\"");
                    click(target);
                    activity = follow(runStartedServices(activity), screen, activity);
                }
            }

            String search = System.getProperty("search");
            if (activity != null && search != null && !search.isEmpty()) {
                SearchView searchView = find(activity.getWindow().getDecorView(), SearchView.class);
                if (searchView == null) {
                    System.out.println("no search field on " + activity.getClass().getSimpleName());
                } else {
                    searchView.setQuery(search, true);
                    settle();
                    show(activity, ++screen[0], "-search");
                }
            }
        } finally {
            hub.stop();
            System.clearProperty(ApplicationSettings.HUB_BASE_URL);
        }
    }

    /**
     * Starts each activity from the intent on, the way the system would, until one starts no
     * other; shows each one that stays.
     *
     * @return the last activity, or last when intent is null
     */
    private static Activity follow(Intent intent, int[] screen, Activity last) throws Exception {
        Activity activity = last;
        while (intent != null && screen[0] < MAX_SCREENS) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            System.out.println("starting " + intent);
            activity = Robolectric.buildActivity(type, intent).setup().get();
            settle();
            runServices(activity);
            if (activity.isFinishing()) {
                // a screen that hands on at once (the launcher) is never seen
                System.out.println("== " + activity.getClass().getName() + " finished at once");
            } else {
                show(activity, ++screen[0], "");
            }
            intent = shadowOf(activity).getNextStartedActivity();
        }
        return activity;
    }

    /**
     * Runs the services the activity started, the way the system would, and waits (at most 60 s)
     * for the activity to start another.
     *
     * @return the activity the screen started, or null
     */
    private static Intent runStartedServices(Activity activity) throws Exception {
        runServices(activity);
        long deadline = System.currentTimeMillis() + 60000;
        while (shadowOf(activity).peekNextStartedActivity() == null && System.currentTimeMillis() < deadline) {
            settle();
        }
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Runs the services started so far (and those they lead to), the way the system would. */
    private static void runServices(Activity activity) throws Exception {
        Intent service;
        int id = 0;
        while ((service = shadowOf(activity).getNextStartedService()) != null) {
            System.out.println("starting service " + service);
            Class<? extends Service> type = Class.forName(service.getComponent().getClassName()).asSubclass(Service.class);
            Service started = Robolectric.buildService(type, service).create().startCommand(0, ++id).get();
            // an IntentService works on its own thread and stops itself when done
            long deadline = System.currentTimeMillis() + 60000;
            while (started instanceof IntentService && !shadowOf(started).isStoppedBySelf() && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(25);
            }
            settle();
        }
    }

    /** Taps the view: a row of a list is clicked as the list's item. */
    private static void click(View view) {
        for (View child = view; child.getParent() instanceof View; child = (View) child.getParent()) {
            if (child.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) child.getParent();
                int position = list.getPositionForView(child);
                list.performItemClick(child, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        view.performClick();
    }

    private static View findText(View view, String text) {
        if (view.isShown() && (view instanceof TextView && text.contentEquals(((TextView) view).getText())
                || text.contentEquals(String.valueOf(view.getContentDescription())))) {
            return view;
        }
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
        while (quiet < 20 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
            boolean idle = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle();
            quiet = idle ? quiet + 1 : 0;
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Saves the screen as target/screens/NN-Activity.png and prints its visible texts. */
    private static void show(Activity activity, int number, String suffix) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(SCREENS, String.format("%02d-%s%s.png", number, activity.getClass().getSimpleName(), suffix));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen " + number + ": " + activity.getClass().getName() + " -> " + file);
        for (String text : visibleTexts(root, new ArrayList<String>())) {
            System.out.println("   " + text);
        }
    }

    private static List<String> visibleTexts(View view, List<String> texts) {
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
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
