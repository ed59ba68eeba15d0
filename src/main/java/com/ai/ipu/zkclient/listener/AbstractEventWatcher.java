/*
 * Callback base for node-change events: subclasses must implement changeListener, while the init,
 * add and remove callbacks default to doing nothing.
 */
package com.ai.ipu.zkclient.listener;

public abstract class AbstractEventWatcher<T> {
    public void initListener(T event) {
    }

    public abstract void changeListener(T event);

    public void addListener(T event) {
    }

    public void removeListener(T event) {
    }
}
