/*
 * Callbacks reporting how Sina Weibo authorization ended: result values, cancellation, or error.
 */
package com.oauth.library;

import android.os.Bundle;

// 新浪微博授权结果回调
public interface IWeiboClientListener {

	public void onComplete(Bundle values);

	public void onCancel();

	public void onWeiboException(WeiboException e);
}
