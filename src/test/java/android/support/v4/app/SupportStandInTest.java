package android.support.v4.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The support-library stand-in under Robolectric: fragment transactions, lifecycle, back stack,
 * menus and results; DialogFragment; loaders; LocalBroadcastManager; action mode; Glide's fragment.
 */
@RunWith(RobolectricTestRunner.class)
public class SupportStandInTest {
    static final int CONTAINER = 0x7f7f0001;
    static final List<String> LOG = new ArrayList<>();

    public static class Host extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle b) {
            super.onCreate(b);
            FrameLayout f = new FrameLayout(this);
            f.setId(CONTAINER);
            setContentView(f);
        }
    }

    public static class LogFragment extends Fragment {
        String name;
        int results;
        public LogFragment() { this("r"); }
        LogFragment(String name) { this.name = name; }
        void log(String s) { LOG.add(name + ":" + s); }
        @Override public void onAttach(Context c) { super.onAttach(c); log("attachC"); }
        @Override public void onAttach(Activity a) { super.onAttach(a); log("attachA"); }
        @Override public void onCreate(Bundle b) { super.onCreate(b); setHasOptionsMenu(true); log("create" + (b != null ? b.getString("k") : "")); }
        @Override public View onCreateView(LayoutInflater i, ViewGroup c, Bundle b) { log("createView"); TextView t = new TextView(getContext()); t.setText(name); return t; }
        @Override public void onViewCreated(View v, Bundle b) { log("viewCreated"); }
        @Override public void onActivityCreated(Bundle b) { log("activityCreated"); }
        @Override public void onStart() { super.onStart(); log("start"); }
        @Override public void onResume() { log("resume"); }
        @Override public void onPause() { log("pause"); }
        @Override public void onStop() { super.onStop(); log("stop"); }
        @Override public void onDestroyView() { log("destroyView"); }
        @Override public void onDestroy() { log("destroy"); }
        @Override public void onDetach() { log("detach"); }
        @Override public void onSaveInstanceState(Bundle b) { b.putString("k", "saved"); }
        @Override public void onActivityResult(int rq, int rs, Intent d) { log("result" + rq + "/" + rs); }
        @Override public void onCreateOptionsMenu(Menu m, MenuInflater i) { m.add(0, 42, 0, name); log("menu"); }
        @Override public boolean onOptionsItemSelected(MenuItem item) { log("item" + item.getItemId()); return item.getItemId() == 42; }
    }

    public static class Dlg extends DialogFragment {
        @Override public Dialog onCreateDialog(Bundle b) {
            return new android.app.AlertDialog.Builder(getActivity()).setTitle("hello").create();
        }
    }

    public static class Provider extends ContentProvider {
        static final List<String> ROWS = new ArrayList<>();
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{"_id", "name"});
            synchronized (ROWS) { for (int i = 0; i < ROWS.size(); i++) c.addRow(new Object[]{i, ROWS.get(i)}); }
            return c;
        }
        @Override public Uri insert(Uri u, ContentValues v) {
            synchronized (ROWS) { ROWS.add(v.getAsString("name")); }
            getContext().getContentResolver().notifyChange(u, null);
            return u;
        }
        @Override public String getType(Uri u) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() { LOG.clear(); }

    static String life() { List<String> l = new ArrayList<>(LOG); l.removeIf(x -> x.endsWith(":menu")); return l.toString(); }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static void waitFor(java.util.function.BooleanSupplier c) throws Exception {
        for (int i = 0; i < 300 && !c.getAsBoolean(); i++) { Thread.sleep(10); idle(); }
        assertTrue("timed out", c.getAsBoolean());
    }

    @Test
    public void fragmentsFollowTransactionsLifecycleAndBackStack() {
        ActivityController<Host> ctl = Robolectric.buildActivity(Host.class).setup();
        Host act = ctl.get();
        FragmentManager fm = act.getSupportFragmentManager();
        LogFragment a = new LogFragment("a");
        fm.beginTransaction().add(CONTAINER, a, "a").commit();
        assertNull(fm.findFragmentByTag("a"));
        idle();
        assertEquals("[a:attachA, a:attachC, a:create, a:createView, a:viewCreated, a:activityCreated, a:start, a:resume]", life());
        assertSame(a, fm.findFragmentById(CONTAINER));
        assertEquals(CONTAINER, a.getId());
        assertTrue(a.isAdded());
        ViewGroup c = act.findViewById(CONTAINER);
        assertEquals(1, c.getChildCount());
        assertSame(a.getView(), c.getChildAt(0));

        LOG.clear();
        LogFragment b = new LogFragment("b");
        fm.beginTransaction().replace(CONTAINER, b, "b").addToBackStack("x").setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
        assertTrue(fm.executePendingTransactions());
        assertEquals(1, fm.getBackStackEntryCount());
        assertEquals("[a:pause, a:stop, a:destroyView, b:attachA, b:attachC, b:create, b:createView, b:viewCreated, b:activityCreated, b:start, b:resume]", life());
        assertSame(b.getView(), c.getChildAt(0));
        assertEquals(1, c.getChildCount());
        assertSame(a, fm.findFragmentByTag("a"));

        // options menu from both? only b is added now
        Menu menu = new PopupMenu(act, c).getMenu();
        LOG.clear();
        assertTrue(act.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu));
        assertEquals("[b:menu]", LOG.toString());
        assertTrue(act.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(42)));

        // activity result to the fragment
        LOG.clear();
        b.startActivityForResult(new Intent(act, Host.class), 7);
        ShadowActivity.IntentForResult r = shadowOf(act).getNextStartedActivityForResult();
        shadowOf(act).receiveResult(r.intent, Activity.RESULT_OK, new Intent());
        assertEquals("[b:result7/-1]", LOG.toString());

        LOG.clear();
        act.onBackPressed();
        assertEquals(0, fm.getBackStackEntryCount());
        assertFalse(act.isFinishing());
        assertEquals("[b:pause, b:stop, b:destroyView, b:destroy, b:detach, a:createView, a:viewCreated, a:activityCreated, a:start, a:resume]", life());
        assertNull(b.getActivity());
        assertSame(a.getView(), c.getChildAt(0));

        LOG.clear();
        ctl.pause().stop().destroy();
        assertEquals("[a:pause, a:stop, a:destroyView, a:destroy, a:detach]", life());
    }

    @Test
    public void fragmentsComeBackAfterRecreate() {
        ActivityController<Host> ctl = Robolectric.buildActivity(Host.class).setup();
        ctl.get().getSupportFragmentManager().beginTransaction().add(CONTAINER, new LogFragment(), "r").commit();
        idle();
        LOG.clear();
        ctl.recreate();
        Fragment f = ctl.get().getSupportFragmentManager().findFragmentByTag("r");
        assertNotNull(f);
        assertTrue(LOG.toString(), LOG.contains("r:createsaved"));
        assertSame(f.getView(), ((ViewGroup) ctl.get().findViewById(CONTAINER)).getChildAt(0));
    }

    @Test
    public void dialogFragmentShowsAndDismisses() {
        Host act = Robolectric.buildActivity(Host.class).setup().get();
        Dlg d = new Dlg();
        d.show(act.getSupportFragmentManager(), "dlg");
        idle();
        assertTrue(d.getDialog().isShowing());
        assertSame(d, act.getSupportFragmentManager().findFragmentByTag("dlg"));
        d.dismiss();
        idle();
        assertNull(act.getSupportFragmentManager().findFragmentByTag("dlg"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // dismissed by the user
        Dlg e = new Dlg();
        e.show(act.getSupportFragmentManager(), "e");
        idle();
        e.getDialog().cancel();
        idle();
        assertNull(act.getSupportFragmentManager().findFragmentByTag("e"));
    }

    @Test
    public void cursorLoaderLoadsAndReloadsOnChange() throws Exception {
        Robolectric.buildContentProvider(Provider.class).create("stub.test");
        Provider.ROWS.clear();
        Provider.ROWS.add("one");
        final Uri uri = Uri.parse("content://stub.test/rows");
        Host act = Robolectric.buildActivity(Host.class).setup().get();
        final List<Integer> counts = new ArrayList<>();
        final List<Cursor> cursors = new ArrayList<>();
        final int[] resets = {0};
        LogFragment f = new LogFragment("l");
        act.getSupportFragmentManager().beginTransaction().add(CONTAINER, f).commit();
        idle();
        LoaderManager.LoaderCallbacks<Cursor> cb = new LoaderManager.LoaderCallbacks<Cursor>() {
            public Loader<Cursor> onCreateLoader(int id, Bundle args) { return new CursorLoader(act, uri, null, null, null, null); }
            public void onLoadFinished(Loader<Cursor> l, Cursor c) { counts.add(c.getCount()); cursors.add(c); }
            public void onLoaderReset(Loader<Cursor> l) { resets[0]++; }
        };
        f.getLoaderManager().initLoader(5, null, cb);
        waitFor(() -> counts.size() == 1);
        assertEquals(1, (int) counts.get(0));
        ContentValues v = new ContentValues();
        v.put("name", "two");
        act.getContentResolver().insert(uri, v);
        waitFor(() -> counts.size() == 2);
        assertEquals(2, (int) counts.get(1));
        assertTrue(cursors.get(0).isClosed());
        // restart: new loader, old cursor closed after the new one delivered, no reset callback
        Loader<Cursor> old = f.getLoaderManager().getLoader(5);
        f.getLoaderManager().restartLoader(5, null, cb);
        waitFor(() -> counts.size() == 3);
        assertTrue(old.isReset());
        assertTrue(cursors.get(1).isClosed());
        assertEquals(0, resets[0]);
        f.getLoaderManager().destroyLoader(5);
        assertEquals(1, resets[0]);
        assertNull(f.getLoaderManager().getLoader(5));
    }

    @Test
    public void localBroadcastsReachMatchingReceivers() {
        Context ctx = org.robolectric.RuntimeEnvironment.getApplication();
        final List<String> got = new ArrayList<>();
        BroadcastReceiver r = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { got.add(i.getAction()); }
        };
        LocalBroadcastManager m = LocalBroadcastManager.getInstance(ctx);
        m.registerReceiver(r, new IntentFilter("x.y"));
        assertTrue(m.sendBroadcast(new Intent("x.y")));
        assertFalse(m.sendBroadcast(new Intent("x.z")));
        assertTrue(got.isEmpty());
        idle();
        assertEquals("[x.y]", got.toString());
        m.unregisterReceiver(r);
        assertFalse(m.sendBroadcast(new Intent("x.y")));
    }

    @Test
    public void supportActionModeWrapsFrameworkMode() {
        Host act = Robolectric.buildActivity(Host.class).setup().get();
        final List<String> log = new ArrayList<>();
        ActionMode mode = act.startSupportActionMode(new ActionMode.Callback() {
            public boolean onCreateActionMode(ActionMode m, Menu menu) { menu.add(0, 1, 0, "Delete"); log.add("create"); return true; }
            public boolean onPrepareActionMode(ActionMode m, Menu menu) { log.add("prepare"); return false; }
            public boolean onActionItemClicked(ActionMode m, MenuItem i) { return false; }
            public void onDestroyActionMode(ActionMode m) { log.add("destroy"); }
        });
        assertNotNull(mode);
        mode.setTitle("3 selected");
        mode.finish();
        assertTrue(log.toString(), log.contains("create") && log.contains("destroy"));
        assertNotNull(act.getSupportActionBar());
    }

    @Test
    public void glideAddsItsFragment() {
        Host act = Robolectric.buildActivity(Host.class).setup().get();
        assertNotNull(Glide.with(act));
        idle();
        assertNotNull(act.getSupportFragmentManager().findFragmentByTag("com.bumptech.glide.manager"));
        LogFragment f = new LogFragment("g");
        act.getSupportFragmentManager().beginTransaction().add(CONTAINER, f).commit();
        idle();
        assertNotNull(Glide.with(f));
        idle();
        assertNotNull(f.getChildFragmentManager().findFragmentByTag("com.bumptech.glide.manager"));
    }
}
