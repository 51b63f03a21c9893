/*
 * Carries a filter state change as an action plus search text; the action is fixed at
 * construction, while the text starts empty and is set separately afterwards.
 */
package com.galrivia.emojidom.events;

public class FilterStateChangeEvent {
    public enum FilterActions {
        ACTIVATED,
        DEACTIVATED,
        FILTER_TEXT_CHANGED
    }

    private String mSearchText = "";
    private final FilterActions mAction;

    public FilterStateChangeEvent(FilterActions action) {
        mAction = action;
    }

    public String getSearchText() {
        return mSearchText;
    }

    public void setSearchText(String searchText) {
        mSearchText = searchText;
    }

    public FilterActions getAction() {
        return mAction;
    }
}
