// Stand-in for Google Play Billing's BillingClientStateListener: told when the billing setup finishes.
package com.android.billingclient.api;

public interface BillingClientStateListener {

    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
