/*
 * Process-wide ZooKeeper client built on Curator and created lazily as a single shared instance.
 * The constructor builds the framework from ZookeeperProperty (retry policy, timeouts, namespace
 * and optional digest credentials), adds a connection-state logger and starts it. Every operation
 * first turns a type and name into a node path with getPath and then delegates to CuratorUtil. At
 * most one watcher cache is held: each add*Listener call closes the previous one first, and
 * closeClient releases both the cache and the connection.
 */
package com.ai.ipu.zkclient.impl;

import com.ai.ipu.zkclient.IZKClient;
import com.ai.ipu.zkclient.config.ZookeeperProperty;
import com.ai.ipu.zkclient.listener.AbstractEventWatcher;
import com.ai.ipu.zkclient.util.AclType;
import com.ai.ipu.zkclient.util.CuratorUtil;
import com.ai.ipu.zkclient.util.OperType;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

import org.apache.curator.RetryPolicy;
import org.apache.curator.framework.AuthInfo;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.recipes.cache.NodeCache;
import org.apache.curator.framework.recipes.cache.NodeCacheListener;
import org.apache.curator.framework.recipes.cache.PathChildrenCache;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheEvent;
import org.apache.curator.framework.recipes.cache.TreeCache;
import org.apache.curator.framework.recipes.cache.TreeCacheEvent;
import org.apache.curator.framework.state.ConnectionState;
import org.apache.curator.framework.state.ConnectionStateListener;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.curator.utils.CloseableUtils;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.data.ACL;
import org.apache.zookeeper.data.Id;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * IZKClient的实现类 用于与zk实现设置、读取、删除操作
 * 
 *
 */
public class CuratorClient implements IZKClient {
	private static final Logger LOG = LoggerFactory.getLogger(CuratorClient.class);

	/**
	 * volatile makes the double-checked locking in getInstance publish a fully built instance to
	 * other threads.
	 */
	private static volatile CuratorClient client = null;

	/**
	 * Built in initCurater and started in the constructor; every operation runs against it.
	 */
	private CuratorFramework curator = null;

	/**
	 * The single cache currently registered by an add*Listener method, kept so that it can be
	 * closed later.
	 */
	private Closeable cache = null;

	/**
	 * 双重检查，得到实例; 使用的是 aclType配置的权限信息；
	 * 
	 * @return CuratorClient对象
	 */
	public static IZKClient getInstance() {
		if (client == null) {
			// The second null check inside the lock stops two threads that both saw null from each
			// building a client.
			synchronized (IZKClient.class) {
				if (client == null) {
					client = new CuratorClient();
				}
			}
		}
		return client;
	}

	/**
	 * 设置指定节点的值
	 * 
	 * @param type
	 *            设置的配置的类型
	 * @param path
	 *            设置的配置的名称
	 * @param value
	 *            配置值
	 * @return 返回是否成功
	 */
	@Override
	public boolean setValue(OperType type, String path, String value) {

		// For example, a version-controlled type "T" with version "v1" and name "db" resolves to
		// "T/v1/db".
		String dirPath = getPath(type, path);
		// 校验是否存在此目录
		if (!CuratorUtil.checkExist(curator, dirPath)) {
			// Stays empty when the ACL flag is off, so the new node gets no explicit ACL entries.
			List<ACL> aclList = new ArrayList<ACL>();
			/* 配置了acl访问权限时，为新节点设置权限 */
			if (ZookeeperProperty.getAclFlag()) {
				// Grants all permissions to the "auth" scheme, using the configured acl value as
				// the id.
				aclList.add(new ACL(ZooDefs.Perms.ALL, new Id("auth", ZookeeperProperty.getAcl())));
			}
			// A new node is persistent or not according to the type; an existing node is instead
			// changed under a lock.
			return type.getPersistent()
					// 持久节点,不带加锁粗粒度
					? CuratorUtil.createNodePersistent(curator, dirPath, value, ZookeeperProperty.getAclFlag(), aclList)
					// 瞬时节点
					: CuratorUtil.createNode(curator, dirPath, value);
		}
		// 存在相应的节点,则进行修改,带加锁操作
		return CuratorUtil.modifyNodeWithLock(curator, dirPath, value);
	}

	/**
	 * 读取指定数据对应的值
	 * 
	 * @param type
	 *            设置的配置的类型
	 * @param path
	 *            设置的配置的名称
	 * @return String 配置信息
	 */
	@Override
	public String getValue(OperType type, String path) {
		String dirPath = getPath(type, path);
		// The value is read from the same versioned path that setValue writes to.
		return CuratorUtil.takeNodeMessage(curator, dirPath);
	}

