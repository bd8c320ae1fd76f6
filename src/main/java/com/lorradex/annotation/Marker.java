package com.lorradex.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** A marker with values; it carries no behaviour. */
@Retention(RetentionPolicy.CLASS)
public @interface Marker {
    int[] value();
}
