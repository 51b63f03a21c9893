// Stand-in for the Android support library's @DimenRes annotation (android.support.annotation).
package android.support.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks an int that holds a dimen resource id. */
@Retention(RetentionPolicy.CLASS)
public @interface DimenRes {
}
