package com.pelnenix.bearing.client.eventguide.schedule;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.client.eventguide.myschedule.fragment.InvitationsFragment;

import mobile.appr0Xok3vFUX.R;

/**
 * The My Schedule screen (nx://mySchedule): the parent of two pages chosen by tabs, the
 * {@link MyScheduleFragment} page and the pending invitations ({@link InvitationsFragment}). The
 * schedule page starts the add-appointment screen through its parent, so the result arrives here and is
 * handed on to the page. The page counts as selected each time the screen resumes.
 */
public class MyScheduleHostFragment extends Fragment {
    @SuppressWarnings("unused")
    private static final String TAG = MyScheduleHostFragment.class.getSimpleName();

    private static final String PAGE_TAG = "myScheduleFragment";
    private static final String INVITATIONS_PAGE_TAG = "invitationsFragment";

    private View scheduleTab;
    private View invitationsTab;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_my_schedule_host, container, false);
        scheduleTab = root.findViewById(R.id.my_schedule_tab_schedule);
        invitationsTab = root.findViewById(R.id.my_schedule_tab_invitations);
        scheduleTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPage(false);
                // showPage has already executed the transaction, so the new page is in place to be
                // told it is selected.
                getPage().onPageSelected();
            }
        });
        invitationsTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPage(true);
            }
        });
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This runs only when neither page exists. After a restore, the child manager already
        // holds the page that was shown, and showing the schedule page here would replace it.
        if (getPage() == null && getChildFragmentManager().findFragmentByTag(INVITATIONS_PAGE_TAG) == null) {
            showPage(false);
        }
    }

    /**
     * Shows the schedule page or the invitations page in place of the other one; the tab of the
     * page shown is disabled.
     */
    private void showPage(boolean invitations) {
        Fragment page = invitations ? new InvitationsFragment() : new MyScheduleFragment();
        // Both pages receive the host's own arguments.
        page.setArguments(getArguments());
        getChildFragmentManager().beginTransaction()
                .replace(R.id.schedule_page_container, page, invitations ? INVITATIONS_PAGE_TAG : PAGE_TAG)
                .commit();
        // Added now, so that the page is there when the screen resumes.
        getChildFragmentManager().executePendingTransactions();
        // Only the other tab stays enabled, so tapping the tab of the page already shown cannot
        // rebuild it.
        scheduleTab.setEnabled(invitations);
        invitationsTab.setEnabled(!invitations);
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
            // The result is dropped while the invitations page is shown.
            page.onActivityResult(requestCode, resultCode, data);
        }
    }

    private MyScheduleFragment getPage() {
        // This is null while the invitations page is shown and before the first page is added.
        return (MyScheduleFragment) getChildFragmentManager().findFragmentByTag(PAGE_TAG);
    }
}
