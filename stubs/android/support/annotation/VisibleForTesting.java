// Stand-in for the Android support library's @VisibleForTesting annotation (android.support.annotation).
package android.support.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks a member made more visible than needed so that tests can reach it. */
@Retention(RetentionPolicy.CLASS)
public @interface VisibleForTesting {
    int PRIVATE = 2;

    /** The visibility the member would have without tests. */
    int otherwise() default PRIVATE;
}
