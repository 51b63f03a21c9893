// Stand-in for the AndroidX annotation library's @NonNull annotation (androidx.annotation).
package androidx.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks a value that is never null. */
@Retention(RetentionPolicy.CLASS)
public @interface NonNull {
}
