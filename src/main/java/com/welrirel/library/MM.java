/*
 * Prints the message to standard output.
 */
package com.welrirel.library;

/**
 * 控制台输出
 */
public class MM {

	public static void sysout(String msg) {
		System.out.println(msg);
	}
}
