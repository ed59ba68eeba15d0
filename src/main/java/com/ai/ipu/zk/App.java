/*
 * Command-line demo that writes args[1] under the PROPERTIES name args[0] through the configured
 * client, prints the value read back, then closes the Curator connection.
 */
package com.ai.ipu.zk;

import com.ai.ipu.zkclient.IZKClient;
import com.ai.ipu.zkclient.factory.ZKClientFactory;
import com.ai.ipu.zkclient.impl.CuratorClient;
import com.ai.ipu.zkclient.util.OperType;

/**
 * 示例：设置一个PROPERTIES配置（名称、值取自命令行），读回并打印，然后关闭客户端
 * 
 *
 */
public class App {
	public static void main(String[] args) throws Exception {
		IZKClient client = ZKClientFactory.getInstance();
		client.setValue(OperType.PROPERTIES, args[0], args[1]);
		System.out.println(client.getValue(OperType.PROPERTIES, args[0]));
		((CuratorClient) client).closeClient();
	}
}
