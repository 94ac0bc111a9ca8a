/*
 * Generic callback that delivers a selected value of type T, or an error signal with no details.
 */
package com.lanvaria.interfaces;

public interface OnSelectedListener<T> {
    void onSelected(T t);

    void onError();
}
