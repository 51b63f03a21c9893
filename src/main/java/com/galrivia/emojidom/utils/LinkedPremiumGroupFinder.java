/*
 * Maps free group names to the server ids of their linked premium groups. The map is read from a
 * JSON asset on first use and then cached in a HashMap.
 */
package com.galrivia.emojidom.utils;

import com.galrivia.emojidom.models.EmojiGroup;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This helper class can tell if the specified free group has the linked
 * premium group with emojis and the server id of the linked group if any.
 */
public class LinkedPremiumGroupFinder {
    public static final String ASSET_FILE = "linked_free_premium_groups";
    private final Logger mLogger = LoggerFactory.getLogger(LinkedPremiumGroupFinder.class);
    private Map<String, Integer> mGroupLinks;

    public LinkedPremiumGroupFinder() {
        mGroupLinks = new HashMap<>();
    }

    public Map<String, Integer> getGroupLinks() {
        // Loading happens only while the map is empty. After a read or parse error, or an empty
        // asset, each later call tries the asset again, and the empty map is returned on error.
        if (mGroupLinks.isEmpty()) {
            try {
                String groupsLinksJson = JsonHelper.readJsonFromAsset(ASSET_FILE);
                mGroupLinks = JsonHelper.parseGroupLinks(groupsLinksJson);
            } catch (IOException ioe) {
                mLogger.error("Failed to read assets " + ASSET_FILE, ioe);
            } catch (JSONException je) {
                mLogger.error("Failed to parse assets " + ASSET_FILE, je);
            }
        }

        return mGroupLinks;
    }

    public boolean hasPremiumGroupLink(EmojiGroup freeGroup) {
        return getGroupLinks().containsKey(freeGroup.getName());
    }

    public int getPremiumGroupServerId(EmojiGroup freeGroup) {
        // Returns -1 when the group name has no link; checking the key first avoids unboxing a
        // null Integer.
        return hasPremiumGroupLink(freeGroup) ? getGroupLinks().get(freeGroup.getName()) : -1;
    }

}
