package com.galrivia.floatingicon.layout_coordinators;

import android.graphics.Point;
import android.view.View;
import android.view.WindowManager;

import com.galrivia.floatingicon.layouts.FloatingIconLayout;
import com.galrivia.floatingicon.layouts.FloatingIconTrashLayout;
import com.galrivia.floatingicon.models.SupportedAppsInfo;
import com.galrivia.floatingicon.preferences.FloatingIconPreferences;
import com.galrivia.floatingicon.services.FloatingIconService;
import com.galrivia.floatingicon.utils.LogUtils;

/**
 * Joins the floating icon, its trash and the service: a tap starts the app, a drag shows the trash, a drop on the
 * trash hides the icon for the current messenger, any other drop keeps the icon's new position
 */
public class FloatingIconLayoutCoordinator {

    private static final String TAG = "FloatingIconLayoutCoordinator";

    private final FloatingIconService mService;
    private FloatingIconTrashLayout mTrashView;

    public FloatingIconLayoutCoordinator(FloatingIconService service) {
        mService = service;
    }

    public void setTrashView(FloatingIconTrashLayout trashView) {
        mTrashView = trashView;
    }

    public void onIconClicked() {
        mService.handleOnIconTouch();
    }

    public void onIconDragStarted() {
        if (mTrashView != null) {
            mTrashView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * @param iconLayout the dropped icon
     * @param rawX       finger position on the screen
     * @param rawY       finger position on the screen
     */
    public void onIconDropped(FloatingIconLayout iconLayout, float rawX, float rawY) {
        boolean overTrash = mTrashView != null && mTrashView.isOverTrash(rawX, rawY);
        if (mTrashView != null) {
            mTrashView.setVisibility(View.GONE);
        }
        SupportedAppsInfo.ImWithIcon activeIm = mService.mActiveIm;
        if (activeIm == null) {
            return;
        }
        if (overTrash) {
            LogUtils.debug(mService, TAG, "The icon was dropped on the trash, hide it for " + activeIm.packageName);
            FloatingIconPreferences.addPackageNameForWhichTopIconIsNotNeeded(mService, activeIm.packageName);
            mService.updateAppsForWhichTopIconIsNotNeeded();
            mService.removeTopAndTrashIcons();
        } else {
            WindowManager.LayoutParams params = iconLayout.getViewParams();
            int orientation = mService.getResources().getConfiguration().orientation;
            FloatingIconPreferences.saveIconPosition(mService, activeIm, new Point(params.x, params.y), orientation);
        }
    }
}
