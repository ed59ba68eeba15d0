/*
 * Checks the cache listeners of CuratorClient against a TestingServer. Path-children, single-node
 * and tree caches each report creation, change and deletion to a Recorder, which queues them as
 * strings that the tests wait for. The replacement test shows that registering a new listener
 * stops the previous one and that closeCahceListener stops the current one. The last test uses a
 * separately loaded client to show that closing its session removes its ephemeral SERVER node.
 */
package com.ai.ipu.zkclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ai.ipu.zkclient.factory.ZKClientFactory;
import com.ai.ipu.zkclient.impl.CuratorClient;
import com.ai.ipu.zkclient.listener.AbstractEventWatcher;
import com.ai.ipu.zkclient.util.OperType;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.curator.framework.recipes.cache.NodeCacheListener;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheEvent;
import org.apache.curator.framework.recipes.cache.TreeCacheEvent;
import org.apache.curator.test.TestingServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class WatcherTest {
	private static TestingServer server;
	private static CuratorClient client;

	/* 记录收到的事件："init"，或 "add|change|remove 路径"（NodeCache 没有路径） */
	static class Recorder<T> extends AbstractEventWatcher<T> {
		/**
		 * Unbounded and thread-safe, because the listeners are called on Curator's cache threads
		 * while the test thread polls.
		 */
		final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

		private void record(String kind, T event) {
			// Only path-children and tree events carry ChildData; for any other event, or a tree
			// event without data, just the kind is recorded.
			ChildData data = event instanceof PathChildrenCacheEvent ? ((PathChildrenCacheEvent) event).getData()
					: event instanceof TreeCacheEvent ? ((TreeCacheEvent) event).getData() : null;
			events.add(data == null ? kind : kind + " " + data.getPath());
		}

		@Override
		public void initListener(T event) {
			events.add("init");
		}

		@Override
		public void addListener(T event) {
			record("add", event);
		}

		@Override
		public void changeListener(T event) {
			record("change", event);
		}

		@Override
		public void removeListener(T event) {
			record("remove", event);
		}

		/* 等到指定事件（跳过其他事件），最多10秒 */
		void await(String expected) throws InterruptedException {
			String event;
			do {
				// The 10-second limit applies to each poll, so a run of skipped events can extend
				// the total wait; a timeout yields null and fails the assertion with the expected
				// event's name.
				event = events.poll(10, TimeUnit.SECONDS);
				assertNotNull("没有收到 " + expected, event);
			} while (!expected.equals(event));
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		server = TestZk.server();
		client = (CuratorClient) ZKClientFactory.getInstance();
	}

	@AfterClass
	public static void stop() throws Exception {
		client.closeClient();
		server.close();
	}

	/* 新建、修改、删除 name 节点，等待监听器依次报告 node 路径的这三个事件 */
	private static void addChangeRemove(Recorder<?> watcher, OperType type, String name, String node) throws Exception {
		// Because await skips events it does not want, an earlier init or unrelated child events
		// cannot break the order check.
		client.setValue(type, name, "1");
		watcher.await("add " + node);
		client.setValue(type, name, "2");
		watcher.await("change " + node);
		client.delete(type, name);
		watcher.await("remove " + node);
	}

	@Test
	public void pathCacheReportsInitThenChildAddChangeRemove() throws Exception {
		Recorder<PathChildrenCacheEvent> watcher = new Recorder<PathChildrenCacheEvent>();
		client.addPathCacheListener(OperType.PROPERTIES, "children", true, watcher);
		// Waiting for init before writing makes the later child creation arrive as an add.
		watcher.await("init");
		addChangeRemove(watcher, OperType.PROPERTIES, "children/a", "/Properties/test/children/a");
	}

	@Test
	public void nodeCacheReportsEachChange() throws Exception {
		Recorder<NodeCacheListener> watcher = new Recorder<NodeCacheListener>();
		// The node does not exist yet, and its creation is still expected as a change, since node
		// cache notices reach this recorder only through changeListener.
		client.addNodeCacheListener(OperType.PROPERTIES, "node", false, watcher);
		client.setValue(OperType.PROPERTIES, "node", "1");
		watcher.await("change");
		client.setValue(OperType.PROPERTIES, "node", "2");
		watcher.await("change");
	}

	@Test
	public void treeCacheWithoutPathWatchesTheTypeFolder() throws Exception {
		Recorder<TreeCacheEvent> watcher = new Recorder<TreeCacheEvent>();
		// A null path makes the tree cache watch the whole /Leader folder, as the reported
		// /Leader/t path shows.
		client.addTreeCacheListener(OperType.LEADER, null, true, watcher);
		addChangeRemove(watcher, OperType.LEADER, "t", "/Leader/t");
	}

	@Test
	public void newWatcherStopsThePreviousAndCloseStopsTheCurrent() throws Exception {
		Recorder<TreeCacheEvent> tree = new Recorder<TreeCacheEvent>();
		client.addTreeCacheListener(OperType.SERVER, null, true, tree);
		client.setValue(OperType.SERVER, "first", "1");
		tree.await("add /Server/first");

		Recorder<NodeCacheListener> node = new Recorder<NodeCacheListener>();
		client.addNodeCacheListener(OperType.SERVER, "second", false, node);
		client.setValue(OperType.SERVER, "second", "1");
		node.await("change");
		// The tree listener should now be silent: nothing reaches it within one second although
		// /Server/second was created under its folder.
		assertNull(tree.events.poll(1, TimeUnit.SECONDS));

		client.closeCahceListener();
		client.setValue(OperType.SERVER, "second", "2");
		// After closeCahceListener the second write must produce no event within a second.
		assertNull(node.events.poll(1, TimeUnit.SECONDS));
	}

	@Test
	public void closeClientEndsTheSession() throws Exception {
		IZKClient other = TestZk.client(TestZk.loader("zookeeperUrl=" + server.getConnectString() + "\n"));
		assertTrue(other.setValue(OperType.SERVER, "session", "x"));
		assertEquals("x", client.getValue(OperType.SERVER, "session"));
		// Called by reflection because the object's class comes from another loader and cannot be
		// cast to CuratorClient here.
		other.getClass().getMethod("closeClient").invoke(other);
		// The ephemeral node disappeared with the closed session, so the shared client now reads
		// an empty string.
		assertEquals("", client.getValue(OperType.SERVER, "session"));
	}
}
