/*
 * Signs in through an OAuth flow shown in a WebView, with the activity acting as its own
 * IWeiboClientListener. initData installs WeiboWebViewClient and loads the authorize URL built by
 * SystemUtils. When a page start matches the callback prefix, handleRedirectUrl parses the URL
 * into a Bundle and dispatches to onComplete, onCancel, a network-error exit or onWeiboException.
 * onComplete builds an account from the uid and access token, registers it with DocInSync, and
 * then opens ActivityBookshelf or returns to ActivityLogin. successFlag is set on every onComplete
 * outcome and turns all client callbacks into no-ops afterward.
 */
package com.pelvetor.mobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvetor.library.DocInSync;
import com.oauth.library.IWeiboClientListener;
import com.oauth.library.OAuthAccount;
import com.oauth.library.OAuthService;
import com.oauth.library.SystemUtils;
import com.oauth.library.WeiboException;
import com.welrirel.library.MM;
import com.welrirel.library.SharpParam;

import java.net.URLEncoder;

@SuppressLint("SetJavaScriptEnabled") public class SinaWebViewActivity extends Activity implements IWeiboClientListener {
	private WebView mWebView;
	private WeiboWebViewClient mWeiboWebViewClient;
	private TextView titleTextView; 
	private Button btnReturn;
	EditText  urlText; 
	/**
	 * Set by every outcome of onComplete, success or failure, so the flow can finish only once.
	 */
	private Boolean successFlag = false;
	private ProgressBar mProgressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activityoauthwebview);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_oauth_webview); //自定义标题；
		
		mProgressBar = (ProgressBar) this.findViewById(R.id.mProgressBar);
		mProgressBar.setProgress(0);
		
		titleTextView = (TextView)this.findViewById(R.id.txtTitle);
		titleTextView.setText(getText(R.string.Account_SinaWeibo).toString()+getText(R.string.OAuth_title).toString());
		
		btnReturn = (Button)this.findViewById(R.id.btnReturn);
		btnReturn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeWebview();
			}
		});
		

		urlText=(EditText)findViewById(R.id.urlid);
		mWebView = (WebView)findViewById(R.id.webviewid);
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.requestFocus();
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setSupportZoom(true);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE); //不加载缓存内容
		
		mWebView.setWebChromeClient(new WebChromeClient()
		{
				
			    // Only the progress bar is updated here; it is shown while loading and hidden when
			    // progress reaches 100.
			    public void onProgressChanged(WebView view, int progress) {
			    	mProgressBar.setProgress( progress);
		            if (progress != 100) {
		            	mProgressBar.setVisibility(View.VISIBLE);
		            } else {
		            	mProgressBar.setVisibility(View.GONE);
		            }
			    }
		});
		
		initData();
	}
	
	public void initData() {
		
		mWeiboWebViewClient = new WeiboWebViewClient();
		mWebView.setWebViewClient(mWeiboWebViewClient);

		/**
		 * 初始化Cookie同步
		 */
		CookieSyncManager.createInstance(this);
		
		mWebView.loadUrl(SystemUtils.getAuthoUrlForSina());
		
	}

	/**
	 * Reached when the callback URL carries error "access_denied"; the user is sent back to the
	 * login screen.
	 */
	public void onCancel() {
		Toast.makeText(this, "用户取消登陆", Toast.LENGTH_SHORT).show();
		closeWebview();
	}

	public void onComplete(Bundle values) {
		// A second callback after any earlier outcome is ignored.
		if(!successFlag)
		{
			CookieSyncManager.getInstance().sync();
			
			String access_token = values.getString("access_token");
			String expires_in = values.getString("expires_in");
			String uid = values.getString("uid");
			
			try {
				// The identifier passed is uid and token joined by an underscore; for example, uid
				// 123 and token abc give "123_abc".
				OAuthAccount sinaEntity = OAuthService.getUserObject(uid + "_" + access_token, 2);
				String accessTokenStr = sinaEntity.getAccesstokenStr();
				
				String coString = "a=1&accessTokenStr=" + URLEncoder.encode(accessTokenStr) + "&platform=android";
				
				String result = DocInSync.requestAccountForSinaWeiboChannel(sinaEntity.getId(), coString, access_token);

				// Only "success", ignoring case, counts as registered; the return skips the
				// trailing setResult and finish.
				if ( result.equalsIgnoreCase("success")) {
					Intent intent=new Intent(); 
					intent.setClass(SharpParam.mContext, ActivityBookshelf.class);
					SharpParam.mContext.startActivity(intent);
					finish();
					successFlag = true;
					return;
				}
				else
				{
					// Failure also sets the flag, so a later callback page cannot start a second
					// registration attempt.
					successFlag = true;
					Toast.makeText(this, R.string.err_msg_fail_server_error_forreg, Toast.LENGTH_LONG).show();
					closeWebview();
				}
			} catch (Exception e) {
				successFlag = true;
				Toast.makeText(this, R.string.err_msg_fail_server_error_forreg, Toast.LENGTH_LONG).show();
				e.printStackTrace();
				closeWebview();
			}
			
			// Reached only after one of the failure branches, because the success branch returns
			// early.
			MM.sysout("expires_in = " + expires_in);
			
			setResult( RESULT_OK); 
			finish();
		}
	}

	/**
	 * Only shows the message; the WebView stays open so the user can retry or go back.
	 */
	public void onWeiboException(WeiboException e) {
		Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
	}


	private class WeiboWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// After success every link is reported as handled and nothing loads; before that the
			// URL is loaded explicitly.
			boolean ret = true;
			if(!successFlag)
			{
				MM.sysout("shouldOverrideUrlLoading url = " + url);
				view.loadUrl(url);		
				ret = super.shouldOverrideUrlLoading(view, url);
			}
			return ret;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			if(!successFlag)
			{
				MM.sysout("onReceivedError failingUrl = " + failingUrl);
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		}

		
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if(!successFlag)
			{
				
				urlText.setText(url);		
				
				MM.sysout("onPageStarted url = " + url + "\nthreadid = " + Thread.currentThread().getId());
				// The callback prefix marks the redirect that carries the result; stopLoading
				// keeps the WebView from actually fetching that page.
				if(url.startsWith("http://www.bookapp.example")) {
					//授权回调地址，解析结果后停止加载
					handleRedirectUrl(view, url, SinaWebViewActivity.this);
					view.stopLoading();
				}
				else
				{
					super.onPageStarted(view, url, favicon);
				}
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			if(!successFlag)
			{
				MM.sysout("onPageFinished url = " + url);
				super.onPageFinished(view, url);
			}
		}
		
		/**
		 * Branches in order: no error and no error_code means success; error "access_denied" means
		 * cancel; the given text in error, or error_code -2 or -6, means a network failure that
		 * closes the view; anything else becomes a WeiboException.
		 */
		private boolean handleRedirectUrl(WebView view, String url, IWeiboClientListener listener) {
			Bundle values = SystemUtils.parseUrlForSina(url); 
			
			String error = values.getString("error");
			String error_code = values.getString("error_code");
			MM.sysout("error = " + error + "\n error_code = " + error_code);
			
			if(error == null && error_code == null) {
				listener.onComplete(values);
			} else if("access_denied".equals(error)) { //用户取消了登陆
				listener.onCancel();
			} else if((error != null && error.contains("找不到")) || "-2".equals(error_code) || "-6".equals(error_code)) { //网络连接失败
				Toast.makeText(SinaWebViewActivity.this, R.string.err_msg_fail_network_forreg, Toast.LENGTH_LONG).show();
				SinaWebViewActivity.this.closeWebview();
			} else {
				// The message falls back to error_code when error is absent, and the code is -1
				// when error_code is absent; for example, error "invalid_request" with no code
				// gives ("invalid_request", -1).
				WeiboException weiboException= new WeiboException(error != null ? error : error_code, error_code == null ? -1 : Integer.parseInt(error_code));
				listener.onWeiboException(weiboException);
			}
			return false;
		}
	}
	
	/**
	 * Sends the user to ActivityLogin and finishes; used by the return button, onCancel, network
	 * failures, onComplete failures and the back key.
	 */
	public void closeWebview(){
		Intent intent= new Intent(this, ActivityLogin.class); 
		startActivity(intent);
		finish();
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is always consumed here: it goes back in web history while possible, then
		// closes the view.
		if(keyCode==KeyEvent.KEYCODE_BACK  ){
			if (mWebView.canGoBack()) {
				mWebView.goBack();
			} else {
				closeWebview();
			}
			return true;
	    }
		return super.onKeyDown(keyCode, event);
	}
}
