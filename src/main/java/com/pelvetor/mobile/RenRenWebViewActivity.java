/*
 * Runs an OAuth authorization-code login inside a WebView and turns the result into an app
 * account. onCreate clears cookies, installs a WebViewClient that watches each page start, and
 * loads the authorize page. When a started page is the redirect page carrying a code, the client
 * exchanges that code for an access token, trades the token for a session key, builds an account
 * from the reply and registers it through DocInSync. On success it opens ActivityBookshelf and
 * sets successFlag, after which every client callback does nothing. Any failure shows a toast and
 * closewebview returns to ActivityLogin.
 */
package com.pelvetor.mobile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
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
import com.mobclick.android.MobclickAgent;
import com.oauth.library.OAuthAccount;
import com.oauth.library.OAuthConfig;
import com.oauth.library.OAuthService;
import com.oauth.library.SystemUtils;
import com.welrirel.library.L;
import com.welrirel.library.SharpCon;
import com.welrirel.library.SharpParam;

import org.json.JSONObject;

public class RenRenWebViewActivity extends Activity {
	private TextView titleTextView; 
	private Button btnReturn;
	EditText  urlText; 
	WebView  webview;
	String url1="";
	/**
	 * Set only after registration succeeds; every WebViewClient callback checks it, so pages still
	 * reporting after finish() are ignored.
	 */
	private Boolean successFlag = false;
	private ProgressBar mProgressBar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activityoauthwebview);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_oauth_webview); //自定义标题 
		
		mProgressBar = (ProgressBar) this.findViewById(R.id.mProgressBar);
		// Starts empty; the WebChromeClient below drives it and hides it once a page reaches 100.
		mProgressBar.setProgress(0);
		
		titleTextView = (TextView)this.findViewById(R.id.txtTitle);
		titleTextView.setText(getText(R.string.Account_RenRen).toString()+getText(R.string.OAuth_title).toString()); //改变默认标题
		
		btnReturn = (Button)this.findViewById(R.id.btnReturn);
		btnReturn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closewebview();
			}
		});
		
		L.l("---------------------------------RenRenwebviewActivity----------------------------------");
		

		urlText=(EditText)findViewById(R.id.urlid);
		webview=(WebView)findViewById(R.id.webviewid);
	
		// The cache is cleared here and cookies are removed below, so the authorize page opens
		// without a login remembered from an earlier session.
		webview.clearCache(true);
		WebSettings webSettings = webview.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setPluginsEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setSupportZoom(true);
		webSettings.setAppCacheEnabled(false);
		webSettings.setDatabaseEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		webSettings.setLoadsImagesAutomatically(true);
		webSettings.setUseWideViewPort(true);
		
		/**
		 * 清除所有Cookie
		 */
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		CookieSyncManager.getInstance().sync();
		cookieManager.removeAllCookie();
		

		webview.setWebViewClient(new WebViewClient()
		{  
			@Override
			public void onLoadResource(WebView view, String url) {	
				super.onLoadResource(view, url);
			}
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// Errors that arrive after a successful login are ignored entirely.
				if(!successFlag)
				{
					
					L.l("================ webview error:" + description + " errorCode:" + errorCode);
					// Only a failed host lookup, a failed connect, or a description containing the
					// given text counts as a network failure that ends the flow; other errors get
					// only the default handling.
					if (description.contains("未能连接到") || errorCode == WebViewClient.ERROR_HOST_LOOKUP || errorCode == WebViewClient.ERROR_CONNECT  ) {
						Toast.makeText(SharpParam.mContext, R.string.err_msg_fail_network_forreg, Toast.LENGTH_LONG).show();
						RenRenWebViewActivity.this.closewebview();
					}

					super.onReceivedError(view, errorCode, description, failingUrl);
				}
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url){

				// Returning true tells the WebView the app handled the link. The cancel, help and
				// registration links are therefore swallowed and the current page stays shown, and
				// after success every link is swallowed the same way.
				boolean loadflg = true;
				if(!successFlag)
				{
					L.l("----------------shouldOverrideUrlLoading---"+url);
					if(url.contains("login_denied")||url.contains("http://3g.renren.com/help/")){	//点击取消按钮和帮助按钮时不加载
					
					} else if(url.contains("http://reg.renren.com/")){	//点击注册人人网时不加载
						
					} else{
						view.loadUrl(url); 
						loadflg = super.shouldOverrideUrlLoading(view, url);
					}
				}

				return loadflg;	
			}
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon){

				if(!successFlag)
				{
					urlText.setText(url);
				
					L.l("-----------11111-----onPageStarted--------------------"+url);
					
					url1 = url;
					// Example: a redirect URL ending in "?code=abc" yields "abc"; everything after
					// the first "code=" up to the end of the URL is taken as the code.
					if (url1.startsWith("http://graph.renren.com/oauth/login_success.html?") && url1.contains("code="))
					{
						//取出授权码
						String code = url1.substring(url1.indexOf("code=")+5, url1.length());
						OAuthConfig.code = code;
										
						
						L.l("-----------222222-----code:"+code);

							// A URL that ends right after "code=" gives an empty code, and the
							// exchange is skipped.
							if(!OAuthConfig.code.equals(""))
							{
								try {
									String urlStr="https://graph.renren.com/oauth/token";
									String param2="&code="+OAuthConfig.code;
									// Form body for the authorization_code grant; redirect_uri
									// must be the same value sent in the authorize request at the
									// end of onCreate.
									String urlContent="grant_type=authorization_code"+param2+"&client_id=YOUR_RENREN_CLIENT_ID"+"&client_secret=YOUR_RENREN_CLIENT_SECRET"+"&redirect_uri=http://graph.renren.com/oauth/login_success.html";
									
									String content = SharpCon.Post(urlStr,urlContent,"UTF-8");
									L.l("-----------33333-----");
									
									SystemUtils.isNetOk(RenRenWebViewActivity.this, content);	

									// If the reply is not JSON, or lacks access_token or
									// expires_in, org.json throws JSONException and control goes
									// to the catch below.
									JSONObject jsonObject = new JSONObject(content);		
									String accessToken = jsonObject.getString("access_token");
									String expiresIn = jsonObject.getString("expires_in");
									OAuthConfig.access_token = accessToken;
									OAuthConfig.expires_in = expiresIn;
									
									//Session Key   
									String urlSKStr="https://graph.renren.com/renren_api/session_key";
									String paramSK="oauth_token="+OAuthConfig.access_token;
		
									String skContent=SharpCon.Post(urlSKStr, paramSK, "UTF-8");

									
									L.l("-----------44444-----");
									
									OAuthAccount oAccount=OAuthService.getUserObject(skContent,1);

									String result = DocInSync.requestAccountForRenRenChannel(oAccount.getId(), oAccount.getSessionKey());
									// Only a reply equal to "success", ignoring case, counts; any
									// other reply shows the server-offline toast and returns to
									// the login screen.
									if ( result.equalsIgnoreCase("success")) {
										
										L.l("-----------5555555-----tString:"+result);
										
										Intent intent=new Intent(); 
										intent.setClass(SharpParam.mContext, ActivityBookshelf.class);
										SharpParam.mContext.startActivity(intent);
										finish();
										// The flag is set before return, so later callbacks for
										// this WebView do nothing; the return also skips
										// super.onPageStarted.
										successFlag = true;
										return;
									}
									else{
										Toast.makeText(SharpParam.mContext, R.string.err_msg_fail_server_offline_forreg, Toast.LENGTH_LONG).show();
										closewebview();
									}
								} catch (Exception e) {
									Toast.makeText(SharpParam.mContext, R.string.err_msg_fail_server_offline_forreg, Toast.LENGTH_LONG).show();
									e.printStackTrace();
									closewebview();
								}
								
								
								L.l("-----------66666666-----tString:");
		
							}
					}	
					super.onPageStarted(view, url, favicon);
				}
				
			}

		});	
				
		webview.setWebChromeClient(new WebChromeClient(){

		@Override
			public void onShowCustomView(View view, CustomViewCallback callback) {
				L.l("--------3333----  onShowCustomView: ");
				
				super.onShowCustomView(view, callback);
			}

			@Override
			public boolean onJsBeforeUnload(WebView view, String url,
					String message, JsResult result) {
				
				L.l("--------2222----  Message: " + message);
				
				L.l("------------  " );
				
				
				
				return super.onJsBeforeUnload(view, url, message, result);
			}

			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				
				L.l("--------1111----  Message: " + message);
				
				L.l("------------  " );
				
				
				
				return super.onJsAlert(view, url, message, result);
			}
	 
		    // progress runs from 0 to 100. The window progress is scaled by 1000 (for example 50
		    // becomes 5000), while the bar takes the raw value and is hidden at 100.
		    public void onProgressChanged(WebView view, int progress) {
	        	
	            RenRenWebViewActivity.this.setProgress(progress * 1000);
	            
	            RenRenWebViewActivity.this.mProgressBar.setProgress(progress);
	            
	            if (progress != 100) {
	            	mProgressBar.setVisibility(View.VISIBLE);
	            } else {
	            	mProgressBar.setVisibility(View.GONE);
	            }
	        }
		});
		
		// Starts the flow; the redirect_uri here is the page onPageStarted checks for the code.
		webview.loadUrl("https://graph.renren.com/oauth/authorize?response_type=code&client_id=YOUR_RENREN_CLIENT_ID&display=touch&redirect_uri=http://graph.renren.com/oauth/login_success.html");
		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// The analytics pause and resume calls are paired with the activity lifecycle.
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {

		MobclickAgent.onResume(this);
		super.onResume();
	}

	/**
	 * Opens ActivityLogin and finishes this activity; used for the return button, for failures,
	 * and for the back key once there is no web history left.
	 */
	public void closewebview(){
		Intent intent = new Intent(this, ActivityLogin.class); 
		startActivity(intent);
		finish();

	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks the WebView history; the key is always consumed, so the default back
		// behaviour never runs.
		if(keyCode==KeyEvent.KEYCODE_BACK  ){
			if (webview.canGoBack()) {
				webview.goBack();
			} else {
				closewebview();
			}
			return true;
	    }
		return super.onKeyDown(keyCode, event);
	}
}
