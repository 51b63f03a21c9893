/*
 * A checkbox preference row whose inner checkbox switches the HD stickers setting directly, while
 * a tap on the rest of the row opens ActivityHdSettings. Every bind of the row view caches the
 * checkbox found in the widget frame, syncs it from AppSettings and adds a listener that writes
 * its changes back to AppSettings. refresh re-syncs that cached checkbox and shows or hides the
 * widget frame; until the first bind it does nothing.
 */
package com.galrivia.emojidom.preferences;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.galrivia.emojidom.activities.ActivityHdSettings;
import com.galrivia.emojidom.adapters.PagerFragmentAdapterEmojisSpecial;
import com.galrivia.emojidom.listeners.Refreshable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressLint("NewApi")
public class HdStickersPreferenceCheckbox extends CheckBoxPreference implements Refreshable {
    private static final String TAG = HdStickersPreferenceCheckbox.class.getSimpleName();
    private final Logger mLogger = LoggerFactory.getLogger(TAG);
    /**
     * Holds the button from the most recently bound row view; null before the first bind.
     */
    private CompoundButton mCompoundButton;
    private LinearLayout mWidgetFrameView;

    public HdStickersPreferenceCheckbox(Context context) {
        super(context);
    }

    public HdStickersPreferenceCheckbox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HdStickersPreferenceCheckbox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // Runs after the base binding, so the cached button ends up showing the AppSettings value.
        addOnCheckListener(view);
    }

    private void addOnCheckListener(View view) {
        if (view != null) {
            mWidgetFrameView = (LinearLayout) view.findViewById(android.R.id.widget_frame);
            if (mWidgetFrameView != null) {
                // Assumes the first child of the widget frame is the button; another view type
                // there makes this cast throw.
                mCompoundButton = (CompoundButton) mWidgetFrameView.getChildAt(0);
                if (mCompoundButton != null) {
                    // Syncing before the listener is attached keeps this first setChecked from
                    // writing back to AppSettings.
                    refreshCompoundButtonState();
                    // Lets taps on the box reach the box itself, so they toggle the setting
                    // instead of falling through to onClick.
                    mCompoundButton.setClickable(true);
                    mCompoundButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            handleCheckStateChange();
                        }
                    });
                }
            }
        }
    }

    private void handleCheckStateChange() {
        // Also runs when refresh changes the box, which then writes back the value just read from
        // AppSettings.
        AppSettings.setHdStickersEnabled(mCompoundButton.isChecked());
        mLogger.debug("Switcher was cheked {}", mCompoundButton.isChecked() ? "ON" : "OFF");
    }

    /**
     * Replaces the base toggle: a row tap opens the settings screen, and the preference's own
     * checked state is left alone.
     */
    @Override
    protected void onClick() {
        getContext().startActivity(new Intent(getContext(), ActivityHdSettings.class));
    }

    @Override
    public void refresh() {
        refreshCompoundButtonState();
    }

    private void refreshCompoundButtonState() {
        if (mCompoundButton != null) {
            // mWidgetFrameView is always set whenever the button is, since the button is taken
            // from it.
            mWidgetFrameView.setVisibility(AppSettings.isHdStickersSettingVisible() ? View.VISIBLE : View.GONE);
            mCompoundButton.setChecked(AppSettings.isHdStickersEnabled());
        }
    }

    /**
     * Left empty, so this preference never asks for a refresh.
     */
    @Override
    public void setRefreshRequestListener(PagerFragmentAdapterEmojisSpecial.RefreshRequestListener refreshRequestListener) {

    }
}
