// Stand-in for the Android support library's ActionBar (android.support.v7.app).
package android.support.v7.app;

import android.app.Activity;
import android.view.View;

/**
 * Drives the platform action bar of its activity; while the activity's theme gives it none, the calls change nothing.
 */
public class ActionBar {
    private final Activity mActivity;

    /**
     * Each call goes through the platform bar of the activity. The support library's bar instead
     * draws its own views and does not use Activity.getActionBar.
     */
    ActionBar(Activity activity) {
        mActivity = activity;
    }

    public void setCustomView(View view) {
        android.app.ActionBar bar = mActivity.getActionBar();
        if (bar != null) {
            bar.setCustomView(view);
        }
    }

    public void setDisplayHomeAsUpEnabled(boolean enabled) {
        android.app.ActionBar bar = mActivity.getActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(enabled);
        }
    }

    public void setDisplayShowCustomEnabled(boolean enabled) {
        android.app.ActionBar bar = mActivity.getActionBar();
        if (bar != null) {
            bar.setDisplayShowCustomEnabled(enabled);
        }
    }

    public void setDisplayShowHomeEnabled(boolean enabled) {
        android.app.ActionBar bar = mActivity.getActionBar();
        if (bar != null) {
            bar.setDisplayShowHomeEnabled(enabled);
        }
    }

    public void setDisplayShowTitleEnabled(boolean enabled) {
        android.app.ActionBar bar = mActivity.getActionBar();
        if (bar != null) {
            bar.setDisplayShowTitleEnabled(enabled);
        }
    }

    public void setDisplayUseLogoEnabled(boolean enabled) {
        android.app.ActionBar bar = mActivity.getActionBar();
        if (bar != null) {
            bar.setDisplayUseLogoEnabled(enabled);
        }
    }

    public void setTitle(int resId) {
        android.app.ActionBar bar = mActivity.getActionBar();
        if (bar != null) {
            bar.setTitle(resId);
        }
    }
}
