/*
 * A single-method interface whose values all arrive as one Object array.
 */
package com.jalbeza.util;

/**
 * A callback taking any number of values, e.g. the captcha id and its image.
 */
public interface VarConsumer {
    void accept(Object... args);
}
