/*
 * Immutable value holders for a coin purchase request: a whole pack by its ID, or a set of media
 * IDs, each with its total coin cost.
 */
package com.galrivia.emojidom.models;

public class BuyForCoinsRequest {

    public static class Pack {
        public final int packID;
        public final int totalCost;

        public Pack(int packID, int totalCost) {
            this.packID = packID;
            this.totalCost = totalCost;
        }
    }

    public static class Media {
        /**
         * The array is stored as passed, so changes the caller makes to it later show up here.
         */
        public final int[] mediaIDs;
        public final int totalCost;

        public Media(int[] mediaIDs, int totalCost) {
            this.mediaIDs = mediaIDs;
            this.totalCost = totalCost;
        }
    }
}
