/*
 * Fills a list of coin packs offered for purchase, one row per pack. getView inflates a row or
 * reuses one through ViewHolder, and initViews binds the pack's image, its amount with a smaller
 * "coins" label, an optional saving badge and a buy button. Tapping a row's button hands that
 * row's pack to the CoinsIabPurchaseIntentListener given at construction, and the adapter itself
 * does nothing more with the purchase.
 */
package com.galrivia.emojidom.adapters;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrivia.emojidom.MyApplication;
import com.galrivia.emojidom.R;
import com.galrivia.emojidom.consts.Constants;
import com.galrivia.emojidom.listeners.CoinsIabPurchaseIntentListener;
import com.galrivia.emojidom.utils.MyFont;
import com.galrivia.emojidom.utils.Utils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class CoinsItemAdapter extends BaseAdapter {

    private String mCoinsText;
    private List<Constants.CoinsPack> mItems;
    private LayoutInflater mInflater;
    private String mDefaultPriceToShow;
    private CoinsIabPurchaseIntentListener mPurchaseIntentListener;

    public CoinsItemAdapter(Context context, List<Constants.CoinsPack> items,
                            CoinsIabPurchaseIntentListener purchaseIntentListener) {
        mItems = items;
        mInflater = LayoutInflater.from(context);
        mPurchaseIntentListener = purchaseIntentListener;

        // The buy button shows this text in place of a price while the pack has no price yet.
        mDefaultPriceToShow = context.getString(R.string.more_details);
        mCoinsText = context.getString(R.string.coins);
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int i) {
        return mItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int pos, View convertView, ViewGroup viewGroup) {
        final Constants.CoinsPack item = (Constants.CoinsPack) getItem(pos);
        ViewHolder holder;
        // The ViewHolder is stored as the row's tag, so recycled rows skip the findViewById
        // lookups.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_coins, viewGroup, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        initViews(item, holder);
        return convertView;
    }

    private void initViews(final Constants.CoinsPack item, final ViewHolder holder) {
        holder.coinsView.setImageResource(item.drawableId);

        // The label goes last so that the span below can be placed using the label's length alone.
        String coinsToShow = Utils.addThinSpace(item.coinsAmount) + " " + mCoinsText;
        Spannable span = new SpannableString(coinsToShow);
        RelativeSizeSpan relativeSpan = new RelativeSizeSpan(0.75f);
        // Only the trailing label is shrunk to 75%. With a 12-character string and a 5-character
        // label, the span covers indices 7 to 12 and the amount keeps its full size.
        span.setSpan(relativeSpan, coinsToShow.length() - mCoinsText.length(),
                coinsToShow.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        holder.coinsAmount.setText(span);
        holder.coinsAmount.setTypeface(MyFont.get(Constants.TextTypeFaces.ROBOTO_BLACK.fileName));

        // The badge is shown only for a positive percentage. Otherwise it is set to GONE, which
        // frees its space and stops a recycled row from keeping the previous pack's badge.
        if (item.savingPercents != -1 && item.savingPercents > 0) {
            holder.coinsSaveAmountTextView.setVisibility(View.VISIBLE);
            // The percent sign is passed as the second format argument, after the number.
            holder.coinsSaveAmountTextView.setText(
                    MyApplication.getInstance().getRes().getString(R.string.coins_save, item.savingPercents,
                            "%"));
        } else {
            holder.coinsSaveAmountTextView.setVisibility(View.GONE);
        }

        // A null or empty price falls back to the default text.
        holder.buttonBuy.setText(StringUtils.isEmpty(item.price) ? mDefaultPriceToShow : item.price);
        holder.buttonBuy.setTypeface(MyFont.get(Constants.TextTypeFaces.ROBOTO_BLACK.fileName));
        // A new listener is set on every bind, so a recycled button reports the pack now in its
        // row and not the one the row was first built for.
        holder.buttonBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPurchaseIntentListener.onCoinsIabPurchaseIntent(item);
            }
        });
    }

    /**
     * Caches the four child views of one inflated row.
     */
    private static class ViewHolder {

        ImageView coinsView;
        TextView coinsSaveAmountTextView;
        Button buttonBuy;
        TextView coinsAmount;

        private ViewHolder(View view) {
            coinsView = (ImageView) view.findViewById(R.id.coinsView);
            coinsSaveAmountTextView = (TextView) view.findViewById(R.id.coinsSaveAmountTextView);
            buttonBuy = (Button) view.findViewById(R.id.buttonBuy);
            coinsAmount = (TextView) view.findViewById(R.id.coinsAmount);
        }
    }
}
