/*
 * Result of a purchase sync; -1 stays in each count that nothing assigns.
 */
package com.galrivia.emojidom.models;

public class SyncIabPurchaseResponse {

    public int coinsBought = -1;
    public int balance = -1;
    public boolean noads = false;

}
