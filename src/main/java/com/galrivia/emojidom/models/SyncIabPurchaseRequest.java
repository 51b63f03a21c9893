/*
 * Immutable request pairing a signature string with a payload string.
 */
package com.galrivia.emojidom.models;

public class SyncIabPurchaseRequest {

    public final String sig;
    public final String payload;

    public SyncIabPurchaseRequest(String sig, String payload) {
        this.sig = sig;
        this.payload = payload;
    }

}
