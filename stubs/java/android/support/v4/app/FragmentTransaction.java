package android.support.v4.app;

import java.util.ArrayList;

/**
 * Stand-in for the support library's FragmentTransaction: a list of add/replace/remove operations
 * that its FragmentManager runs after commit, and undoes when popped from the back stack.
 */
public class FragmentTransaction {

    public static final int TRANSIT_FRAGMENT_OPEN = 0x1000 | 1;

    private static final int OP_ADD = 1;
    private static final int OP_REPLACE = 2;
    private static final int OP_REMOVE = 3;

    private static final class Op {
        final int cmd;
        final Fragment fragment;
        final ArrayList<Fragment> removed = new ArrayList<>();

        Op(int cmd, Fragment fragment) {
            this.cmd = cmd;
            this.fragment = fragment;
        }
    }

    private final FragmentManager mManager;
    private final ArrayList<Op> mOps = new ArrayList<>();
    private boolean mAddToBackStack;
    private String mName;
    private boolean mCommitted;

    FragmentTransaction(FragmentManager manager) {
        mManager = manager;
    }

    /** Adds a fragment without a container (no view in the activity), found by its tag. */
    public FragmentTransaction add(Fragment fragment, String tag) {
        return doAddOp(0, fragment, tag, OP_ADD);
    }

    public FragmentTransaction add(int containerViewId, Fragment fragment) {
        return doAddOp(containerViewId, fragment, null, OP_ADD);
    }

    public FragmentTransaction add(int containerViewId, Fragment fragment, String tag) {
        return doAddOp(containerViewId, fragment, tag, OP_ADD);
    }

    public FragmentTransaction replace(int containerViewId, Fragment fragment) {
        return doAddOp(containerViewId, fragment, null, OP_REPLACE);
    }

    public FragmentTransaction replace(int containerViewId, Fragment fragment, String tag) {
        return doAddOp(containerViewId, fragment, tag, OP_REPLACE);
    }

    public FragmentTransaction remove(Fragment fragment) {
        mOps.add(new Op(OP_REMOVE, fragment));
        return this;
    }

    private FragmentTransaction doAddOp(int containerViewId, Fragment fragment, String tag, int cmd) {
        // The support library throws IllegalStateException when the fragment already has a
        // different tag or container id, and IllegalArgumentException when replace is given
        // container id 0; this stub overwrites the tag and ids without a check and lets a zero id
        // pass.
        if (tag != null) {
            fragment.mTag = tag;
        }
        if (containerViewId != 0) {
            fragment.mContainerId = containerViewId;
            fragment.mFragmentId = containerViewId;
        }
        mOps.add(new Op(cmd, fragment));
        return this;
    }

    public FragmentTransaction addToBackStack(String name) {
        mAddToBackStack = true;
        mName = name;
        return this;
    }

    /** Transition animations are not played here. */
    public FragmentTransaction setTransition(int transit) {
        return this;
    }

    /** Custom animations are not played here. */
    public FragmentTransaction setCustomAnimations(int enter, int exit) {
        return this;
    }

    /** Schedules the transaction on the main looper; returns its back-stack index or -1. */
    public int commit() {
        // Unlike the support library, whose commit throws IllegalStateException once the
        // activity's state has been saved, this stub makes no state-loss check, so
        // commitAllowingStateLoss behaves the same as commit.
        if (mCommitted) {
            throw new IllegalStateException("commit already called");
        }
        mCommitted = true;
        mManager.enqueueAction(new Runnable() {
            @Override
            public void run() {
                execute();
            }
        });
        return mAddToBackStack ? mManager.mNextBackStackIndex++ : -1;
    }

    public int commitAllowingStateLoss() {
        return commit();
    }

    void execute() {
        for (Op op : mOps) {
            switch (op.cmd) {
                case OP_ADD:
                    mManager.addFragment(op.fragment);
                    break;
                case OP_REPLACE:
                    for (Fragment old : new ArrayList<>(mManager.mAdded)) {
                        if (old != op.fragment && old.mContainerId == op.fragment.mContainerId) {
                            op.removed.add(old);
                            mManager.removeFragment(old, mAddToBackStack);
                        }
                    }
                    mManager.addFragment(op.fragment);
                    break;
                case OP_REMOVE:
                    mManager.removeFragment(op.fragment, mAddToBackStack);
                    break;
                default:
                    break;
            }
        }
        if (mAddToBackStack) {
            mManager.mBackStack.add(this);
        }
    }

    void popFromBackStack() {
        for (int i = mOps.size() - 1; i >= 0; i--) {
            Op op = mOps.get(i);
            switch (op.cmd) {
                case OP_ADD:
                    mManager.removeFragment(op.fragment, false);
                    break;
                case OP_REPLACE:
                    mManager.removeFragment(op.fragment, false);
                    for (Fragment old : op.removed) {
                        mManager.addFragment(old);
                    }
                    break;
                case OP_REMOVE:
                    mManager.addFragment(op.fragment);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public String toString() {
        return "FragmentTransaction{" + mName + ", " + mOps.size() + " ops}";
    }
}