	/**
	 * 删除指定类型+路径的配置信息
	 * 
	 * @param type
	 *            设置的配置的类型
	 * @param path
	 *            设置的配置的名称
	 * @return 是否删除成功
	 */
	@Override
	public boolean delete(OperType type, String path) {
		String dirPath = getPath(type, path);
		// Deletes the node at the resolved path and reports whether that succeeded.
		return CuratorUtil.deleteNode(curator, dirPath);
	}

	/**
	 * 对PathChildrenCache类型的监听
	 * 
	 * @param type
	 *            设置的配置的类型
	 * @param path
	 *            节点路径
	 * @param needCached
	 *            是否缓存子节点数据
	 * @param watcher
	 *            PathChildrenCacheEvent 类型监听器
	 * @return PathChildrenCache 缓存；
	 * @throws Exception
	 *             添加监听失败时抛出
	 */
	public PathChildrenCache addPathCacheListener(OperType type, String path, boolean needCached,
			AbstractEventWatcher<PathChildrenCacheEvent> watcher) throws Exception {
		// 关闭之前的监听
		this.closeCahceListener();
		String dirPath = getPath(type, path);
		// needCached is passed on to CuratorUtil, which controls whether child data is cached.
		PathChildrenCache pathCache = CuratorUtil.addWatcherWithPathCache(curator, dirPath, needCached, watcher);
		// 保存当前监听，以便之后关闭
		this.cache = pathCache;
		return pathCache;
	}

	/**
	 * 对NodeCache类型的监听
	 * 
	 * @param type
	 *            设置的配置的类型
	 * @param path
	 *            节点路径
	 * @param needCompressed
	 *            节点数据是否压缩
	 * @param watcher
	 *            NodeCacheListener 类型监听器
	 * @return NodeCach缓存
	 * @throws Exception
	 *             添加监听失败时抛出
	 */
	public NodeCache addNodeCacheListener(OperType type, String path, boolean needCompressed,
			AbstractEventWatcher<NodeCacheListener> watcher) throws Exception {
		// 关闭之前的监听
		this.closeCahceListener();
		String dirPath = getPath(type, path);
		// needCompressed is passed on to CuratorUtil, which controls whether node data is treated
		// as compressed.
		NodeCache nodeCache = CuratorUtil.addWatcherWithNodeCache(curator, dirPath, needCompressed, watcher);
		// 保存当前监听，以便之后关闭
		this.cache = nodeCache;
		return nodeCache;
	}

	/**
	 * 对TreeCache类型的监听
	 * 
	 * @param type
	 *            设置的配置的类型
	 * @param path
	 *            节点路径(可为空）
	 * @param cache
	 *            缓存
	 * @param watcher
	 *            TreeCacheEvent 类型监听器
	 * @return TreeCache缓存；
	 * @throws Exception
	 *             添加监听失败时抛出
	 */
	public TreeCache addTreeCacheListener(OperType type, String path, boolean cache,
			AbstractEventWatcher<TreeCacheEvent> watcher) throws Exception {
		// 关闭之前的监听
		this.closeCahceListener();
		// A null path watches the bare type root and skips the version segment; an empty path
		// still goes through getPath and gets the version.
		String dirPath = (path == null) ? type.getType() : getPath(type, path);
		TreeCache treeCache = CuratorUtil.addWatcherWithTreeCache(curator, dirPath, watcher);
		// 保存当前监听，以便之后关闭
		this.cache = treeCache;
		return treeCache;
	}

	/**
	 * 移除监听
	 */
	public void closeCahceListener() {
		/* 释放之前的watcher 资源 */
		if (cache != null) {
			// closeQuietly suppresses errors while closing, so a failing close does not stop
			// closeClient from closing the connection.
			CloseableUtils.closeQuietly(cache);
		}
	}

	/**
	 * 关闭zookeeper客户端连接，释放客户端资源
	 */
	public void closeClient() {
		/* 释放之前的watcher 资源 */
		this.closeCahceListener();
		// The connection is closed after the cache, so the cache is released while its client is
		// still open.
		if (curator != null) {
			/* 关闭zookeeper 客户端连接，释放资源 */
			CloseableUtils.closeQuietly(curator);
		}
	}

	/* 构造函数 */
	private CuratorClient() {
		// The listener is added before start so that the first CONNECTED state change is also
		// logged.
		initCurater();
		// 添加监听
		this.addConnectListener();
		curator.start();
	}

