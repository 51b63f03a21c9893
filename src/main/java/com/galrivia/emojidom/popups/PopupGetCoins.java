/*
 * Centred popup that lists coin packs to buy and offers a button leading to the earn-coins screen.
 * The hosting Activity doubles as the purchase listener. It is handed to CoinsItemAdapter, and
 * onCoinsIabPurchaseCancel is called on it when the popup closes while mCancelPurchaseOnDismiss is
 * true. The pack list is one ArrayList shared with the adapter and refilled in place on each show
 * call. PopupSimple routes every dismissal, outside touches included, to onPopupDismiss.
 */
package com.galrivia.emojidom.popups;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.galrivia.emojidom.R;
import com.galrivia.emojidom.activities.ActivityEarnCoins;
import com.galrivia.emojidom.adapters.CoinsItemAdapter;
import com.galrivia.emojidom.consts.Constants;
import com.galrivia.emojidom.listeners.CoinsIabPurchaseIntentListener;
import com.galrivia.emojidom.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public class PopupGetCoins extends PopupSimple {

    public static final String TAG = "PopupGetCoins";
    private final Logger mLogger = LogUtils.getLogger(TAG);

    private List<Constants.CoinsPack> mCoinsPacks;
    private TextView mAlertMessage;
    /**
     * Starts true and changes only through dismiss(boolean); onPopupDismiss reports a cancelled
     * purchase whenever it is true.
     */
    private boolean mCancelPurchaseOnDismiss = true;
    private CoinsIabPurchaseIntentListener mPurchaseListener;

    private View.OnClickListener earnCoinsListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            mLogger.debug("Earn Coins button was pressed");
            startEarnCoinsActivity();

            // This is PopupSimple.dismiss(), so with the flag at its default of true, leaving for
            // the earn screen also reports a purchase cancel.
            dismiss();
        }
    };

    /**
     * Constructor
     *
     * @param activity - activity, must implement {@link CoinsIabPurchaseIntentListener}
     */
    public PopupGetCoins(Activity activity) {

        super(activity, (int) activity.getResources().getDimension(R.dimen.popupGetCoinsWidth),
                ViewGroup.LayoutParams.WRAP_CONTENT);

        try {
            // The cast is the only check that the activity implements the listener; on failure the
            // exception is rethrown with the activity named in the message.
            mPurchaseListener = (CoinsIabPurchaseIntentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement PurchaseIntentListener");
        }

        //inflate dialog view
        View popupView = LayoutInflater.from(context).inflate(
                R.layout.popup_get_coins, null);

        //find initial views
        mAlertMessage = (TextView) popupView.findViewById(R.id.popupText);

        ViewGroup earnLayout = (ViewGroup) popupView.findViewById(R.id.popup_get_coins_earn_coins_rl);
        earnLayout.setOnClickListener(earnCoinsListener);

        TextView earnText = (TextView) popupView.findViewById(R.id.popup_get_coins_earn_text);
        earnText.setText(context.getResources().getString(R.string.popup_earn_coins_message).toUpperCase());

        // Starts empty; the adapter keeps this same list, which show(View, boolean, int) refills
        // before each display.
        mCoinsPacks = new ArrayList<>();

        CoinsItemAdapter coinsAdapter = new CoinsItemAdapter(context, mCoinsPacks, mPurchaseListener);

        ListView coinsList = (ListView) popupView.findViewById(R.id.listItems);
        coinsList.setAdapter(coinsAdapter);

        setContentView(popupView);
    }

    private void startEarnCoinsActivity() {

        Intent intent = new Intent(context, ActivityEarnCoins.class);
        context.startActivity(intent);
    }


    @Override
    public void show(View parent) {

        mLogger.debug("Show Get Coins popup");

        // No alert text and a needed amount of 0, so every pack with more than zero coins is
        // listed.
        show(parent, false, 0);
    }

    /**
     * Show popup
     *
     * @param parent      - parent view
     * @param showMessage - indicates if the alert text is shown
     * @param coinsAmount - coins amount; only packs with more coins than its absolute value are listed
     */
    public void show(View parent, boolean showMessage, int coinsAmount) {

        mLogger.debug("Show Get Coins popup");

        //update views
        mAlertMessage.setVisibility(showMessage ? View.VISIBLE : View.GONE);

        //Retrieve coins packs bigger than the needed amount
        mCoinsPacks.clear();

        // The sign is dropped, so a shortfall passed as -30 and a need passed as 30 both give 30;
        // the comparison is strict, so a 30-coin pack is left out and a 31-coin pack is kept.
        int neededCoins = Math.abs(coinsAmount);
        for (Constants.CoinsPack coinsPack : Constants.CoinsPack.values()) {
            if (coinsPack.coinsAmount > neededCoins) {
                mCoinsPacks.add(coinsPack);
            }
        }

        //show popup
        showAtCenter(parent);
    }

    public void dismiss(boolean cancelPurchaseOnDismiss) {

        mLogger.debug("Dismiss Get Coins dialog");

        // Set before dismissing because the PopupWindow dismiss listener runs onPopupDismiss,
        // which reads this flag; passing false keeps the purchase intent from being cancelled.
        mCancelPurchaseOnDismiss = cancelPurchaseOnDismiss;
        this.dismiss();
    }

    @Override
    protected void onPopupDismiss() {
        mLogger.debug("Dismiss Get Coins dialog");

        if(mCancelPurchaseOnDismiss) {
            mLogger.debug("The purchase intent should be canceled");

            mPurchaseListener.onCoinsIabPurchaseCancel();
        }
    }
}
