package android.support.v4.app;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the support library's FragmentManager: runs the transactions of one activity (or
 * of one parent fragment's children), moves its fragments through their lifecycle with the host,
 * puts their views into their containers and keeps the back stack.
 */
public class FragmentManager {

    final FragmentActivity mActivity;
    final Fragment mParent;
    final ArrayList<Fragment> mAdded = new ArrayList<>();
    /** Added fragments plus removed ones kept (without views) for the back stack. */
    final ArrayList<Fragment> mActive = new ArrayList<>();
    final ArrayList<FragmentTransaction> mBackStack = new ArrayList<>();
    private final ArrayList<Runnable> mPendingActions = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mExecScheduled;
    private boolean mExecuting;
    int mCurState = Fragment.INITIALIZING;
    int mNextBackStackIndex;

    private final Runnable mExecCommit = new Runnable() {
        @Override
        public void run() {
            synchronized (mPendingActions) {
                mExecScheduled = false;
            }
            execPendingActions();
        }
    };

    FragmentManager(FragmentActivity activity, Fragment parent) {
        mActivity = activity;
        mParent = parent;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(this);
    }

    /** Runs the committed transactions now instead of on the next main-looper turn. */
    public boolean executePendingTransactions() {
        return execPendingActions();
    }

    public Fragment findFragmentById(int id) {
        for (int i = mAdded.size() - 1; i >= 0; i--) {
            if (mAdded.get(i).mFragmentId == id) {
                return mAdded.get(i);
            }
        }
        for (int i = mActive.size() - 1; i >= 0; i--) {
            if (mActive.get(i).mFragmentId == id) {
                return mActive.get(i);
            }
        }
        return null;
    }

    public Fragment findFragmentByTag(String tag) {
        if (tag == null) {
            return null;
        }
        for (int i = mAdded.size() - 1; i >= 0; i--) {
            if (tag.equals(mAdded.get(i).mTag)) {
                return mAdded.get(i);
            }
        }
        for (int i = mActive.size() - 1; i >= 0; i--) {
            if (tag.equals(mActive.get(i).mTag)) {
                return mActive.get(i);
            }
        }
        return null;
    }

    public int getBackStackEntryCount() {
        return mBackStack.size();
    }

    /** Undoes the last back-stack transaction now; false when the back stack is empty. */
    public boolean popBackStackImmediate() {
        execPendingActions();
        if (mBackStack.isEmpty()) {
            return false;
        }
        mBackStack.remove(mBackStack.size() - 1).popFromBackStack();
        return true;
    }

    /**
     * Commits are queued at any time; the support library throws IllegalStateException for a
     * commit after the state is saved (unless state loss is allowed) or after the activity is
     * destroyed.
     */
    void enqueueAction(Runnable action) {
        synchronized (mPendingActions) {
            mPendingActions.add(action);
            if (!mExecScheduled) {
                mExecScheduled = true;
                mHandler.post(mExecCommit);
            }
        }
    }

    boolean execPendingActions() {
        // The support library throws IllegalStateException on recursive entry or off the main
        // thread; this stub returns false while already executing and does not check the thread.
        if (mExecuting) {
            return false;
        }
        boolean didSomething = false;
        mExecuting = true;
        try {
            while (true) {
                Runnable action;
                synchronized (mPendingActions) {
                    if (mPendingActions.isEmpty()) {
                        break;
                    }
                    action = mPendingActions.remove(0);
                }
                action.run();
                didSomething = true;
            }
        } finally {
            mExecuting = false;
        }
        return didSomething;
    }

    void addFragment(Fragment f) {
        // Adding a fragment that is already added is ignored here; the support library throws
        // IllegalStateException for it.
        if (!mActive.contains(f)) {
            mActive.add(f);
        }
        if (!mAdded.contains(f)) {
            mAdded.add(f);
        }
        f.mAdded = true;
        moveToState(f, mCurState);
        if (f.mHasMenu && f.mMenuVisible && f.mState >= Fragment.CREATED) {
            mActivity.supportInvalidateOptionsMenu();
        }
    }

