// Stand-in for the other PreferenceFragment port to support fragments (android.support.v4.preference).
package android.support.v4.preference;

/**
 * The same preference screen fragment as {@link android.support.v4.preferencefragment.PreferenceFragment},
 * under this port's package.
 */
public abstract class PreferenceFragment extends android.support.v4.preferencefragment.PreferenceFragment {
}
