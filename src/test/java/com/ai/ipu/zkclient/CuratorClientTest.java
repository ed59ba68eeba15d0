/*
 * Exercises the ZooKeeper client from ZKClientFactory against a TestingServer started once for the
 * class. Results are checked through a second, plain Curator client that reads node stats and data
 * directly. The client under test is the factory singleton, so all tests write into one session
 * and one tree, and each test uses its own node names to keep them apart. Paths such as
 * /Properties/test/db show that PROPERTIES nodes sit under the type folder plus the configured
 * version, while SERVER and LEADER nodes do not. After all tests the singleton is closed, then the
 * plain client and the server.
 */
package com.ai.ipu.zkclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ai.ipu.zkclient.factory.ZKClientFactory;
import com.ai.ipu.zkclient.impl.CuratorClient;
import com.ai.ipu.zkclient.util.OperType;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.TestingServer;
import org.apache.zookeeper.KeeperException;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class CuratorClientTest {
	private static TestingServer server;
	/* 测试自己的、未认证的 Curator 客户端 */
	private static CuratorFramework plain;
	private static IZKClient client;

	@BeforeClass
	public static void start() throws Exception {
		server = TestZk.server();
		plain = CuratorFrameworkFactory.newClient(server.getConnectString(), new RetryOneTime(100));
		plain.start();
		client = ZKClientFactory.getInstance();
	}

	@AfterClass
	public static void stop() throws Exception {
		((CuratorClient) client).closeClient();
		plain.close();
		server.close();
	}

	/**
	 * A non-zero ephemeral owner is the session id that owns an ephemeral node, while persistent
	 * nodes report 0; an absent node makes checkExists give null, so this throws
	 * NullPointerException.
	 */
	private static long ephemeralOwner(String path) throws Exception {
		return plain.checkExists().forPath(path).getEphemeralOwner();
	}

	@Test
	public void factoryGivesOneCuratorClient() throws Exception {
		assertTrue(client instanceof CuratorClient);
		assertSame(client, ZKClientFactory.getInstance());
	}

	@Test
	public void propertiesArePersistentAndVersionedAndChangeable() throws Exception {
		assertTrue(client.setValue(OperType.PROPERTIES, "db", "one"));
		assertEquals(0, ephemeralOwner("/Properties/test/db"));
		assertTrue(client.setValue(OperType.PROPERTIES, "db", "two"));
		assertEquals("two", client.getValue(OperType.PROPERTIES, "db"));
	}

	@Test
	public void serverAndLeaderAreEphemeral() throws Exception {
		assertTrue(client.setValue(OperType.SERVER, "host", "up"));
		assertTrue(client.setValue(OperType.LEADER, "host", "me"));
		assertNotEquals(0, ephemeralOwner("/Server/host"));
		assertNotEquals(0, ephemeralOwner("/Leader/host"));
		assertEquals("me", new String(plain.getData().forPath("/Leader/host"), StandardCharsets.UTF_8));
	}

	@Test
	public void userDefineUsesTheCallersSettings() throws Exception {
		// USER_DEFINE is a single enum constant, so whatever these setters store is seen by any
		// other test that uses it; here versioning puts the node under /Custom/test and
		// non-persistence makes it ephemeral.
		OperType.USER_DEFINE.setType("/Custom");
		OperType.USER_DEFINE.setVersionCtl(true);
		OperType.USER_DEFINE.setPersistent(false);
		assertTrue(client.setValue(OperType.USER_DEFINE, "x", "1"));
		assertNotEquals(0, ephemeralOwner("/Custom/test/x"));
	}

	@Test
	public void missingNodeReadsEmpty() {
		// Reading an absent node gives an empty string rather than null or an exception.
		assertEquals("", client.getValue(OperType.PROPERTIES, "missing"));
	}

	@Test
	public void deleteRemovesTheNodeWithItsChildren() {
		client.setValue(OperType.PROPERTIES, "app/a", "1");
		assertTrue(client.delete(OperType.PROPERTIES, "app"));
		assertEquals("", client.getValue(OperType.PROPERTIES, "app/a"));
		// A second delete of a node that is already gone returns false instead of throwing.
		assertFalse(client.delete(OperType.PROPERTIES, "app"));
	}

	@Test
	public void uploadFileReadsBytesOrNull() throws Exception {
		File dir = Files.createTempDirectory("conf").toFile();
		Files.write(new File(dir, "a.conf").toPath(), "k=v".getBytes(StandardCharsets.UTF_8));
		// uploadFile takes the directory with a trailing separator plus a file name; a missing
		// file and a name that is a directory both give null.
		String osPath = dir.getPath() + File.separator;
		assertArrayEquals("k=v".getBytes(StandardCharsets.UTF_8), client.uploadFile(osPath, "a.conf"));
		assertNull(client.uploadFile(osPath, "none.conf"));
		assertNull(client.uploadFile(dir.getParent() + File.separator, dir.getName()));
	}

	@Test
	public void digestNodesNeedTheAuth() throws Exception {
		// A separately loaded client whose configuration asks for digest ACLs with two
		// user:password pairs; the plain client must be refused with NoAuthException, and a client
		// authorised as the second pair must read the value.
		IZKClient secured = TestZk.client(TestZk.loader("zookeeperUrl=" + server.getConnectString()
				+ "\nversion=test\nacl=digest\nauth=a:1,b:2\naclFlag=true\n"));
		assertTrue(secured.setValue(OperType.PROPERTIES, "secret", "s"));
		assertEquals("s", secured.getValue(OperType.PROPERTIES, "secret"));
		try {
			plain.getData().forPath("/Properties/test/secret");
			fail("未认证的客户端读到了节点");
		} catch (KeeperException.NoAuthException e) {
			// 预期
		}
		try (CuratorFramework b = CuratorFrameworkFactory.builder().connectString(server.getConnectString())
				.authorization("digest", "b:2".getBytes()).retryPolicy(new RetryOneTime(100)).build()) {
			b.start();
			assertEquals("s", new String(b.getData().forPath("/Properties/test/secret"), StandardCharsets.UTF_8));
		}
	}

	@Test
	public void exampleSetsAndPrintsTheValue() throws Exception {
		ClassLoader loader = TestZk.loader("zookeeperUrl=" + server.getConnectString() + "\n");
		// The (Object) cast passes the String array as the single argument of main instead of
		// spreading it as varargs; only the last printed line is checked, so earlier output is
		// allowed.
		String printed = TestZk.printed(() -> loader.loadClass("com.ai.ipu.zk.App").getMethod("main", String[].class)
				.invoke(null, (Object) new String[] { "greeting", "hello" }));
		assertTrue(printed.endsWith("hello" + System.lineSeparator()));
	}
}
