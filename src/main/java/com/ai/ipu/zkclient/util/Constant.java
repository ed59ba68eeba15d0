/*
 * Property keys for configuring the ZooKeeper client (name, connection string, namespace, version,
 * session and connect timeouts, retry interval and count), plus LOCK_DIR, which CuratorUtil puts
 * in front of a node path to form its lock path.
 */
package com.ai.ipu.zkclient.util;

public interface Constant {
	/**
	 * 客户端名称
	 */
    String CLIENT = "client";
    /**
     * ZK连接串
     */
    String CONNECTSTRING = "zookeeperUrl";
    /**
     * 命名空间
     */
    String NAMESPACE = "namespace";
    /**
     * 版本
     */
    String VERSION = "version";
    /**
     * 会话超时时间
     */
    String SESSION_TIMEOUT = "sessionTimeout";
    /**
     * 连接超时时间
     */
    String CONNECT_TIMEOUT = "connectTimeout";
    /**
     * 重试间隔时间
     */
    String RECONNECT_TIMEOUT = "reconnectTimeout";
    /**
     * 重试次数
     */
    String RECONNECT_COUNT = "reconnectCount";
    /**
     * 锁目录前缀
     */
    String LOCK_DIR = "/LOCK";
}
