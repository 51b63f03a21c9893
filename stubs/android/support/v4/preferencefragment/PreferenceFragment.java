// Stand-in for the PreferenceFragment port to support fragments (android.support.v4.preferencefragment).
package android.support.v4.preferencefragment;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * Shows a platform preference screen, inflated from xml, in the list (android.R.id.list) of its view.
 */
public abstract class PreferenceFragment extends Fragment {
    private static final int FIRST_REQUEST_CODE = 100;

    private PreferenceManager mPreferenceManager;
    private PreferenceScreen mPreferenceScreen;

    public void addPreferencesFromResource(int preferencesResId) {
        if (mPreferenceManager == null) {
            mPreferenceManager = new PreferenceManager(getActivity(), FIRST_REQUEST_CODE);
        }
        mPreferenceScreen = mPreferenceManager.inflateFromResource(getActivity(), preferencesResId, mPreferenceScreen);
        // Binds at once, whereas the library's fragment posts the binding to its handler on the
        // main thread. Here the list is filled before this call returns.
        bindPreferences();
    }

    public Preference findPreference(CharSequence key) {
        return mPreferenceScreen == null ? null : mPreferenceScreen.findPreference(key);
    }

    public PreferenceScreen getPreferenceScreen() {
        return mPreferenceScreen;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(getActivity());
        list.setId(android.R.id.list);
        return list;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        bindPreferences();
    }

    private void bindPreferences() {
        View list = getView() == null ? null : getView().findViewById(android.R.id.list);
        if (list instanceof ListView && mPreferenceScreen != null) {
            mPreferenceScreen.bind((ListView) list);
        }
    }
}
