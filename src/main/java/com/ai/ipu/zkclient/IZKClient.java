package com.ai.ipu.zkclient;

import com.ai.ipu.zkclient.util.OperType;

/**
 * zookeeper客户端接口，封装设置、读取、删除的方法；
 * 
 *
 */
public interface IZKClient {
	/**
	 * 设置指定类型+名称及该节点的值
	 * 
	 * @param type
	 *            设置的配置的类型
	 * @param path
	 *            设置的配置的名称
	 * @param value
	 *            配置值
	 * @return 设置是否成功
	 */
	public boolean setValue(OperType type, String path, String value);

	/**
	 * 读取指定类型+路径的配置值
	 * 
	 * @param type
	 *            设置的配置的类型
	 * @param path
	 *            设置的配置的名称
	 * @return String 配置信息
	 */
	public String getValue(OperType type, String path);

	/**
	 * 删除指定类型+路径的配置信息
	 * 
	 * @param type
	 *            设置的配置的类型
	 * @param path
	 *            设置的配置的名称
	 * @return 删除是否成功
	 */
	public boolean delete(OperType type, String path);

	/**
	 * 读取指定磁盘上的配置文件内容，并转换为byte数组；
	 * 
	 * @param osPath
	 *            配置文件所在的磁盘路径
	 * @param confName
	 *            配置文件名称
	 * @return 配置文件内容的byte数组
	 */
	public byte[] uploadFile(String osPath, String confName);

}