    /** Takes the fragment out of its container; kept for the back stack, or destroyed. */
    void removeFragment(Fragment f, boolean keepForBackStack) {
        mAdded.remove(f);
        f.mAdded = false;
        if (f.mHasMenu && f.mMenuVisible && f.mState >= Fragment.CREATED) {
            mActivity.supportInvalidateOptionsMenu();
        }
        if (keepForBackStack) {
            moveToState(f, Fragment.CREATED);
        } else {
            moveToState(f, Fragment.INITIALIZING);
            mActive.remove(f);
        }
    }

    void moveToState(Fragment f, int newState) {
        if (!f.mAdded && newState > Fragment.CREATED) {
            newState = Fragment.CREATED;
        }
        if (f.mState < newState) {
            if (f.mState == Fragment.INITIALIZING) {
                f.mActivity = mActivity;
                f.mParentFragment = mParent;
                f.mFragmentManager = this;
                // The lifecycle callbacks are called without the support library's check that each
                // override calls through to super, so no SuperNotCalledException is raised.
                f.onAttach((android.content.Context) mActivity);
                f.onCreate(f.mSavedFragmentState);
                f.mState = Fragment.CREATED;
                dispatchChild(f);
            }
            if (f.mState == Fragment.CREATED && newState > Fragment.CREATED) {
                Bundle saved = f.mSavedFragmentState;
                ViewGroup container = null;
                if (f.mContainerId != 0) {
                    container = findContainer(f.mContainerId);
                    if (container == null) {
                        throw new IllegalArgumentException("No view found for id 0x"
                                + Integer.toHexString(f.mContainerId) + " for fragment " + f);
                    }
                }
                f.mContainer = container;
                View view = f.onCreateView(f.getLayoutInflater(saved), container, saved);
                f.mView = view;
                if (view != null) {
                    if (container != null) {
                        container.addView(view);
                    }
                    f.onViewCreated(view, saved);
                }
                f.onActivityCreated(saved);
                f.mSavedFragmentState = null;
                f.mState = Fragment.ACTIVITY_CREATED;
                dispatchChild(f);
            }
            if (f.mState == Fragment.ACTIVITY_CREATED && newState > Fragment.ACTIVITY_CREATED) {
                f.onStart();
                f.mState = Fragment.STARTED;
                if (f.mLoaderManager != null) {
                    f.mLoaderManager.doStart();
                    f.mLoaderManager.doReportStart();
                }
                dispatchChild(f);
            }
            if (f.mState == Fragment.STARTED && newState > Fragment.STARTED) {
                f.onResume();
                f.mState = Fragment.RESUMED;
                dispatchChild(f);
            }
        } else if (f.mState > newState) {
            if (f.mState == Fragment.RESUMED && newState < Fragment.RESUMED) {
                dispatchChild(f, Fragment.STARTED);
                f.onPause();
                f.mState = Fragment.STARTED;
            }
            if (f.mState == Fragment.STARTED && newState < Fragment.STARTED) {
                dispatchChild(f, Fragment.ACTIVITY_CREATED);
                f.onStop();
                if (f.mLoaderManager != null) {
                    f.mLoaderManager.doStop();
                }
                f.mState = Fragment.ACTIVITY_CREATED;
            }
            if (f.mState == Fragment.ACTIVITY_CREATED && newState < Fragment.ACTIVITY_CREATED) {
                dispatchChild(f, Fragment.CREATED);
                f.onDestroyView();
                if (f.mLoaderManager != null) {
                    f.mLoaderManager.doReportNextStart();
                }
                if (f.mView != null && f.mContainer != null) {
                    f.mContainer.removeView(f.mView);
                }
                f.mView = null;
                f.mContainer = null;
                f.mState = Fragment.CREATED;
            }
            if (f.mState == Fragment.CREATED && newState < Fragment.CREATED) {
                dispatchChild(f, Fragment.INITIALIZING);
                f.onDestroy();
                if (f.mLoaderManager != null) {
                    f.mLoaderManager.doDestroy();
                    f.mLoaderManager = null;
                }
                f.onDetach();
                f.mState = Fragment.INITIALIZING;
                f.mActivity = null;
                f.mParentFragment = null;
                f.mFragmentManager = null;
                f.mChildFragmentManager = null;
            }
        }
    }

    private void dispatchChild(Fragment f) {
        dispatchChild(f, f.mState);
    }

