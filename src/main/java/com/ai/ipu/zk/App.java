package com.ai.ipu.zk;

/**
 * Hello world!
 * 
 *
 */
public class App {
	public static void main(String[] args) {
		System.out.println("Hello World!");
	}
}
