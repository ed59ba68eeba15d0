/*
 * 替代类（stub）：代替厂商另一个库 com.ai.ipu.basic 中的同名接口，只含本工程调用的方法。
 */
package com.ai.ipu.basic.log;

public interface ILogger {
	void error(String msg, Throwable t);
}
