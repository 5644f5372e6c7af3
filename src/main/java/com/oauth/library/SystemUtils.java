/*
 * Helpers for the Sina Weibo login web flow. It checks that the network reply is usable, builds
 * the authorize URL, and splits the redirect URL back into key/value pairs. parseUrlForSina relies
 * on decodeParams, which fills a Bundle in place.
 */
package com.oauth.library;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.pelvetor.mobile.R;
import com.welrirel.library.SharpParam;

import java.net.URLDecoder;

public class SystemUtils {

	private static final String SINA_APP_KEY = "YOUR_SINA_APP_KEY";
	// 授权回调地址，SinaWebViewActivity 据此截取结果
	private static final String SINA_REDIRECT_URL = "http://www.bookapp.example";

	// 无网络或应答为空/offline 时提示网络错误
	public static boolean isNetOk(Activity activity, String content) {
		// A null network state, an empty reply and the literal reply "offline" are all treated
		// alike. Each shows the same toast and returns false.
		if (SharpParam.getNetState() == null || content == null || content.length() == 0
				|| content.equals("offline")) {
			Toast.makeText(activity, R.string.err_msg_fail_network_forreg, Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}

	public static String getAuthoUrlForSina() {
		// Because response_type=token, the token comes back in the redirect URL's fragment, after
		// '#'.
		return "https://api.weibo.com/oauth2/authorize?client_id=" + SINA_APP_KEY
				+ "&response_type=token&display=mobile&redirect_uri=" + SINA_REDIRECT_URL;
	}

	// 取出回调地址中 ? 和 # 之后的参数
	public static Bundle parseUrlForSina(String url) {
		Bundle values = new Bundle();
		int hash = url.indexOf('#');
		int query = url.indexOf('?');
		// The query is read only when '?' comes before any '#'. For "cb?a=1#access_token=T&uid=9",
		// "a=1" is parsed first and then "access_token=T&uid=9". Fragment values therefore
		// overwrite query values that use the same key.
		if (query >= 0 && (hash < 0 || query < hash)) {
			decodeParams(url.substring(query + 1, hash < 0 ? url.length() : hash), values);
		}
		if (hash >= 0) {
			decodeParams(url.substring(hash + 1), values);
		}
		return values;
	}

	private static void decodeParams(String s, Bundle values) {
		for (String pair : s.split("&")) {
			// Empty pieces from "&&" or a trailing '&' are skipped. A pair without '=' is stored
			// with an empty value.
			if (pair.length() == 0) continue;
			int eq = pair.indexOf('=');
			try {
				String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
				values.putString(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
