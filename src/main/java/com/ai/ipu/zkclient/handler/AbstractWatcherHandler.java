package com.ai.ipu.zkclient.handler;

import com.ai.ipu.zkclient.listener.AbstractEventWatcher;

/**
 * 抽象事件处理类，其他类型的事件处理类直接实现此抽象类；
 * 
 *
 * @param <T>
 */
public abstract class AbstractWatcherHandler<T> {

	/* 下一个处理类 */
	private AbstractWatcherHandler<T> _nextHandler = null;

	/* 是否往下执行事件处理 */
	private boolean _passToNext = false;

	/**
	 * 处理方法
	 * 
	 * @param watcher
	 *            事件监听器
	 */
	public final void handleWatherEvent(AbstractEventWatcher<T> watcher) {
		// deal runs only when this handler accepts the event. Passing on does not depend on that
		// result.
		if (this.handleEvent(watcher)) {
			// 默认为特定的事件类型，调用相应的处理
			this.deal(watcher);
		}
		// 是否传递给下一个事件处理，如果允许传递，直接调用下一个的处理方法
		if (_passToNext) {
			_nextHandler.handleWatherEvent(watcher);
		}

	}

	/**
	 * 设置下一个处理类，并结束本次监听；
	 * 
	 * @param nextHandle 下一个处理类
	 */
	public void setNextAndReturn(AbstractWatcherHandler<T> nextHandle) {
		// Leaves _passToNext as it is, so a handler that earlier received setNextAndPass still
		// passes events on.
		this._nextHandler = nextHandle;
	}

	/**
	 * 设置下一个处理类，允许本次监听；
	 * 
	 * @param nextHandle 下一个处理类
	 */
	public void setNextAndPass(AbstractWatcherHandler<T> nextHandle) {
		// Once passing is on, every event also reaches nextHandle, so it must not be null.
		this._nextHandler = nextHandle;
		this._passToNext = true;
	}

	/**
	 * 事件类型处理，用于根据事件类型判断是否执行相应的监听方法
	 * 
	 * @param watcher
	 *            事件监听器
	 * @return 是否执行监听器
	 */
	protected abstract boolean handleEvent(AbstractEventWatcher<T> watcher);

	/**
	 * 用于实现业务处理；
	 * 
	 * @param watcher 事件监听器
	 * @return 监听器对象
	 */
	protected abstract AbstractEventWatcher<T> deal(AbstractEventWatcher<T> watcher);

}
