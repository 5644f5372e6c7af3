/*
 * Exception for Sina Weibo authorization errors, carrying a message and a numeric status code.
 */
package com.oauth.library;

// 新浪微博授权返回的错误
public class WeiboException extends Exception {

	private static final long serialVersionUID = 1L;
	/**
	 * The constructor always overwrites this, so -1 never survives construction.
	 */
	private int statusCode = -1;

	public WeiboException(String message, int code) {
		super(message);
		statusCode = code;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
