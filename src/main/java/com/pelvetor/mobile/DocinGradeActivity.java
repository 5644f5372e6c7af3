package com.pelvetor.mobile;

import android.app.Activity;
import android.content.Context;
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

import com.pelvetor.library.DocIn;
import com.mobclick.android.MobclickAgent;

/**
 * Shows an app-store details page in a WebView under a custom title bar with a return button.
 * HelloWebViewClient keeps navigation inside the view. While a page loads it shows a spinner in
 * place of the title. On a load error it copies an error page and image from assets and loads that
 * local page instead. Both the title button and the hardware Back step back through WebView
 * history before leaving.
 */
public class DocinGradeActivity extends Activity  {
	private WebView webView ;
	private String urlString = "https://market.android.com/details?id=com.pelvetor.mobile&feature=search_result#?t=W251bGwsMSwxLDEsImNvbS5kb2Npbi5tb2JpbGUiXQ..";
	
	private Button returnBackBtn = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The window feature is requested before super.onCreate and setContentView, because
		// features cannot be requested once content exists.
		super.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.docin_grade_activity);
		super.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_return);  
		
		mContext = this;
		
		webView = (WebView) findViewById(R.id.docin_grade_webview);
		title = (TextView)findViewById(R.id.txtTitle);
		title.setText("评分支持下");
		
		progressBar = (ProgressBar) findViewById(R.id.circleProgressBar);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(urlString);
		webView.setWebViewClient(new HelloWebViewClient()); // 防止每次连接都打开浏览器
		
		returnBackBtn  = (Button) findViewById(R.id.btnReturn);
		returnBackBtn.setOnClickListener(new OnClickListener() {
			@Override	
			public void onClick(View v) {
				// With history present this steps back one page; otherwise it closes the screen.
				if(webView.canGoBack()) {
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
		    // Loading the URL here and returning true keeps every followed link inside this
		    // WebView.
		    view.loadUrl(url);
		    return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// The spinner and the title share the title bar and are shown alternately: spinner
			// while loading, title once finished.
			progressBar.setVisibility(View.VISIBLE);
			title.setVisibility(View.GONE);
		}
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			progressBar.setVisibility(View.GONE);
			title.setVisibility(View.VISIBLE);
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Both assets are copied into DocIn.BOOKSHELF_FOLDER, the folder the file URL below
			// points at. That folder string is concatenated directly, so it must end with a path
			// separator.
			DocIn.CopyPageErrorFromAssets("pageerror.html");
			DocIn.CopyPageErrorFromAssets("pageerror.png");
			view.loadUrl("file://" + DocIn.BOOKSHELF_FOLDER + "pageerror.html");
			
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	}	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)  {    
	  	// Back is consumed only when there is history. Otherwise the default handling finishes the
	  	// activity.
	  	if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
	  		webView.goBack();
	  		return true;
	  	}
		return super.onKeyDown(keyCode, event);
	}

	private Context mContext;
}
