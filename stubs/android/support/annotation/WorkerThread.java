// Stand-in for the Android support library's @WorkerThread annotation (android.support.annotation).
package android.support.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks a method to be called off the main thread. */
@Retention(RetentionPolicy.CLASS)
public @interface WorkerThread {
}
