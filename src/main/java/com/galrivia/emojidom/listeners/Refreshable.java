/*
 * Contract for views that can reload their content and accept a listener for refresh requests.
 */
package com.galrivia.emojidom.listeners;

import com.galrivia.emojidom.adapters.PagerFragmentAdapterEmojisSpecial;

public interface Refreshable {

    void refresh();

    void setRefreshRequestListener(PagerFragmentAdapterEmojisSpecial.RefreshRequestListener listener);

}
