// Stand-in for the Android support library's MenuItemCompat (android.support.v4.view).
package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

/**
 * Reaches a menu item's action bar placement and action view through the platform item.
 */
public final class MenuItemCompat {

    private MenuItemCompat() {
    }

    public static void setShowAsAction(MenuItem item, int actionEnum) {
        item.setShowAsAction(actionEnum);
    }

    public static MenuItem setActionView(MenuItem item, View view) {
        return item.setActionView(view);
    }
}
