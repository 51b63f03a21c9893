/*
 * Lists third-party libraries, each row showing the library name and license text underlined like
 * links. Tapping the name opens the library's URL with an ACTION_VIEW intent. Tapping the license
 * opens its additional URL the same way when one is set, otherwise it starts ActivityLicense with
 * the library's license file. The activity passed to the constructor supplies the inflater and
 * starts every intent.
 */
package com.galrivia.emojidom.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galrivia.emojidom.R;
import com.galrivia.emojidom.activities.ActivityLicense;
import com.galrivia.emojidom.models.Library;

import java.util.List;

public class LicenseAdapter extends ArrayAdapter<Library> {

    /**
     * The same list handed to the superclass; getView reads rows from it directly.
     */
    private List<Library> mFields;
    private Activity mActivity;

    public LicenseAdapter(Activity activity, List<Library> list) {
        super(activity, R.layout.list_item_license, list);
        mFields = list;
        mActivity = activity;
    }

    @Override
    public Library getItem(int position) {
        return super.getItem(position);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ViewHolder fullObject = new ViewHolder();
        // A new row is inflated on each call, so nothing carries over from an earlier view.
        View rowView = inflater.inflate(R.layout.list_item_license, parent, false);
        // Final so that both click listeners below can capture it.
        final Library item = mFields.get(position);
        fullObject.mLicenseName = (TextView) rowView.findViewById(R.id.lib_name);
        fullObject.mUrl = (TextView) rowView.findViewById(R.id.license_name);

        SpannableString myName = new SpannableString(item.getName());
        // The underline covers the whole string, from index 0 to its length.
        myName.setSpan(new UnderlineSpan(), 0, myName.length(), 0);
        fullObject.mLicenseName.setText(myName);

        SpannableString locale = new SpannableString(item.getLicenseText());
        locale.setSpan(new UnderlineSpan(), 0, locale.length(), 0);
        fullObject.mUrl.setText(locale);

        fullObject.mLicenseName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayInfoAboutLibrary(item);
            }
        });

        fullObject.mUrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A non-null additional URL takes priority; the local license file is shown only
                // when it is null.
                if (item.getAdditionalUrl() != null) {
                    displayLicenceInBrowser(item);
                } else {
                    displayLocalLicenceFile(item);
                }
            }
        });
        return rowView;
    }

    private void displayInfoAboutLibrary(Library item) {
        Intent myIntent = new Intent(Intent.ACTION_VIEW);
        myIntent.setData(Uri.parse(item.getUrl()));
        mActivity.startActivity(myIntent);
    }

    private void displayLocalLicenceFile(Library item) {
        Intent myIntent = new Intent(mActivity, ActivityLicense.class);
        // The license file travels under the "license" extra key.
        myIntent.putExtra("license", item.getLicenseFile());
        mActivity.startActivity(myIntent);

    }

    private void displayLicenceInBrowser(Library item){
        Intent myIntent = new Intent(Intent.ACTION_VIEW);
        myIntent.setData(Uri.parse(item.getAdditionalUrl()));
        mActivity.startActivity(myIntent);
    }

    private static class ViewHolder {
        TextView mLicenseName;
        TextView mUrl;
    }

}
