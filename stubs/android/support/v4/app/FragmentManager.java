// Stand-in for the Android support library's FragmentManager (android.support.v4.app).
package android.support.v4.app;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the fragments of an activity (or of a parent fragment), runs their transactions on the main thread
 * and moves them through the lifecycle with their host.
 */
public class FragmentManager {
    private final FragmentActivity mHost;
    private final Fragment mParent;
    private final List<Fragment> mAdded = new ArrayList<>();
    private final List<Fragment> mActive = new ArrayList<>();
    private final List<FragmentTransaction> mBackStack = new ArrayList<>();
    private final List<Runnable> mPending = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mExecPending = this::executePendingTransactions;
    private int mState = Fragment.INITIALIZING;
    private int mNextBackStackId;
    private boolean mExecuting;

    FragmentManager(FragmentActivity host, Fragment parent) {
        mHost = host;
        mParent = parent;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(this);
    }

    public Fragment findFragmentById(int id) {
        // Searches only the added fragments, by container id. The support library also looks
        // through the active fragments, such as ones removed onto the back stack.
        for (int i = mAdded.size() - 1; i >= 0; i--) {
            if (mAdded.get(i).mContainerId == id) {
                return mAdded.get(i);
            }
        }
        return null;
    }

    public Fragment findFragmentByTag(String tag) {
        for (int i = mAdded.size() - 1; i >= 0; i--) {
            if (tag != null && tag.equals(mAdded.get(i).mTag)) {
                return mAdded.get(i);
            }
        }
        return null;
    }

    public List<Fragment> getFragments() {
        return new ArrayList<>(mAdded);
    }

    /** Undoes the last transaction put on the back stack, on the main thread. */
    public void popBackStack() {
        enqueue(() -> popUntil(-1));
    }

    void popBackStack(int backStackId) {
        enqueue(() -> popUntil(backStackId));
    }

    boolean popBackStackImmediate() {
        executePendingTransactions();
        if (mBackStack.isEmpty()) {
            return false;
        }
        popUntil(-1);
        return true;
    }

    int allocBackStackId() {
        return mNextBackStackId++;
    }

    void enqueue(Runnable action) {
        // Queues the action without checking whether the host's state was already saved. A commit
        // after onSaveInstanceState therefore runs without error here, whereas the support library
        // throws an IllegalStateException in that case.
        mPending.add(action);
        mHandler.post(mExecPending);
    }

    boolean executePendingTransactions() {
        // A nested call made while transactions run just returns false here. The support library
        // throws an IllegalStateException for that, and also when it is called off the main
        // thread, which this code does not check.
        if (mExecuting) {
            return false;
        }
        boolean executed = false;
        mExecuting = true;
        try {
            while (!mPending.isEmpty()) {
                mPending.remove(0).run();
                executed = true;
            }
        } finally {
            mExecuting = false;
        }
        return executed;
    }

    void addToBackStack(FragmentTransaction transaction) {
        mBackStack.add(transaction);
    }

    /** Pops back stack entries down to and including the one with the given id (-1: only the last one). */
    private void popUntil(int backStackId) {
        if (backStackId >= 0 && !hasBackStackEntry(backStackId)) {
            return;
        }
        while (!mBackStack.isEmpty()) {
            FragmentTransaction transaction = mBackStack.remove(mBackStack.size() - 1);
            transaction.reverse();
            if (backStackId < 0 || transaction.mBackStackId <= backStackId) {
                return;
            }
        }
    }

    private boolean hasBackStackEntry(int backStackId) {
        for (FragmentTransaction transaction : mBackStack) {
            if (transaction.mBackStackId == backStackId) {
                return true;
            }
        }
        return false;
    }

    void addFragment(Fragment fragment) {
        if (mAdded.contains(fragment)) {
            throw new IllegalStateException("Fragment already added: " + fragment);
        }
        mAdded.add(fragment);
        if (!mActive.contains(fragment)) {
            mActive.add(fragment);
        }
        moveToState(fragment, mState);
    }

    /** Removes a fragment; one kept for the back stack only loses its view. */
    void removeFragment(Fragment fragment, boolean keepForBackStack) {
        mAdded.remove(fragment);
        moveToState(fragment, keepForBackStack ? Math.min(mState, Fragment.CREATED) : Fragment.INITIALIZING);
    }

