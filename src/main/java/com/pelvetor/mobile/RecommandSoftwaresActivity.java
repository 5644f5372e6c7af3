package com.pelvetor.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvetor.library.DocIn;
import com.mobclick.android.MobclickAgent;
import com.welrirel.library.L;
import com.welrirel.library.UpdateNewAPKService;

/**
 * Shows a recommended-software page in a WebView with the same title-bar, spinner and error-page
 * handling as the grade screen. Links under the update host are not loaded.
 * shouldOverrideUrlLoading hands them straight to onPageFinished, which starts UpdateNewAPKService
 * with the APK URL and file name as extras and shows a toast. After any load error, isError makes
 * both back paths leave the activity instead of walking history.
 */
public class RecommandSoftwaresActivity extends Activity {
	private WebView webView ;
	private String urlString = "http://www.docreader.example/jsp_cn/mobile/tip/android_v1.jsp";
	private Button returnBackBtn = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
    	// The custom title feature must be requested before onCreate and setContentView.
    	super.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recommend_softwares);
		super.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_return);  
		
		progressBar = (ProgressBar) findViewById(R.id.circleProgressBar);
		webView = (WebView) findViewById(R.id.recommend_softwares_webview);
		
		title = (TextView)findViewById(R.id.txtTitle);
		title.setText("推荐软件");
		mContext = this;
		
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(urlString);
		webView.setWebViewClient(new HelloWebViewClient()); // 防止每次连接都打开浏览器
		
		returnBackBtn  = (Button) findViewById(R.id.btnReturn);
		returnBackBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Once an error page has been shown, this button always closes the activity rather
				// than going back.
				if(webView.canGoBack() && !isError) {
					L.l("---------*********------webView.goBack()---");
					webView.goBack();
				} else {
					finish();
				}
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	private ProgressBar progressBar;
	private TextView title;
	
	private class HelloWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			super.shouldOverrideUrlLoading(view, url);
			L.l("-------------------------url: " + url);
			// Only the URL prefix decides. Any link beginning with the update prefix is never
			// loaded in the view.
			if(!url.startsWith("http://update.docreader.example/android/")) {
			    view.loadUrl(url);
	        	L.l("loadURL");
			} else {
				// Calling onPageFinished directly reuses its download branch. It also hides the
				// spinner and restores the title.
				onPageFinished(view, url); // 更新包链接不在页面中打开，直接开始下载
			}
		    return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			progressBar.setVisibility(View.VISIBLE);
			L.l("------onPageStarted--- ---------");
			title.setVisibility(View.GONE);
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			L.l("-------finished--- ----------------");
			
			progressBar.setVisibility(View.GONE);
			title.setVisibility(View.VISIBLE);
			
			// Any page load ending on a URL with this prefix starts the download, not only
			// intercepted links.
			if(url.startsWith("http://update.docreader.example/android/")) {
				try {
		            // The try only covers creating and starting the thread. Exceptions thrown
		            // inside run() are not caught by it.
		            new Thread(
		            		new Runnable() {
								@Override
								public void run() {
					                Intent intent=new Intent(mContext,UpdateNewAPKService.class);
					                // apk下载路径,新版本名称
					                intent.putExtra("updateurl", "https://ssldownload.docreader.example/android/OpenReader.apk");
					                intent.putExtra("updatename", "开放阅读器.apk");
					                startService(intent);
								}
		            		}
		            	).start();
				} catch (Exception e) {
		        	L.l("=============JSONException: " + e.toString());
					e.printStackTrace();
				}
				// The toast is shown immediately on the UI thread, before the background thread
				// has necessarily called startService.
				Toast.makeText(mContext, "程序已经开始下载", Toast.LENGTH_LONG).show();
			}
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			L.l("-------onReceivedError----------------");
			// Nothing shown resets isError, so after one failure the back paths finish the
			// activity for the rest of its life.
			isError = true;
			DocIn.CopyPageErrorFromAssets("pageerror.html");
			DocIn.CopyPageErrorFromAssets("pageerror.png");
			view.loadUrl("file://" + DocIn.BOOKSHELF_FOLDER + "pageerror.html");
			
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	}	
	
	private boolean isError = false;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)  {    
	  	if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
	  		// When isError is set, Back falls through to default handling, which finishes the
	  		// activity even though history exists.
	  		if(isError) {
	  			return super.onKeyDown(keyCode, event);
	  		}
	  		webView.goBack();
	  		return true;
	  	}
		return super.onKeyDown(keyCode, event);
	}
	private Context mContext;
}
