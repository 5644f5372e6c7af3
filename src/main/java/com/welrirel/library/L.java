/*
 * Writes a debug log line under SharpParam.LOG_TAG; a null message logs as "null".
 */
package com.welrirel.library;

import android.util.Log;

/**
 * 调试日志
 */
public class L {

	public static void l(String msg) {
		Log.d(SharpParam.LOG_TAG, String.valueOf(msg));
	}
}
