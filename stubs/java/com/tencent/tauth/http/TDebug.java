// Stand-in for the outside QQ open API SDK, not the SDK itself: debug messages go to the local
// log (Log.d) only.
package com.tencent.tauth.http;

import android.content.Context;
import android.util.Log;

public class TDebug {

	public static void msg(String msg, Context context) {
		Log.d("TDebug", String.valueOf(msg));
	}
}
