package com.ai.ipu.zkclient.util;

/**
 * zookeeper访问权限类型，类型名即配置项acl的取值
 * 
 *
 */
public enum AclType {

	/**
	 * 不设权限，acl配置为空
	 */
	WORLD(""),
	/**
	 * ip 权限
	 */
	IP("ip"),
	/**
	 * digest 用户名:密码 权限
	 */
	DIGEST("digest");

	private String typeName;

	AclType(String typeName) {
		this.typeName = typeName;
	}

	/**
	 * WORLD returns the empty string, matching an acl setting left empty.
	 */
	public String getTypeName() {
		return typeName;
	}

}