	/* 初始化结构 */
	private void initCurater() {
		// 设置默认的zookeeper配置信息
		int reconnectTimeout = ZookeeperProperty.getReconnectTimeout();
		int reconnectCount = ZookeeperProperty.getReconnectCount();
		// reconnectTimeout is the base sleep in milliseconds between retries, and reconnectCount
		// caps the number of retries.
		RetryPolicy policy = new ExponentialBackoffRetry(reconnectTimeout, reconnectCount);
		String reqUrl = ZookeeperProperty.getZookeeperUrl();
		int sessiontTimeout = ZookeeperProperty.getSessionTimeout();
		int connectionTimeout = ZookeeperProperty.getConnectTimeout();
		// A null namespace leaves paths unprefixed; otherwise Curator places every path under this
		// namespace.
		String namespace = ZookeeperProperty.getNamespace();
		// 初始化 Curator
		if (AclType.DIGEST.getTypeName().equals(ZookeeperProperty.getAcl())) {
			// More than one comma-separated auth entry means several digest credentials, and each
			// one is added to the connection.
			if (ZookeeperProperty.getAuth().length > 1) {
				// 多用户连接时
				List<AuthInfo> authInfos = new ArrayList<AuthInfo>();
				// Each pass calls getAuth again, so the auth string is trimmed and split once per
				// iteration.
				for (int i = 0; i < ZookeeperProperty.getAuth().length; i++) {
					AuthInfo authInfo = new AuthInfo(AclType.DIGEST.getTypeName(),
							ZookeeperProperty.getAuth()[i].getBytes());
					authInfos.add(authInfo);
				}
				curator = CuratorFrameworkFactory.builder().connectString(reqUrl).authorization(authInfos)
						.sessionTimeoutMs(sessiontTimeout).connectionTimeoutMs(connectionTimeout).retryPolicy(policy).namespace(namespace).build();
			} else {
				// 单用户连接
				curator = CuratorFrameworkFactory.builder().connectString(reqUrl)
						.authorization(AclType.DIGEST.getTypeName(), ZookeeperProperty.getAuth()[0].getBytes())
						.sessionTimeoutMs(sessiontTimeout).connectionTimeoutMs(connectionTimeout).retryPolicy(policy).namespace(namespace).build();
			}
		} else {
			// Any acl other than DIGEST connects without credentials.
			curator = CuratorFrameworkFactory.builder().connectString(reqUrl).sessionTimeoutMs(sessiontTimeout)
					.connectionTimeoutMs(connectionTimeout).retryPolicy(policy).namespace(namespace).build();
		}
	}

	/* 添加连接服务端监视 */
	private void addConnectListener() {
		curator.getConnectionStateListenable().addListener(new ConnectionStateListener() {

			@Override
			public void stateChanged(CuratorFramework client, ConnectionState newState) {
				// Only LOST, CONNECTED and RECONNECTED are reported; any other state change is
				// ignored.
				if (newState == ConnectionState.LOST) {
					// 连接丢失
					LOG.error("Zookeeper连接丢失！");
					System.out.println("连接丢失。。。");
				} else if (newState == ConnectionState.CONNECTED) {
					// 连接新建
					LOG.error("Zookeeper连接成功！！");
					System.out.println("连接成功。。。");
				} else if (newState == ConnectionState.RECONNECTED) {
					LOG.error("Zookeeper正在重连！！");
					System.out.println("连接重连。。。");
				}
			}
		});
	}

	/*
	 * 用于得到版本控制号，以及部分节点无需进行版本控制
	 */
	private String getPath(OperType type, String path) {
		String version = ZookeeperProperty.getVersion();
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append(type.getType());
		// The version segment is inserted only for version-controlled types; otherwise the path is
		// just type plus name.
		if (type.getVersionCtl()) {
			sBuilder.append("/").append(version);
		}
		// 防止 .../{节点名称} + / + null
		if (path != null && !"".equals(path)) {
			sBuilder.append("/").append(path);
		}
		return sBuilder.toString();
	}

	/**
	 * 读取指定磁盘上的配置文件内容，并转换为byte数组； 不建议存储超过1m的数据
	 * 
	 * @param osPath
	 *            配置文件所在的磁盘路径
	 * @param confName
	 *            配置文件名称
	 * @return 返回配置文件内容的byte数组；
	 */
	@Override
	public byte[] uploadFile(String osPath, String confName) {
		try {
			// No separator is inserted, so osPath must end with one; for example "conf/" and
			// "a.properties" give "conf/a.properties".
			return CuratorUtil.file2Byte(osPath + confName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Any read failure is printed and turned into a null return instead of an exception.
		return null;
	}

}
