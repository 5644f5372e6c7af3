/*
 * Starts third-party login and turns a channel's reply into an OAuthAccount. startOAuth opens the
 * web view activity for channel 1 or 2 through the shared SharpParam.mContext. getUserObject is
 * called later with that channel's answer text and fills only the fields that channel supplies.
 */
package com.oauth.library;

import android.content.Intent;

import com.pelvetor.mobile.RenRenWebViewActivity;
import com.pelvetor.mobile.SinaWebViewActivity;
import com.welrirel.library.L;
import com.welrirel.library.SharpParam;

import org.json.JSONException;
import org.json.JSONObject;

// 第三方帐号授权：打开对应渠道的授权页，并从渠道的应答中取出用户信息
public class OAuthService {

	private static final int CHANNEL_RENREN = 1;
	private static final int CHANNEL_SINA = 2;

	// 1 人人, 2 新浪微博
	public static void startOAuth(int channel) {
		Intent intent = new Intent();
		if (channel == CHANNEL_RENREN) {
			intent.setClass(SharpParam.mContext, RenRenWebViewActivity.class);
		} else if (channel == CHANNEL_SINA) {
			intent.setClass(SharpParam.mContext, SinaWebViewActivity.class);
		} else {
			L.l("startOAuth: unknown channel " + channel);
			return;
		}
		// The new-task flag is needed because SharpParam.mContext is not necessarily an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		SharpParam.mContext.startActivity(intent);
	}

	// 人人: session_key 接口返回的 JSON; 新浪: "uid_accesstoken"
	public static OAuthAccount getUserObject(String answer, int channel) throws JSONException {
		// For any other channel the account is returned with all fields null.
		OAuthAccount account = new OAuthAccount();
		if (channel == CHANNEL_RENREN) {
			JSONObject json = new JSONObject(answer);
			// Throws JSONException if the answer is not JSON or lacks the user or renren_token
			// objects.
			account.id = json.getJSONObject("user").getString("id");
			account.sessionKey = json.getJSONObject("renren_token").getString("session_key");
		} else if (channel == CHANNEL_SINA) {
			// For example, "123_abc" gives id "123". Text with no underscore is used whole as the
			// id, and the full answer always becomes the token string.
			int pos = answer.indexOf("_");
			account.id = pos >= 0 ? answer.substring(0, pos) : answer;
			account.accesstokenStr = answer;
		}
		L.l("getUserObject channel:" + channel + " id:" + account.id);
		return account;
	}
}
