// Stand-in for Google+ PlusOneButton: a plain "+1" button that hands its listener an intent to view the page it was given.
package com.google.android.gms.plus;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.FrameLayout;

public class PlusOneButton extends FrameLayout {

    public interface OnPlusOneClickListener {
        void onPlusOneClick(Intent intent);
    }

    private final Button mButton;

    public PlusOneButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mButton = new Button(context);
        mButton.setText("+1");
        addView(mButton);
    }

    public void initialize(final String url, final OnPlusOneClickListener listener) {
        mButton.setOnClickListener(v -> listener.onPlusOneClick(new Intent(Intent.ACTION_VIEW, Uri.parse(url))));
    }
}
