/*
 * A switch preference row whose embedded switch flips the HD stickers enabled flag in AppSettings,
 * while tapping the rest of the row opens ActivityHdSettings. On every bind it searches the widget
 * frame for a CompoundButton, caches it, syncs it from AppSettings and attaches a listener that
 * stores each change back. refresh repeats the sync on the cached button and hides the widget
 * frame when AppSettings says the setting should not be visible. Before the first bind no button
 * is cached, so refresh changes nothing.
 */
package com.galrivia.emojidom.preferences;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.preference.SwitchPreference;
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
public class HdTicketsPreferenceSwitch extends SwitchPreference implements Refreshable {
    private static final String TAG = HdTicketsPreferenceSwitch.class.getSimpleName();
    private final Logger mLogger = LoggerFactory.getLogger(TAG);
    /**
     * Cached from a bound row; it is not cleared on a later bind, so a row without a
     * CompoundButton keeps the earlier one.
     */
    private CompoundButton mCompoundButton;
    private LinearLayout mWidgetFrameView;

    public HdTicketsPreferenceSwitch(Context context) {
        super(context);
    }

    public HdTicketsPreferenceSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HdTicketsPreferenceSwitch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onBindView(View convertView) {
        super.onBindView(convertView);
        addOnCheckListener(convertView);
        // Drops only the row's right padding, keeping left, top and bottom as bound.
        convertView.setPadding(convertView.getPaddingLeft(), convertView.getPaddingTop(), 0, convertView.getPaddingBottom());
    }

    private void addOnCheckListener(View convertView) {
        if (convertView != null) {
            mWidgetFrameView = (LinearLayout) convertView.findViewById(android.R.id.widget_frame);
            if (mWidgetFrameView != null) {
                int childsCount = mWidgetFrameView.getChildCount();
                // The loop does not stop at a match, so when several children are CompoundButtons
                // the last one is kept.
                for (int i = 0; i < childsCount; i++) {
                    View childView = mWidgetFrameView.getChildAt(i);
                    if (childView instanceof CompoundButton) {
                        mCompoundButton = (CompoundButton) childView;
                    }
                }
                if (mCompoundButton != null) {
                    // The sync comes before the listener is set, so this initial setChecked does
                    // not write the value back.
                    refreshCompoundButtonState();
                    mCompoundButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            hadleCheckStateChange();
                        }
                    });
                }
            }
        }
    }

    private void hadleCheckStateChange() {
        // Reads the cached button rather than isChecked; it is the same button that fired, since
        // the listener is set on it.
        AppSettings.setHdStickersEnabled(mCompoundButton.isChecked());
        mLogger.debug("Switcher was cheked {}", mCompoundButton.isChecked() ? "ON" : "OFF");
    }

    /**
     * Overrides the base toggle without calling it, so a row tap only opens the settings screen
     * and never flips the switch.
     */
    @Override
    protected void onClick() {
        getContext().startActivity(new Intent(getContext(), ActivityHdSettings.class));
    }

    @Override
    public void refresh() {
        refreshCompoundButtonState();
    }

    /**
     * A no-op until a bind has found a button; the frame reference is set in the same step, so it
     * is non-null here.
     */
    private void refreshCompoundButtonState() {
        if (mCompoundButton != null) {
            mWidgetFrameView.setVisibility(AppSettings.isHdStickersSettingVisible() ? View.VISIBLE : View.GONE);
            mCompoundButton.setChecked(AppSettings.isHdStickersEnabled());
        }
    }

    /**
     * Left empty: this preference never asks others to refresh.
     */
    @Override
    public void setRefreshRequestListener(PagerFragmentAdapterEmojisSpecial.RefreshRequestListener refreshRequestListener) {
    }
}
