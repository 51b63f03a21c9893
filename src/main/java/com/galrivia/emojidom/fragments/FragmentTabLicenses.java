/*
 * Lists bundled libraries and their licenses. onCreate reads the license data from the app assets
 * with AssetsHelper, parses it into Library objects with JsonHelper and wraps them in a
 * LicenseAdapter. onCreateView inflates the list layout and binds that adapter. Because parsing
 * happens once in onCreate, a recreated view reuses the same adapter instead of reading the assets
 * again.
 */
package com.galrivia.emojidom.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.galrivia.emojidom.R;
import com.galrivia.emojidom.adapters.LicenseAdapter;
import com.galrivia.emojidom.models.Library;
import com.galrivia.emojidom.utils.AssetsHelper;
import com.galrivia.emojidom.utils.JsonHelper;

import java.util.List;

public class FragmentTabLicenses extends Fragment {

    private LicenseAdapter mAdapter;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // getActivity and getContext need the fragment to be attached, which is the case by
        // onCreate.
        mAdapter = new LicenseAdapter(getActivity(), getLicenses());
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.settings_licenses, container, false);
        if (rootView != null) {
            ((ListView)rootView.findViewById(R.id.licenses_listview)).setAdapter(mAdapter);
        }
        return rootView;
    }

    private List<Library> getLicenses() {
        final AssetsHelper helper = new AssetsHelper(getContext());
        return JsonHelper.parseLibrariesJson(helper.readLicensesDataInAssets());
    }
}
