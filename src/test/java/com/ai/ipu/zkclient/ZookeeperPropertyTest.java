/*
 * Checks how ZookeeperProperty reads its settings, both through the shared class loaded with the
 * test classpath configuration and through fresh copies loaded by TestZk.loader, where the static
 * initialization runs again on the given properties.
 */
package com.ai.ipu.zkclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ai.ipu.zkclient.config.ZookeeperProperty;

import org.junit.Test;

public class ZookeeperPropertyTest {

	/* 以给定的调用方配置加载 ZookeeperProperty，返回它拒绝该配置的原因 */
	private static String refusal(String properties) throws Exception {
		try {
			// Passing true initializes the class, which runs its loading and checks; without it no
			// error would surface here.
			Class.forName(ZookeeperProperty.class.getName(), true, TestZk.loader(properties));
		} catch (ExceptionInInitializerError e) {
			// The refusal message sits two causes deep: the initializer error wraps an exception
			// whose cause carries the text.
			return e.getCause().getCause().getMessage();
		}
		fail("配置被接受: " + properties);
		return null;
	}

	private static boolean aclFlag(String properties) throws Exception {
		Class<?> property = TestZk.loader(properties).loadClass(ZookeeperProperty.class.getName());
		return (Boolean) property.getMethod("getAclFlag").invoke(null);
	}

	@Test
	public void callerSettingsOverrideTheDefaults() {
		assertEquals("127.0.0.1:21810", ZookeeperProperty.getZookeeperUrl());
		assertEquals("test", ZookeeperProperty.getVersion());
		assertEquals("com.ai.ipu.zkclient.impl.CuratorClient", ZookeeperProperty.getClient());
		assertEquals(60000, ZookeeperProperty.getSessionTimeout());
		assertFalse(ZookeeperProperty.getAclFlag());
	}

	@Test
	public void mainPrintsTheClientClass() throws Exception {
		String printed = TestZk.printed(() -> {
			ZookeeperProperty.main(new String[0]);
			return null;
		});
		assertEquals("com.ai.ipu.zkclient.impl.CuratorClient", printed.trim());
	}

	@Test
	public void refusesMissingOrWrongSettings() throws Exception {
		assertTrue(refusal("client=\n").contains("没有配置client"));
		assertTrue(refusal("zookeeperUrl= \n").contains("没有配置zookeeperUrl"));
		assertTrue(refusal("acl=sasl\n").contains("aclType配置错误"));
		assertTrue(refusal("acl=digest\n").contains("auth配置错误"));
	}

	@Test
	public void aclFlagNeedsAuth() throws Exception {
		assertTrue(aclFlag("acl=ip\nauth=127.0.0.1\naclFlag=true\n"));
		assertFalse(aclFlag("acl=ip\naclFlag=true\n"));
		// aclFlag comes out false when auth is missing or when aclFlag itself is empty, even with
		// an ACL type set.
		assertFalse(aclFlag("acl=digest\nauth=u:p\naclFlag=\n"));
	}
}