    private void dispatchChild(Fragment f, int state) {
        if (f.mChildFragmentManager != null) {
            f.mChildFragmentManager.dispatchState(state);
        }
    }

    private ViewGroup findContainer(int id) {
        // Falls back to the activity's views when the parent fragment has no view or lacks the id;
        // in the support library a child manager looks only in its parent fragment's view.
        if (mParent != null && mParent.mView != null) {
            View v = mParent.mView.findViewById(id);
            if (v instanceof ViewGroup) {
                return (ViewGroup) v;
            }
        }
        View v = mActivity.findViewById(id);
        return v instanceof ViewGroup ? (ViewGroup) v : null;
    }

    /** Moves every fragment of this manager to the host's new state. */
    void dispatchState(int state) {
        mCurState = state;
        for (Fragment f : new ArrayList<>(mActive)) {
            moveToState(f, state);
        }
    }

    boolean dispatchCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        boolean show = false;
        for (Fragment f : new ArrayList<>(mAdded)) {
            if (f.mHasMenu && f.mMenuVisible) {
                show = true;
                f.onCreateOptionsMenu(menu, inflater);
            }
            if (f.mChildFragmentManager != null) {
                show |= f.mChildFragmentManager.dispatchCreateOptionsMenu(menu, inflater);
            }
        }
        return show;
    }

    boolean dispatchPrepareOptionsMenu(Menu menu) {
        boolean show = false;
        for (Fragment f : new ArrayList<>(mAdded)) {
            if (f.mHasMenu && f.mMenuVisible) {
                show = true;
                f.onPrepareOptionsMenu(menu);
            }
            if (f.mChildFragmentManager != null) {
                show |= f.mChildFragmentManager.dispatchPrepareOptionsMenu(menu);
            }
        }
        return show;
    }

    boolean dispatchOptionsItemSelected(MenuItem item) {
        for (Fragment f : new ArrayList<>(mAdded)) {
            if (f.mHasMenu && f.mMenuVisible && f.onOptionsItemSelected(item)) {
                return true;
            }
            if (f.mChildFragmentManager != null && f.mChildFragmentManager.dispatchOptionsItemSelected(item)) {
                return true;
            }
        }
        return false;
    }

    void dispatchLowMemory() {
        for (Fragment f : new ArrayList<>(mAdded)) {
            f.onLowMemory();
            if (f.mChildFragmentManager != null) {
                f.mChildFragmentManager.dispatchLowMemory();
            }
        }
    }

    /** Saves each added fragment (class, place, arguments, own state) for the activity's restore. */
    ArrayList<Bundle> saveAllState() {
        execPendingActions();
        ArrayList<Bundle> states = new ArrayList<>();
        // Saves only added fragments; removed fragments kept for the back stack, and the back
        // stack itself, are not saved, so after recreation the back stack is empty, whereas the
        // support library restores both.
        for (Fragment f : mAdded) {
            Bundle state = new Bundle();
            state.putString("class", f.getClass().getName());
            state.putInt("id", f.mFragmentId);
            state.putInt("container", f.mContainerId);
            state.putString("tag", f.mTag);
            state.putBundle("arguments", f.mArguments);
            Bundle own = new Bundle();
            f.onSaveInstanceState(own);
            state.putBundle("state", own);
            states.add(state);
        }
        return states;
    }

    /** Re-creates the fragments saved by saveAllState; they come up with the activity. */
    void restoreAllState(List<Bundle> states) {
        for (Bundle state : states) {
            Fragment f;
            try {
                f = (Fragment) Class.forName(state.getString("class"), true,
                        mActivity.getClassLoader()).getConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                // The support library reports this failure as Fragment.InstantiationException, not
                // IllegalStateException.
                throw new IllegalStateException("Unable to instantiate fragment " + state.getString("class"), e);
            }
            f.mFragmentId = state.getInt("id");
            f.mContainerId = state.getInt("container");
            f.mTag = state.getString("tag");
            f.mArguments = state.getBundle("arguments");
            f.mSavedFragmentState = state.getBundle("state");
            if (f.mSavedFragmentState != null) {
                f.mSavedFragmentState.setClassLoader(f.getClass().getClassLoader());
            }
            addFragment(f);
        }
    }
}
