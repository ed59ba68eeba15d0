/*
 * Creates the ZooKeeper client named by the client setting by reflectively calling that class's
 * public no-argument getInstance method.
 */
package com.ai.ipu.zkclient.factory;

import com.ai.ipu.zkclient.IZKClient;
import com.ai.ipu.zkclient.config.ZookeeperProperty;

import java.lang.reflect.Method;

/**
 * zookeeper客户端接口工厂类，根据读取配置文件反射得到zk的实现类
 * 
 *
 */
public final class ZKClientFactory {
	private ZKClientFactory() {

	}

	/**
	 * 反射调用配置的实现类的getInstance方法得到客户端
	 * @return 客户端接口
	 * @throws ReflectiveOperationException 实现类加载或调用失败时抛出
	 */
	public static IZKClient getInstance() throws ReflectiveOperationException {
		String className = ZookeeperProperty.getClient();
		try {
			Class<?> clazz = Class.forName(className);
			Method method = clazz.getMethod("getInstance");
			// invoke(null) works only if getInstance is static, and the result must implement
			// IZKClient or a ClassCastException follows.
			return (IZKClient) method.invoke(null);
		} catch (ReflectiveOperationException e) {
			e.printStackTrace();
			throw e;
		}
	}

}
