/*
 * Immutable request carrying a number of coins to award and a reward type string.
 */
package com.galrivia.emojidom.models;

public class RewardCoinsRequest {

    public final int coins;

    public final String rewardType;

    public RewardCoinsRequest(int coins, final String rewardType) {
        this.coins = coins;
        this.rewardType = rewardType;
    }
}
