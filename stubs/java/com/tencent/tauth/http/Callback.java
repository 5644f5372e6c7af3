// Stand-in for the outside QQ open API SDK, not the SDK itself: the result callback of
// TencentOpenAPI calls.
package com.tencent.tauth.http;

public interface Callback {

	public void onSuccess(Object obj);

	public void onFail(int ret, String msg);

	public void onCancel(int flag);
}
