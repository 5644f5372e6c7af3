// Stand-in for the outside feedback SDK, not the SDK itself: there is no feedback service here,
// so opening it only tells the user so with a Toast.
package com.feedback;

import android.content.Context;
import android.widget.Toast;

public class UMFeedbackService {

	public static void openUmengFeedbackSDK(Context context) {
		Toast.makeText(context, "意见反馈服务在此不可用", Toast.LENGTH_LONG).show();
	}
}
