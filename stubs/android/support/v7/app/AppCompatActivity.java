// Stand-in for the Android support library's AppCompatActivity (android.support.v7.app).
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

/**
 * A fragment activity whose action bar is reached through {@link #getSupportActionBar()}.
 */
public class AppCompatActivity extends FragmentActivity {
    private ActionBar mActionBar;

    public ActionBar getSupportActionBar() {
        if (mActionBar == null) {
            mActionBar = new ActionBar(this);
        }
        return mActionBar;
    }
}
