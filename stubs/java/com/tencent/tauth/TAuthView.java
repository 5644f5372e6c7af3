// Stand-in for the outside QQ sign-in SDK, not the SDK itself: the QQ sign-in page is not to be
// had here, so this activity answers at once with the SDK's result broadcast carrying an error
// (ActivityLogin.AuthReceiver shows it) and closes.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class TAuthView extends Activity {

	public static final String AUTH_BROADCAST = "com.tencent.auth.BROWSER";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(AUTH_BROADCAST);
		intent.setPackage(getPackageName());
		intent.putExtra("error", "unavailable");
		intent.putExtra("error_description", "此处无法使用QQ登录");
		sendBroadcast(intent);
		finish();
	}
}
