/*
 * Supplies the test ZooKeeper server and class loaders that read a different zookeeper.properties.
 * A loader puts a temporary directory holding the given text ahead of the compiled classes and
 * defines the matching packages itself. Their static state, the factory singleton included,
 * therefore starts fresh per loader, and client() asks that copy of the factory for its instance.
 */
package com.ai.ipu.zkclient;

import com.ai.ipu.zkclient.factory.ZKClientFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import org.apache.curator.test.TestingServer;

/**
 * 测试辅助：src/test/resources/zookeeper.properties 指向的ZooKeeper，以及按另一份 zookeeper.properties
 * 重新加载配置、工厂、实现类与示例的类加载器（这些类每个JVM只加载一次，其余类与测试共用）
 */
public final class TestZk {
	private TestZk() {

	}

	public static TestingServer server() throws Exception {
		// The second argument starts the server at once on the fixed port that the test
		// configuration points at.
		return new TestingServer(21810, true);
	}

	public static ClassLoader loader(String properties) throws IOException {
		Path dir = Files.createTempDirectory("zkconf");
		Files.write(dir.resolve("zookeeper.properties"), properties.getBytes(StandardCharsets.UTF_8));
		URL classes = ZKClientFactory.class.getProtectionDomain().getCodeSource().getLocation();
		return new URLClassLoader(new URL[] { dir.toUri().toURL(), classes }, TestZk.class.getClassLoader()) {
			@Override
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				// Classes outside these packages go to the parent, so interfaces such as IZKClient
				// stay shared and objects from this loader can be cast to them.
				if (!name.matches("com\\.ai\\.ipu\\.(zk\\.|zkclient\\.(config|factory|impl)\\.).*")) {
					return super.loadClass(name, resolve);
				}
				synchronized (getClassLoadingLock(name)) {
					Class<?> loaded = findLoadedClass(name);
					// findClass defines the class from this loader's URLs without asking the
					// parent first; the lock and the findLoadedClass check prevent a second
					// definition, which would throw LinkageError.
					return loaded != null ? loaded : findClass(name);
				}
			}

			@Override
			public URL getResource(String name) {
				// Resources are searched here first, so the temporary zookeeper.properties hides
				// the one on the test classpath.
				URL url = findResource(name);
				return url != null ? url : super.getResource(name);
			}
		};
	}

	public static IZKClient client(ClassLoader loader) throws Exception {
		return (IZKClient) loader.loadClass(ZKClientFactory.class.getName()).getMethod("getInstance").invoke(null);
	}

	/* 执行 call，返回它向 System.out 打印的内容 */
	public static String printed(Callable<?> call) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			call.call();
		} finally {
			// Restored in finally so a call that throws does not leave System.out captured.
			System.setOut(out);
		}
		return printed.toString();
	}
}
