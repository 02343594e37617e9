/*
 * Callback receiving an event type code together with its data.
 */
package com.kk.poem.core.callback;

public interface DataCallback {
    void onEvent(int type, Object data);
}
