/*
 * Replaces the support action bar's title and home views with a custom layout that shows a coin
 * counter and optional back and add-coins buttons. init must be called first: it inflates the
 * layout and finds the coin text view. enableHomeAsUp, setCoinsAmount and refreshCoinsAmount all
 * depend on those views. refreshCoinsAmount reads the stored coin balance and shows it through
 * setCoinsAmount.
 */
package com.galrivia.emojidom.utils;

import android.app.Activity;
import android.graphics.Typeface;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.galrivia.emojidom.R;
import com.galrivia.emojidom.consts.Constants;
import com.galrivia.emojidom.preferences.Preference;

public class ActionBarHelper {
    private static final String TAG = ActionBarHelper.class.getSimpleName();

    private ActionBar mActionBar;
    private LayoutInflater mInflater;

    private View mRootView;
    private TextView mCoinsAmountTextView;

    public ActionBarHelper(Activity context, ActionBar actionBar) {
        this.mActionBar = actionBar;
        this.mInflater = context.getLayoutInflater();
    }

    public void init(boolean coinVisible, View.OnClickListener listener) {
        // Title, logo and home display are switched off, so the custom view alone fills the bar.
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setDisplayUseLogoEnabled(false);
        mActionBar.setDisplayHomeAsUpEnabled(false);
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayShowCustomEnabled(true);

        // Inflated without a parent; setCustomView then places it in the bar.
        mRootView = mInflater.inflate(R.layout.custom_view_ab, null);
        mActionBar.setCustomView(mRootView);
        mCoinsAmountTextView = (TextView) mRootView.findViewById(R.id.coinsAmount);

        Typeface typeface = MyFont.get(Constants.TextTypeFaces.ROBOTO_BLACK.fileName);
        mCoinsAmountTextView.setTypeface(typeface);

        // With coins visible, the add-coins area gets the click listener; otherwise only the plus
        // button is hidden, and the coin count is still shown.
        if (coinVisible) {
            View coinsAddView = mRootView.findViewById(R.id.coinsAdd);
            coinsAddView.setOnClickListener(listener);
        } else {
            mRootView.findViewById(R.id.plusButton).setVisibility(View.GONE);
        }
    }

    public void enableHomeAsUp(View.OnClickListener listener) {
        mActionBar.setDisplayHomeAsUpEnabled(true);

        // When AppInfo.hasKitKat() is true the back image is hidden, otherwise it is shown; the
        // back button itself is made visible in both cases.
        if (AppInfo.hasKitKat()) {
            mRootView.findViewById(R.id.buttonBackImage).setVisibility(View.GONE);
        } else {
            mRootView.findViewById(R.id.buttonBackImage).setVisibility(View.VISIBLE);
        }

        mRootView.findViewById(R.id.buttonBack).setVisibility(View.VISIBLE);
        mRootView.findViewById(R.id.buttonBack).setOnClickListener(listener);
    }

    public void setCoinsAmount(int amount) {
        Utils.logDebug(TAG, "setCoinsAmount : " + amount);
        mCoinsAmountTextView.setText(String.valueOf(amount));
        // Text size and colour are both chosen from the amount after the text is set.
        Utils.setCoinsTextSize(mCoinsAmountTextView, amount);
        Utils.setCoinsTextColor(mCoinsAmountTextView, amount);
    }

    public void refreshCoinsAmount() {
        int amount = Preference.getCoinsAmount();
        setCoinsAmount(amount);
    }
}
