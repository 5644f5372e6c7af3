// Stand-in for the outside QQ open API SDK, not the SDK itself: holds the open id that
// TencentOpenAPI.openid() hands to its callback.
package com.tencent.tauth.bean;

public class OpenId {

	private final String openId;

	public OpenId(String openId) {
		this.openId = openId;
	}

	public String getOpenId() {
		return openId;
	}
}
