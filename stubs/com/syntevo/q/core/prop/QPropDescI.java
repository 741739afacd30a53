// Stand-in for the host program's settings library, which no registry serves: describes an int setting.
package com.syntevo.q.core.prop;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE_USE)
public @interface QPropDescI {
    String key();

    int min();

    int max();

    int def();

    String desc();

    /** Comma-separated keys read as the same setting. */
    String alternates() default "";
}
