// Stand-in for the Android support library's @StringRes annotation (android.support.annotation).
package android.support.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks an int that holds a string resource id. */
@Retention(RetentionPolicy.CLASS)
public @interface StringRes {
}
