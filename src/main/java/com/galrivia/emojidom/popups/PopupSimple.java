/*
 * Base for popups built on one PopupWindow. The constructor fixes its size and makes it focusable
 * and dismissable by an outside touch; subclasses supply a content view and then show it centred.
 * Every dismissal, whether by dismiss() or by touch, reaches the overridable onPopupDismiss hook.
 */
package com.galrivia.emojidom.popups;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

public abstract class PopupSimple {

    protected Context context;
    private PopupWindow mPopup;

    public abstract void show(View parent);

    public PopupSimple(Context context, int width, int height) {
        this.context = context;

        //prepare popup instance
        mPopup = new PopupWindow(this.context);
        mPopup.setWidth(width);
        mPopup.setHeight(height);
        mPopup.setOutsideTouchable(true);
        mPopup.setTouchable(true);
        mPopup.setFocusable(true);
        mPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                onPopupDismiss();
            }
        });
    }

    protected void setContentView(View v) {

        mPopup.setContentView(v);
    }

    protected void showAtCenter(View parent) {

        mPopup.showAtLocation(parent, Gravity.CENTER, 0, 0);
    }

    protected void dismiss() {

        mPopup.dismiss();
    }

    /**
     * Empty default, so subclasses override it only when they must react to dismissal.
     */
    protected void onPopupDismiss() {

    }
}
