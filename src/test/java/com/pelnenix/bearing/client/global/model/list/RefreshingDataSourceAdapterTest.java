/*
 * Checks how RefreshingDataSourceAdapter reacts to a Model's load state. setModel starts a load
 * only for a model that was never loaded. The shared loading view is visible while a load runs and
 * gone after didFinishLoad or cancel. The loaded state survives writeToParcel and readFromParcel.
 * ListModel counts its loadWithMore calls and leaves finishing a load to the test, while Adapter
 * gives a getView that renders nothing.
 */
package com.pelnenix.bearing.client.global.model.list;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * The model's load states as RefreshingDataSourceAdapter sees them.
 */
@RunWith(RobolectricTestRunner.class)
public class RefreshingDataSourceAdapterTest {

    /** A model whose loads are finished by the test. */
    static class ListModel extends Model<List<String>> {
        final List<String> rows = new ArrayList<String>();
        int loads;

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int position) {
            return rows.get(position);
        }

        @Override
        public void loadWithMore(boolean more) {
            loads++;
            // didStartLoad puts the model into the loading state, as the first test asserts.
            didStartLoad();
        }
    }

    static class Adapter extends RefreshingDataSourceAdapter {
        Adapter(View loadingView) {
            super(loadingView);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // No test renders rows, so handing back convertView is enough.
            return convertView;
        }
    }

    /**
     * JUnit makes a new test instance for each test, so every test gets its own loading view and
     * adapter.
     */
    private final View loadingView = new View(RuntimeEnvironment.getApplication());
    private final Adapter adapter = new Adapter(loadingView);

    @Test
    public void aModelThatWasNeverLoadedIsLoadedWhenSet() {
        ListModel model = new ListModel();

        adapter.setModel(model);

        assertEquals(1, model.loads);
        assertEquals(Model.ModelState.loading, model.getState());
    }

    @Test
    public void aLoadedModelIsShownAsItIs() {
        ListModel model = new ListModel();
        // The model is already loaded when it is set, so the adapter must not call loadWithMore.
        model.didFinishLoad();

        adapter.setModel(model);

        assertEquals(0, model.loads);
    }

    @Test
    public void theLoadingViewShowsWhileTheModelLoads() {
        adapter.setModel(new ListModel());

        assertEquals(View.VISIBLE, loadingView.getVisibility());
    }

    @Test
    public void theLoadingViewHidesWhenTheLoadFinishes() {
        ListModel model = new ListModel();
        adapter.setModel(model);

        // The row is added before finishing, so the adapter finds it when it reacts to the
        // finished load.
        model.rows.add("Anna");
        model.didFinishLoad();

        assertEquals(View.GONE, loadingView.getVisibility());
        // The adapter reads item 0 through the model.
        assertEquals("Anna", adapter.getItem(0));
    }

    @Test
    public void cancellingALoadHidesTheLoadingViewAndNeedsAReload() {
        ListModel model = new ListModel();
        adapter.setModel(model);

        // Cancelling a running load leaves the model in needsReload rather than loaded.
        model.cancel();

        assertEquals(View.GONE, loadingView.getVisibility());
        assertEquals(Model.ModelState.needsReload, model.getState());
    }

    @Test
    public void theStateSurvivesTheParcel() {
        ListModel model = new ListModel();
        model.didFinishLoad();
        android.os.Parcel parcel = android.os.Parcel.obtain();
        model.writeToParcel(parcel, 0);
        // Writing leaves the parcel's position at its end, so it is rewound before reading.
        parcel.setDataPosition(0);

        // A fresh model is restored so that only the parcel can supply the loaded state.
        ListModel restored = new ListModel();
        restored.readFromParcel(parcel);

        assertEquals(Model.ModelState.loaded, restored.getState());
    }
}
