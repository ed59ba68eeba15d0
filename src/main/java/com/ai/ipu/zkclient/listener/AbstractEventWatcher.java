package com.ai.ipu.zkclient.listener;

public abstract class AbstractEventWatcher<T> {
    public void initListener(T pathChildrenCacheEvent) {
    }

    public abstract void changeListener(T pathChildrenCacheEvent);

    public void addListener(T pathChildrenCacheEvent) {
    }

    public void removeListener(T pathChildrenCacheEvent) {
    }
}
