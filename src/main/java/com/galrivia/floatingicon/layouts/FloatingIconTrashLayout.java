package com.galrivia.floatingicon.layouts;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

import com.galrivia.floatingicon.R;

/**
 * Full screen overlay shown while the floating icon is dragged; dropping the icon on its trash image hides the icon
 */
public class FloatingIconTrashLayout extends FrameLayout {

    public FloatingIconTrashLayout(Context context) {
        super(context);
    }

    /**
     * @param rawX finger position on the screen
     * @param rawY finger position on the screen
     * @return true if the finger is over the trash image
     */
    public boolean isOverTrash(float rawX, float rawY) {
        View trash = findViewById(R.id.top_icon_trash_image_view);
        if (trash == null) {
            return false;
        }
        int[] location = new int[2];
        trash.getLocationOnScreen(location);
        Rect trashRect = new Rect(location[0], location[1], location[0] + trash.getWidth(), location[1] + trash.getHeight());
        return trashRect.contains((int) rawX, (int) rawY);
    }
}
