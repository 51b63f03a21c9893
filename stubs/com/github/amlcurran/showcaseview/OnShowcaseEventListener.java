// Stand-in for ShowcaseView's OnShowcaseEventListener: told when the showcase is shown, hides and has hidden.
package com.github.amlcurran.showcaseview;

public interface OnShowcaseEventListener {

    void onShowcaseViewHide(ShowcaseView showcaseView);

    void onShowcaseViewDidHide(ShowcaseView showcaseView);

    void onShowcaseViewShow(ShowcaseView showcaseView);
}
