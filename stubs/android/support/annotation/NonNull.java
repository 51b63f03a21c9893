// Stand-in for the Android support library's @NonNull annotation (android.support.annotation).
package android.support.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks a value that is never null. */
@Retention(RetentionPolicy.CLASS)
public @interface NonNull {
}
