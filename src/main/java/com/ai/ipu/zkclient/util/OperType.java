/*
 * Node directories, each with a path prefix and flags for whether its nodes are persistent and
 * version-controlled: SERVER and LEADER have neither, PROPERTIES has both, and USER_DEFINE starts
 * with a null path and both flags false.
 */
package com.ai.ipu.zkclient.util;

public enum OperType {

	/**
	 * server 节点目录
	 */
	SERVER("/Server", false, false),
	/**
	 * properties 节点目录,持久化并有版本控制
	 */
	PROPERTIES("/Properties", true, true),
	/**
	 * leader 节点目录
	 */
	LEADER("/Leader", false, false),
	/**
	 * other:用户自定义
	 */
	USER_DEFINE;

	private String type;
	private boolean persistent;
	private boolean versionCtl;

	OperType() {

	}

	OperType(String type, boolean persistent, boolean versionCtl) {
		this.type = type;
		this.persistent = persistent;
		this.versionCtl = versionCtl;
	}

	public String getType() {
		return type;
	}

	public boolean getPersistent() {
		return persistent;
	}

	public boolean getVersionCtl() {
		return versionCtl;
	}

	/**
	 * Setters change the single shared enum constant, so every user of that constant in the JVM
	 * sees the change, e.g. when giving USER_DEFINE its path.
	 */
	public void setType(String type) {
		this.type = type;
	}

	public void setPersistent(boolean persistent) {
		this.persistent = persistent;
	}

	public void setVersionCtl(boolean versionCtl) {
		this.versionCtl = versionCtl;
	}

}
