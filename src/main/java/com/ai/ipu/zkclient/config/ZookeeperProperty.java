/*
 * Holds the ZooKeeper client settings in static fields that are checked once, when the class is
 * first initialized. The static block loads the default properties bundle and then the user
 * bundle, checks the required values and normalizes the ACL flag; any failure aborts class
 * initialization. The getters trim, split or parse the raw strings again on every call.
 */
package com.ai.ipu.zkclient.config;

import com.ai.ipu.basic.file.ResourceBundleUtil;
import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.zkclient.util.AclType;

/**
 * zookeeper配置属性获取类，加载zookeeper.properties文件中的信息
 * 
 *
 */
public final class ZookeeperProperty {
	private static final ILogger logger = IpuLoggerFactory.createLogger(ZookeeperProperty.class);

	/* zookeeper客户端实现类的全限定名 */
	private static String client = null;

	/* zookeeper的连接url */
	private static String zookeeperUrl = null;

	/* 命名空间,用于根节点；可以不配置 */
	private static String namespace = null;

	/* 版本号 */
	private static String version = null;

	/* session过期的毫秒数 */
	private static String sessionTimeout = null;

	/* 连接超时的毫秒数 */
	private static String connectTimeout = null;

	/* 重试操作的超时时间 */
	private static String reconnectTimeout = null;

	/* 重连接次数 */
	private static String reconnectCount = null;

	/* zookeeper访问的用户权限，默认此项可不配置，但是服务端配置了有用户权限设置时，请务必配置此项，否则无法连接； */
	private static String acl = "";

	/*
	 * acl类型设置为digest时，auth的格式如下：（user是用户名；password是密码）
	 * auth=user:password,user:password
	 */
	private static String auth = null;

	/* 是否打开zookeeper的acl权限控制 */
	private static String aclFlag = null;

	static {
		// Every exception below, including the check failures, reaches the outer catch and is
		// rethrown wrapped, so class initialization fails and later uses of this class fail too.
		try {
			/* 加载ipu默认的zkclient配置文件 */
			ResourceBundleUtil.initialize("zookeeper-default", ZookeeperProperty.class);
			// A failure loading the user bundle is only logged, so startup goes on with what the
			// default load produced.
			try {
				/* 加载用户自己配置的zkclient配置文件 ，位于工程的 src/main/resource目录中 */
				ResourceBundleUtil.initialize("zookeeper", ZookeeperProperty.class);
			} catch (Exception e) {
				logger.error("配置文件加载失败【zookeeper.properties】", e);
			}

			/* 校验必填项 */
			if (null == client || "".endsWith(client.trim())) {
				throw new RuntimeException("配置文件加载失败，没有配置client");
			}
			if (null == zookeeperUrl || "".endsWith(zookeeperUrl.trim())) {
				throw new RuntimeException("配置文件加载失败，没有配置zookeeperUrl");
			}
			// The trimmed acl must equal the type name of WORLD, IP or DIGEST; null fails here,
			// while the field starts out as the empty string.
			if (null == acl || (!AclType.WORLD.getTypeName().equals(acl.trim())
					&& !AclType.IP.getTypeName().equals(acl.trim())
					&& !AclType.DIGEST.getTypeName().equals(acl.trim()))) {
				throw new RuntimeException("配置文件加载失败，aclType配置错误,只支持ip，digest，空格");
			}
			// With DIGEST, initCurater builds the connection credentials from auth, so a blank
			// auth is refused here.
			if (AclType.DIGEST.getTypeName().equals(acl.trim())) {
				if (null == auth || "".equals(auth.trim())) {
					throw new RuntimeException("配置文件加载失败，auth配置错误，必须提供用户名:密码");
				}
			}
			/* 没有配置该项或没有配置auth时，默认false;(true...false) */
			if (null == aclFlag || "".endsWith(aclFlag.trim())) {
				aclFlag = "false";
			} else {
				if (null == auth || "".endsWith(auth.trim())) {
					aclFlag = "false";
				}
			}
		} catch (Exception e) {
			logger.error("配置文件加载失败【zookeeper-default.properties】", e);
			throw new RuntimeException("配置文件加载失败【zookeeper-default.properties】", e);
		}
	}

	public static String getClient() {
		return client.trim();
	}

	public static String getZookeeperUrl() {
		return zookeeperUrl.trim();
	}

	public static String getNamespace() {
		return namespace;
	}

	public static String getVersion() {
		return version;
	}

	/**
	 * Parsed on each call; a missing or non-integer value throws NumberFormatException, and the
	 * same holds for the other int getters below.
	 */
	public static int getSessionTimeout() {
		return Integer.parseInt(sessionTimeout);
	}

	public static int getConnectTimeout() {
		return Integer.parseInt(connectTimeout);
	}

	public static int getReconnectTimeout() {
		return Integer.parseInt(reconnectTimeout);
	}

	public static int getReconnectCount() {
		return Integer.parseInt(reconnectCount);
	}

	public static String getAcl() {
		return acl.trim();
	}

	/**
	 * Splits on commas, so "u1:p1,u2:p2" gives two entries; a null auth throws
	 * NullPointerException.
	 */
	public static String[] getAuth() {
		return auth.trim().split(",");
	}

	/**
	 * Any letter case of "true" gives true; every other value gives false.
	 */
	public static boolean getAclFlag() {
		return aclFlag.trim().equalsIgnoreCase("TRUE");
	}

	public static void main(String[] args) {
		System.out.println(ZookeeperProperty.getClient());
	}
}
