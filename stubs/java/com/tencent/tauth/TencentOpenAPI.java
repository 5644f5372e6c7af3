// Stand-in for the outside QQ open API SDK, not the SDK itself: openid() asks no server; it
// answers on a background thread with a stable id derived from the access token (upper-case hex
// MD5 of the token), or fails for an empty token.
package com.tencent.tauth;

import com.tencent.tauth.bean.OpenId;
import com.tencent.tauth.http.Callback;

import java.security.MessageDigest;

public class TencentOpenAPI {

	public static void openid(final String accessToken, final Callback cb) {
		new Thread(new Runnable() {
			public void run() {
				if (accessToken == null || accessToken.length() == 0) {
					cb.onFail(-1, "access token 为空");
					return;
				}
				try {
					byte[] digest = MessageDigest.getInstance("MD5").digest(accessToken.getBytes("UTF-8"));
					StringBuilder sb = new StringBuilder();
					for (byte b : digest) sb.append(String.format("%02X", b & 0xff));
					cb.onSuccess(new OpenId(sb.toString()));
				} catch (Exception e) {
					cb.onFail(-1, e.toString());
				}
			}
		}, "openid").start();
	}
}
