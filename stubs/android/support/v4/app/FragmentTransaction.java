// Stand-in for the Android support library's FragmentTransaction (android.support.v4.app).
package android.support.v4.app;

import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A set of fragment adds, replaces and removes, run together on the main thread after {@link #commit()};
 * one put on the back stack is undone by {@link FragmentManager#popBackStack()}.
 */
public class FragmentTransaction {
    private static final int OP_ADD = 1;
    private static final int OP_REPLACE = 2;
    private static final int OP_REMOVE = 3;
    private static final int OP_DETACH = 4;
    private static final int OP_ATTACH = 5;

    private final FragmentManager mManager;
    private final List<Op> mOps = new ArrayList<>();
    private final List<Op> mExecuted = new ArrayList<>();
    private boolean mAddToBackStack;
    private boolean mCommitted;
    int mBackStackId = -1;

    private static class Op {
        final int mCommand;
        final Fragment mFragment;

        Op(int command, Fragment fragment) {
            mCommand = command;
            mFragment = fragment;
        }
    }

    FragmentTransaction(FragmentManager manager) {
        mManager = manager;
    }

    public FragmentTransaction add(int containerViewId, Fragment fragment) {
        return add(containerViewId, fragment, null);
    }

    public FragmentTransaction add(int containerViewId, Fragment fragment, String tag) {
        return op(OP_ADD, fragment, containerViewId, null, tag);
    }

    /** Adds a fragment whose view goes straight into the given container (used by the pager adapter). */
    FragmentTransaction add(ViewGroup container, Fragment fragment) {
        return op(OP_ADD, fragment, container.getId(), container, null);
    }

    public FragmentTransaction replace(int containerViewId, Fragment fragment) {
        return op(OP_REPLACE, fragment, containerViewId, null, null);
    }

    public FragmentTransaction remove(Fragment fragment) {
        mOps.add(new Op(OP_REMOVE, fragment));
        return this;
    }

    /** Takes the fragment's view down; the fragment stays with its manager until attached again. */
    public FragmentTransaction detach(Fragment fragment) {
        mOps.add(new Op(OP_DETACH, fragment));
        return this;
    }

    /** Adds a detached fragment again; one still added stays as it is. */
    public FragmentTransaction attach(Fragment fragment) {
        mOps.add(new Op(OP_ATTACH, fragment));
        return this;
    }

    public FragmentTransaction addToBackStack(String name) {
        mAddToBackStack = true;
        return this;
    }

    /** Schedules the transaction; returns its back stack id, or -1 if it is not put on the back stack. */
    public int commit() {
        if (mCommitted) {
            throw new IllegalStateException("commit already called");
        }
        mCommitted = true;
        if (mAddToBackStack) {
            mBackStackId = mManager.allocBackStackId();
        }
        mManager.enqueue(this::run);
        return mBackStackId;
    }

    private FragmentTransaction op(int command, Fragment fragment, int containerId, ViewGroup container, String tag) {
        fragment.mContainerId = containerId;
        fragment.mContainer = container;
        if (tag != null) {
            fragment.mTag = tag;
        }
        mOps.add(new Op(command, fragment));
        return this;
    }

    private void run() {
        for (Op op : mOps) {
            if (op.mCommand == OP_REPLACE) {
                for (Fragment old : mManager.addedIn(op.mFragment.mContainerId)) {
                    if (old != op.mFragment) {
                        execute(new Op(OP_REMOVE, old));
                    }
                }
            }
            execute(new Op(op.mCommand == OP_REPLACE ? OP_ADD : op.mCommand, op.mFragment));
        }
        if (mAddToBackStack) {
            mManager.addToBackStack(this);
        }
    }

    private void execute(Op op) {
        if (op.mCommand == OP_ATTACH && mManager.getFragments().contains(op.mFragment)) {
            return;
        }
        if (op.mCommand == OP_ADD || op.mCommand == OP_ATTACH) {
            mManager.addFragment(op.mFragment);
        } else {
            mManager.removeFragment(op.mFragment, mAddToBackStack || op.mCommand == OP_DETACH);
        }
        mExecuted.add(op);
    }

    /** Undoes the executed operations, last first. */
    void reverse() {
        for (int i = mExecuted.size() - 1; i >= 0; i--) {
            Op op = mExecuted.get(i);
            if (op.mCommand == OP_ADD || op.mCommand == OP_ATTACH) {
                mManager.removeFragment(op.mFragment, false);
            } else {
                mManager.addFragment(op.mFragment);
            }
        }
    }
}
