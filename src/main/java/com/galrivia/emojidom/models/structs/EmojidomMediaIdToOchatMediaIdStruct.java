/*
 * One row linking emojidom_media_id to ochat_pack_id and ochat_media_id, with -1 marking an unset
 * id.
 */
package com.galrivia.emojidom.models.structs;

public class EmojidomMediaIdToOchatMediaIdStruct {

    public int emojidom_media_id = -1;
    public int ochat_pack_id = -1;
    public int ochat_media_id = -1;

}
