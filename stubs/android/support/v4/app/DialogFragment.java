// Stand-in for the Android support library's DialogFragment (android.support.v4.app).
package android.support.v4.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

/**
 * A fragment shown as a dialog: the dialog comes from {@link #onCreateDialog}, holds the view of
 * {@link #onCreateView} if there is one, shows while the fragment is started and removes the fragment when dismissed.
 */
public class DialogFragment extends Fragment implements DialogInterface.OnDismissListener {
    private Dialog mDialog;
    private boolean mDismissed;
    private int mBackStackId = -1;

    public int show(FragmentTransaction transaction, String tag) {
        mDismissed = false;
        transaction.add(0, this, tag);
        mBackStackId = transaction.commit();
        return mBackStackId;
    }

    public void dismiss() {
        if (mDismissed) {
            return;
        }
        mDismissed = true;
        if (mDialog != null) {
            mDialog.dismiss();
        }
        if (mFragmentManager == null) {
            return;
        }
        if (mBackStackId >= 0) {
            mFragmentManager.popBackStack(mBackStackId);
        } else {
            mFragmentManager.beginTransaction().remove(this).commit();
        }
    }

    public Dialog getDialog() {
        return mDialog;
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getActivity());
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mDialog != null) {
            mDialog.show();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mDialog != null) {
            mDialog.hide();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mDialog != null) {
            mDismissed = true;
            mDialog.dismiss();
            mDialog = null;
        }
    }

    /** The dialog is made before the view, which goes into it. */
    @Override
    LayoutInflater onGetLayoutInflater() {
        mDialog = onCreateDialog(null);
        mDialog.setOnDismissListener(this);
        return LayoutInflater.from(mDialog.getContext());
    }

    @Override
    void placeView(ViewGroup container) {
        mDialog.setContentView(mView);
    }
}
