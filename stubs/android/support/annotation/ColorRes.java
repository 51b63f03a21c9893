// Stand-in for the Android support library's @ColorRes annotation (android.support.annotation).
package android.support.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks an int that holds a color resource id. */
@Retention(RetentionPolicy.CLASS)
public @interface ColorRes {
}
