/*
 * Static holders for the authorization code, access token and expiry, shared across the flow.
 */
package com.oauth.library;

// 授权过程中取得的授权码和令牌
public class OAuthConfig {

	public static String code = "";
	public static String access_token;
	public static String expires_in;
}
