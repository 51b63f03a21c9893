/*
 * Maps one emojidom_name to an ochat_id, with an empty name and -1 as unset defaults.
 */
package com.galrivia.emojidom.models.structs;

public class MediaNamesToIdsStruct {

    public String emojidom_name = "";
    public int ochat_id = -1;

}
