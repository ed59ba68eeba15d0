/*
 * 替代类（stub）：代替厂商另一个库 com.ai.ipu.basic 中的同名类，只实现本工程调用的方法。
 */
package com.ai.ipu.basic.file;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Locale;
import java.util.ResourceBundle;

public final class ResourceBundleUtil {
	private ResourceBundleUtil() {

	}

	/**
	 * 从classpath加载名为 name 的 .properties 资源，把每个键的值设置到 clazz 中同名的静态字段上
	 * 
	 * @param name
	 *            资源名（不含 .properties）
	 * @param clazz
	 *            接收配置值的类
	 * @throws Exception
	 *             资源不存在（MissingResourceException）或字段无法设置时抛出
	 */
	public static void initialize(String name, Class<?> clazz) throws Exception {
		ResourceBundle bundle = ResourceBundle.getBundle(name, Locale.getDefault(), clazz.getClassLoader());
		for (String key : bundle.keySet()) {
			Field field;
			try {
				field = clazz.getDeclaredField(key);
			} catch (NoSuchFieldException e) {
				continue;
			}
			if (Modifier.isStatic(field.getModifiers())) {
				field.setAccessible(true);
				field.set(null, bundle.getString(key));
			}
		}
	}
}
