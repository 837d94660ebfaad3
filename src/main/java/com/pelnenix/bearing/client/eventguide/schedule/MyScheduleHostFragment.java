package com.pelnenix.bearing.client.eventguide.schedule;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import mobile.appr0Xok3vFUX.R;

/**
 * The My Schedule screen (nx://mySchedule): the parent of the {@link MyScheduleFragment} page.
 * The page starts the add-appointment screen through its parent, so the result arrives here and is
 * handed on to the page. The page counts as selected each time the screen resumes.
 */
public class MyScheduleHostFragment extends Fragment {
    @SuppressWarnings("unused")
    private static final String TAG = MyScheduleHostFragment.class.getSimpleName();

    private static final String PAGE_TAG = "myScheduleFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout pageContainer = new FrameLayout(getActivity());
        pageContainer.setId(R.id.schedule_page_container);
        return pageContainer;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getPage() == null) {
            MyScheduleFragment page = new MyScheduleFragment();
            page.setArguments(getArguments());
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.schedule_page_container, page, PAGE_TAG)
                    .commit();
            // Added now, so that the page is there when the screen resumes.
            getChildFragmentManager().executePendingTransactions();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        getActivity().setTitle(R.string.side_nav_my_items_my_schedule);
    }

    @Override
    public void onResume() {
        super.onResume();
        MyScheduleFragment page = getPage();
        if (page != null) {
            page.onPageSelected();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        MyScheduleFragment page = getPage();
        if (page != null) {
            page.onActivityResult(requestCode, resultCode, data);
        }
    }

    private MyScheduleFragment getPage() {
        return (MyScheduleFragment) getChildFragmentManager().findFragmentByTag(PAGE_TAG);
    }
}
