/*
 * Holds a channel user's id plus whichever login credential that channel returns, filled by
 * OAuthService.
 */
package com.oauth.library;

// 渠道帐号：渠道用户 id 及登录凭据
public class OAuthAccount {

	String id;
	String sessionKey;
	String accesstokenStr;

	public String getId() {
		return id;
	}

	public String getSessionKey() {
		return sessionKey;
	}

	public String getAccesstokenStr() {
		return accesstokenStr;
	}
}
