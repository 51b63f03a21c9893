/*
 * Callback that reports a press on an emoji item the user owns.
 */
package com.galrivia.emojidom.listeners;

import com.galrivia.emojidom.models.MediaUserOwns;

public interface OnEmojiListener {
    void onEmojiItemPressed(MediaUserOwns mediaItem);
}