    /** Keeps the added fragments in the activity's saved state: class, tag, container and arguments. */
    void saveAll(Bundle outState) {
        // Only class, tag, container id and arguments are kept, onSaveInstanceState is not called,
        // and the back stack is not saved. The support library saves each fragment's full state
        // and the back stack.
        ArrayList<Bundle> saved = new ArrayList<>();
        for (Fragment fragment : mAdded) {
            Bundle state = new Bundle();
            state.putString("class", fragment.getClass().getName());
            state.putString("tag", fragment.mTag);
            state.putInt("id", fragment.mContainerId);
            state.putBundle("arguments", fragment.getArguments());
            saved.add(state);
        }
        outState.putParcelableArrayList("android:support:fragments", saved);
    }

    /** Adds the fragments of a saved state again, made anew from their class. */
    void restoreAll(Bundle savedInstanceState) {
        ArrayList<Bundle> saved = savedInstanceState == null ? null
                : savedInstanceState.getParcelableArrayList("android:support:fragments");
        for (int i = 0; saved != null && i < saved.size(); i++) {
            Bundle state = saved.get(i);
            try {
                Fragment fragment = (Fragment) Class.forName(state.getString("class")).getConstructor().newInstance();
                fragment.mTag = state.getString("tag");
                fragment.mContainerId = state.getInt("id");
                fragment.setArguments(state.getBundle("arguments"));
                addFragment(fragment);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot restore the fragment " + state.getString("class"), e);
            }
        }
    }

    List<Fragment> addedIn(int containerId) {
        List<Fragment> result = new ArrayList<>();
        for (Fragment fragment : mAdded) {
            if (fragment.mContainerId == containerId) {
                result.add(fragment);
            }
        }
        return result;
    }

    /** Moves the host to a lifecycle state, and its fragments with it. */
    void dispatch(int state) {
        mState = state;
        executePendingTransactions();
        for (Fragment fragment : new ArrayList<>(mActive)) {
            moveToState(fragment, mAdded.contains(fragment) ? state : Math.min(state, Fragment.CREATED));
        }
    }

    private FragmentActivity host() {
        return mParent != null ? mParent.mActivity : mHost;
    }

    private void moveToState(Fragment f, int target) {
        while (f.mState < target) {
            switch (f.mState) {
                case Fragment.INITIALIZING:
                    f.mActivity = host();
                    f.mFragmentManager = this;
                    f.onAttach(f.mActivity);
                    // onCreate always gets a null state here, also for fragments made by
                    // restoreAll. The support library passes the state it saved for the fragment.
                    f.onCreate(null);
                    break;
                case Fragment.CREATED:
                    ViewGroup container = f.mContainer != null ? f.mContainer : findContainer(f.mContainerId);
                    f.mView = f.onCreateView(f.onGetLayoutInflater(), container, null);
                    if (f.mView != null) {
                        f.placeView(container);
                        f.onViewCreated(f.mView, null);
                    }
                    f.onActivityCreated(null);
                    if (f.mView != null) {
                        f.onViewStateRestored(null);
                    }
                    break;
                case Fragment.ACTIVITY_CREATED:
                    f.onStart();
                    break;
                default:
                    f.onResume();
                    break;
            }
            f.mState++;
            if (f.mChildFragmentManager != null) {
                f.mChildFragmentManager.dispatch(f.mState);
            }
        }
        while (f.mState > target) {
            if (f.mChildFragmentManager != null) {
                f.mChildFragmentManager.dispatch(f.mState - 1);
            }
            switch (f.mState) {
                case Fragment.RESUMED:
                    f.onPause();
                    break;
                case Fragment.STARTED:
                    f.onStop();
                    break;
                case Fragment.ACTIVITY_CREATED:
                    f.onDestroyView();
                    if (f.mView != null && f.mView.getParent() instanceof ViewGroup) {
                        ((ViewGroup) f.mView.getParent()).removeView(f.mView);
                    }
                    f.mView = null;
                    break;
                default:
                    f.onDestroy();
                    f.onDetach();
                    f.mActivity = null;
                    f.mFragmentManager = null;
                    f.mChildFragmentManager = null;
                    mActive.remove(f);
                    break;
            }
            f.mState--;
        }
    }

    private ViewGroup findContainer(int containerId) {
        if (containerId == 0) {
            return null;
        }
        View view = null;
        if (mParent == null) {
            view = mHost.findViewById(containerId);
        } else if (mParent.mView != null) {
            view = mParent.mView.findViewById(containerId);
        }
        if (!(view instanceof ViewGroup)) {
            throw new IllegalArgumentException("No view group found for fragment container id 0x" + Integer.toHexString(containerId));
        }
        return (ViewGroup) view;
    }
}
