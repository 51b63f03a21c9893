/*
 * Result of a coin unlock, giving the next unlock time both as text and as a long.
 */
package com.galrivia.emojidom.models;

public class UnlockCoinsResponse {

    public int coinsUnlocked;
    public int balance;
    public String nextUnlockTime;
    public long nextUnlockTimeUnix;
}
