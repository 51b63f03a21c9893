/*
 * Adds nothing to ActivityEarnCoins; it is a separate class with the same behaviour.
 */
package com.galrivia.emojidom.activities;

public class ActivityEarnCoinsSingleTask extends ActivityEarnCoins {
}
