/*
 * 替代类（stub）：代替厂商另一个库 com.ai.ipu.basic 中的同名类，日志转交给 slf4j。
 */
package com.ai.ipu.basic.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class IpuLoggerFactory {
	private IpuLoggerFactory() {

	}

	public static ILogger createLogger(Class<?> clazz) {
		final Logger logger = LoggerFactory.getLogger(clazz);
		return new ILogger() {
			@Override
			public void error(String msg, Throwable t) {
				logger.error(msg, t);
			}
		};
	}
}
