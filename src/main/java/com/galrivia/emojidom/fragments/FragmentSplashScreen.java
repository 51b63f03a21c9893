/*
 * Shows a splash view with a progress spinner, an optional wait message, and a percentage text
 * that takes the spinner's place while it is set. Callers drive these through public methods. A
 * request to change the message's visibility that arrives while the view is gone is stored and
 * applied the next time the view is created. The lifecycle overrides only log and call super.
 */
package com.galrivia.emojidom.fragments;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galrivia.emojidom.R;
import com.galrivia.emojidom.consts.Constants;
import com.galrivia.emojidom.utils.LogUtils;
import com.galrivia.emojidom.utils.MyFont;

import org.slf4j.Logger;

/**
 * Splash screen that displays information about initialisation progress.
 */
public class FragmentSplashScreen extends Fragment {

    public static final String TAG = "FragmentSplashScreen";
    /**
     * Logger named by TAG.
     */
    private final Logger mLogger = LogUtils.getLogger(TAG);
    private TextView mProgressMessage;
    /**
     * Layout contains progress wheel and wait message.
     */
    private View mProgressLayout;
    /**
     * Set to true if the progress message couldn't be shown because the view didn't exist yet;
     * it is shown once the view is created.
     */
    private boolean mProgressMessageVisible;
    private ProgressBar mProgressBar;
    private TextView mProgressPercentageText;

    /**
     * Create a new instance of {@link FragmentSplashScreen}.
     * @return - created instance of {@link FragmentSplashScreen}.
     */
    public static FragmentSplashScreen newInstance() {
        return new FragmentSplashScreen();
    }

    /**
     * New fragment is attached to the activity.
     */
    @Override
    public void onAttach(Activity activity) {
        mLogger.debug("onAttach");
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mLogger.debug("onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLogger.debug("onCreateView");
        View view = inflater.inflate(
                R.layout.fragment_splash_screen, container, false);
        initUi(view);
        // The layout is made visible right after the views are found; showProgressLayout does
        // nothing if called before then.
        showProgressLayout();
        return view;
    }

    @Override
    public void onDestroyView() {
        mLogger.debug("onDestroyView");
        // Clearing only the message reference is what sends later setProgressMessageVisible calls
        // into the pending flag; the other view references stay set.
        mProgressMessage = null;
        super.onDestroyView();
    }

    private void initUi(View view) {
        mProgressLayout = view.findViewById(R.id.progressRoot);
        mProgressMessage = (TextView) view.findViewById(R.id.progressMessage);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar1);
        mProgressPercentageText = (TextView) view.findViewById(R.id.progressPercentageText);

        // Only a pending true is acted on, and the flag is reset so it applies to a single view
        // creation.
        if (mProgressMessageVisible) {
            mProgressMessage.setVisibility(View.VISIBLE);
            mProgressMessageVisible = false;
        }

        final Typeface typeFace = MyFont.get(Constants.TextTypeFaces.ROBOTO_BLACK.fileName);
        final TextView textView = (TextView) view.findViewById(R.id.textView);
        textView.setTypeface(typeFace);
    }

    public void showProgressLayout() {
        mLogger.debug("showProgressLayout() called");
        if (mProgressLayout != null) {
            mProgressLayout.setVisibility(View.VISIBLE);
            mLogger.debug("Progress layout was shown");
        }
    }

    /**
     * While the message view exists, the change applies at once; otherwise the value is kept for
     * initUi.
     */
    public void setProgressMessageVisible(boolean visible) {
        if (mProgressMessage != null) {
            mProgressMessage.setVisibility((visible ? View.VISIBLE : View.GONE));
            mLogger.debug("Wait message set ? {}", visible);
        } else {
            mLogger.debug("Fragment is paused, postpone the action");
            mProgressMessageVisible = visible;
        }
    }

    /**
     * Unlike setProgressPercentageText, this leaves the spinner visible.
     */
    public void showProgressPercentageText() {
        if (mProgressPercentageText != null) {
            mProgressPercentageText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The text takes the spinner's place: the spinner becomes INVISIBLE and keeps its layout
     * space, and hideProgressPercentageText reverses this with the text set to GONE.
     */
    public void setProgressPercentageText(final String text) {
        mLogger.debug("setProgressPercentageText() called with: " + text);
        if (mProgressPercentageText != null) {
            mProgressPercentageText.setVisibility(View.VISIBLE);
            mProgressPercentageText.setText(text);
        }
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    public void hideProgressPercentageText() {
        mLogger.debug("hideProgressPercentageText() called");
        if (mProgressPercentageText != null) {
            mProgressPercentageText.setVisibility(View.GONE);
        }
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        mLogger.debug("onResume");
        super.onResume();
    }

    @Override
    public void onPause() {
        mLogger.debug("onPause");
        super.onPause();
    }

    @Override
    public void onStart() {
        mLogger.debug("onStart");
        super.onStart();
    }

    @Override
    public void onStop() {
        mLogger.debug("onStop");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        mLogger.debug("onDestroy");
        super.onDestroy();
    }
}
