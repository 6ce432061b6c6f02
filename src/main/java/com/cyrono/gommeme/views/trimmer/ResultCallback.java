/*
 * Delivers one result paired with a second value, such as a bitmap and its index.
 */
package com.cyrono.gommeme.views.trimmer;

public interface ResultCallback<T, V> {
    void onResult(T result, V value);
}
