// Stand-in for the Android design library's Snackbar (android.support.design.widget).
package android.support.design.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A bar with a message and an optional action, shown at the bottom of the screen's content view for its duration.
 * Its text and action views carry the app's ids snackbar_text and snackbar_action; one snackbar shows at a time.
 */
public class Snackbar {
    public static final int LENGTH_INDEFINITE = -2;
    public static final int LENGTH_SHORT = -1;
    private static final int SHORT_DURATION_MS = 1500;

    private static Snackbar sShown;

    private final ViewGroup mParent;
    private final LinearLayout mView;
    private final Button mAction;
    private final int mDuration;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mTimeout = this::dismiss;

    private Snackbar(ViewGroup parent, CharSequence text, int duration) {
        Context context = parent.getContext();
        mParent = parent;
        mDuration = duration;
        mView = new LinearLayout(context);
        mView.setBackgroundColor(0xFF323232);
        TextView textView = new TextView(context);
        textView.setId(appId(context, "snackbar_text"));
        textView.setTextColor(Color.WHITE);
        textView.setText(text);
        mView.addView(textView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        mAction = new Button(context);
        mAction.setId(appId(context, "snackbar_action"));
        mAction.setVisibility(View.GONE);
        mView.addView(mAction);
    }

    public static Snackbar make(View view, CharSequence text, int duration) {
        return new Snackbar(findParent(view), text, duration);
    }

    public static Snackbar make(View view, int resId, int duration) {
        return make(view, view.getResources().getText(resId), duration);
    }

    public Snackbar setAction(int resId, final View.OnClickListener listener) {
        mAction.setText(resId);
        mAction.setVisibility(listener != null ? View.VISIBLE : View.GONE);
        mAction.setOnClickListener(view -> {
            listener.onClick(view);
            dismiss();
        });
        return this;
    }

    public Snackbar setActionTextColor(int color) {
        mAction.setTextColor(color);
        return this;
    }

    public View getView() {
        return mView;
    }

    /**
     * The view is added at once, without the slide-in animation of the design library's Snackbar.
     */
    public void show() {
        if (sShown != null && sShown != this) {
            sShown.dismiss();
        }
        sShown = this;
        if (mView.getParent() == null) {
            ViewGroup.LayoutParams params = mParent instanceof FrameLayout
                    ? new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM)
                    : new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mParent.addView(mView, params);
        }
        mHandler.removeCallbacks(mTimeout);
        if (mDuration != LENGTH_INDEFINITE) {
            mHandler.postDelayed(mTimeout, mDuration == LENGTH_SHORT ? SHORT_DURATION_MS : mDuration);
        }
    }

    public void dismiss() {
        mHandler.removeCallbacks(mTimeout);
        if (mView.getParent() != null) {
            mParent.removeView(mView);
        }
        if (sShown == this) {
            sShown = null;
        }
    }

    /**
     * True only while the view is attached; the design library also counts a snackbar that is
     * waiting to be shown.
     */
    public boolean isShownOrQueued() {
        return mView.getParent() != null;
    }

    /** The screen's content view above the given view, else the topmost view group. */
    private static ViewGroup findParent(View view) {
        // A CoordinatorLayout on the way up is passed over here, whereas the design library's
        // Snackbar attaches to the first one it finds.
        ViewGroup fallback = null;
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v instanceof ViewGroup) {
                if (v.getId() == android.R.id.content) {
                    return (ViewGroup) v;
                }
                fallback = (ViewGroup) v;
            }
        }
        if (fallback == null) {
            throw new IllegalArgumentException("No suitable parent found from the given view");
        }
        return fallback;
    }

    private static int appId(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "id", context.getPackageName());
        return id != 0 ? id : View.NO_ID;
    }
}
