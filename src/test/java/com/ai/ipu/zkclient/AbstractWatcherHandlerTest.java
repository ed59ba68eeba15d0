/*
 * Checks the chaining rules of AbstractWatcherHandler with handlers built by handler(), each of
 * which accepts or refuses an event by a fixed flag and records its name in dealt when it deals
 * with it. setNextAndPass lets an event go on past a refusing handler to later ones.
 * setNextAndReturn stops after the current handler. A refused event reaches no deal at all.
 */
package com.ai.ipu.zkclient;

import static org.junit.Assert.assertEquals;

import com.ai.ipu.zkclient.handler.AbstractWatcherHandler;
import com.ai.ipu.zkclient.listener.AbstractEventWatcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class AbstractWatcherHandlerTest {
	private final List<String> dealt = new ArrayList<String>();
	private final AbstractEventWatcher<String> watcher = new AbstractEventWatcher<String>() {
		@Override
		public void changeListener(String event) {
		}
	};

	/**
	 * The handler passes the watcher on through deal unchanged, so only the order of names in
	 * dealt shows which handlers ran.
	 */
	private AbstractWatcherHandler<String> handler(final String name, final boolean accepts) {
		return new AbstractWatcherHandler<String>() {
			@Override
			protected boolean handleEvent(AbstractEventWatcher<String> w) {
				return accepts;
			}

			@Override
			protected AbstractEventWatcher<String> deal(AbstractEventWatcher<String> w) {
				dealt.add(name);
				return w;
			}
		};
	}

	@Test
	public void passHandsOnThroughTheNextHandlersFilterAndChain() {
		AbstractWatcherHandler<String> first = handler("first", true);
		AbstractWatcherHandler<String> second = handler("second", false);
		first.setNextAndPass(second);
		second.setNextAndPass(handler("third", true));
		first.handleWatherEvent(watcher);
		// first accepts and deals, second refuses and is skipped, and third is still reached and
		// deals, giving first, third.
		assertEquals(Arrays.asList("first", "third"), dealt);
	}

	@Test
	public void returnStopsAtThisHandler() {
		AbstractWatcherHandler<String> first = handler("first", true);
		first.setNextAndReturn(handler("next", true));
		first.handleWatherEvent(watcher);
		assertEquals(Collections.singletonList("first"), dealt);
	}

	@Test
	public void refusedEventIsNotDealt() {
		AbstractWatcherHandler<String> first = handler("first", false);
		first.setNextAndReturn(handler("next", true));
		first.handleWatherEvent(watcher);
		assertEquals(Collections.emptyList(), dealt);
	}
}
