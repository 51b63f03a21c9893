// Stand-in for ShowcaseView's Target: the point, in window coordinates, that a showcase rings.
package com.github.amlcurran.showcaseview.targets;

import android.graphics.Point;

public interface Target {

    Point getPoint();
}
