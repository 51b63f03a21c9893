// Stand-in for the Android support library's @RequiresApi annotation (android.support.annotation).
package android.support.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks code that runs only from the given API level on. */
@Retention(RetentionPolicy.CLASS)
public @interface RequiresApi {
    int api();
}
