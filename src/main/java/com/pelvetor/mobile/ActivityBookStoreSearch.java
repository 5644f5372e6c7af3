/*
 * Shows search pages in a WebView, loading the intent's "URL" extra directly with no login step. A
 * static titleStack gets one title for every link followed, either the title cached for that path
 * or an empty placeholder. The back key and the special "return:", "/login/true" and "/click/true"
 * URLs pop one entry. After each page finishes, injected JavaScript passes the body HTML to
 * MyJavaScript.showHTML, which rebuilds clickCache and may swap the placeholder for a detail-page
 * title. It then posts to mHandler so setSearchTitle shows the new top in ActivityBookStore on the
 * UI thread.
 */
package com.pelvetor.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.pelvetor.library.DocIn;
import com.mobclick.android.MobclickAgent;
import com.welrirel.library.L;
import com.welrirel.library.SharpCache;

import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ActivityBookStoreSearch extends Activity{
	
	public static WebView webview;
	/**
	 * Static; cleared in onCreate, and the back key removes its last value.
	 */
	public static Stack<String> clickStack = new Stack<String>();
	/**
	 * Static and shared by all instances; the top entry is the title for the page currently shown.
	 */
	public static Stack<String> titleStack = new Stack<String>();
	private TextView titleTextView;
	private String URL_START = "";
	private Button btnReturn;
	private String URL_PREFIX	= DocIn.URL_PREFIX;	
	private String URL_LOGIN 	= URL_PREFIX + "app/login";
	private String URL_RECOMMEND= URL_PREFIX + "mobile/recommend.do";
	private String URL_HOT	= URL_PREFIX + "mobile/hot.do";
	private String URL_CATEGORY	= URL_PREFIX + "mobile/category.do";
	private String URL_SEARCH	= URL_PREFIX + "mobile/search.do";
	private Boolean login_Flag	= true;
	private CookieManager cookieManager = CookieManager.getInstance();
	private WebViewClient mClient;
	/**
	 * Maps paths such as "/mobile/detail.do?id=..." to book titles found by showHTML.
	 */
	private SharpCache clickCache	= new SharpCache(200);
	private Handler mHandler;
	/**
	 * Pushed when a clicked link has no cached title, and later replaced by showHTML with a
	 * detail-page title.
	 */
	private String moreBooksString = "";
	/**
	 * Latest created instance; getSearchTitle reads its default string through it, so onCreate
	 * must have run first.
	 */
	public static Activity search;
	static final int DIALOG_FAVORITE_SUCCESS = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activitybookstorewebview);
		
		Intent mIntent	= getIntent(); 
		search = this;
		// Both stacks are static, so entries from an earlier instance are dropped here.
		titleStack.clear();
		clickStack.clear();
		URL_START = mIntent.getStringExtra("URL"); 
		webview = (WebView)findViewById(R.id.webviewid);
		
		webview.setScrollbarFadingEnabled(true);
		webview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		  
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setPluginsEnabled(true);
		webview.getSettings().setSupportZoom(true);
		
        webview.getSettings().setAppCacheEnabled(true);
        webview.getSettings().setDatabaseEnabled(true);

        webview.getSettings().setDomStorageEnabled(true);
		 
        webview.getSettings().setAllowFileAccess(true);
		
        webview.setInitialScale(95);
        webview.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webview.getSettings().setLoadsImagesAutomatically(true);
        webview.getSettings().setUseWideViewPort(true);
		webview.setHorizontalScrollBarEnabled(false); 
		
		MyJavaScript js = new MyJavaScript();
		// Page JavaScript reaches MyJavaScript.showHTML through the name HTMLOUT.
		webview.addJavascriptInterface(js, "HTMLOUT");
		
        CookieSyncManager.createInstance(this);
        CookieSyncManager.getInstance().sync();	
		// No credential post happens here; the start page is loaded with whatever cookies the
		// manager already holds.
		webview.loadUrl(URL_START);
  
        mClient = new WebViewClient() {
             public void onPageFinished(WebView view, String url) {
         		try {
                	ActivityBookStore.WebViewFinished();
        		} catch(Exception e) {
        		}
       			// Passes the body's innerHTML to showHTML; setSearchTitle on the next line may run
       			// before showHTML updates the stack.
       			view.loadUrl("javascript:window.HTMLOUT.showHTML(\"<head>\"+document.getElementsByTagName(\"body\")[0].innerHTML+\"</head>\");");
       			
       			setSearchTitle();
            }
             
            // Every followed link pushes exactly one title: for example, URL_PREFIX +
            // "mobile/detail.do?id=123" is looked up as "/mobile/detail.do?id=123".
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
            	String keyString = url.replace(URL_PREFIX, "/");
            	if(clickCache.containsKey(keyString)) {
            		titleStack.add(clickCache.get(keyString).toString());
            	}
            	else {
            		titleStack.push(moreBooksString);
            	}
            	
                return super.shouldOverrideUrlLoading(view, url);
            }
             
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	            // Copies the error page and image from assets, then loads the local copy instead
	            // of the failed page.
	            DocIn.CopyPageErrorFromAssets("pageerror.html");
	            DocIn.CopyPageErrorFromAssets("pageerror.png");
	            view.loadUrl("file://" + DocIn.BOOKSHELF_FOLDER + "pageerror.html");
            }
            
            public void onPageStarted(WebView view, String url, Bitmap favicon) { 
            	String loginUrl = "/login/true";
       			String favoriteUrl = "/click/true";
       			String returnUrl = "return:";
       			L.l("pagestart=======:" + url + "  url.indexOf(returnUrl):" + url.indexOf(returnUrl));
      			// The WebView steps back off the "return:" URL, and the text after "return:" goes
      			// to ActivityBookStore.toShelf.
      			if(url.startsWith(returnUrl) == true) {
       				view.goBack();
       				if (!titleStack.isEmpty()) titleStack.pop(); // 交给书架的链接压入的标题随 goBack 去掉
       				L.l("pagestart:" + url);
       				ActivityBookStore.toShelf(url.replace(returnUrl, ""));
       			}
       			else if((url.indexOf(loginUrl) > 0) || (url.indexOf(favoriteUrl) > 0)) {
           			view.goBack();
           			if (!titleStack.isEmpty()) titleStack.pop(); // 加入书架的链接压入的标题随 goBack 去掉
           			SystemClock.sleep(100);
           			view.reload();
           			SystemClock.sleep(100);
	                showDialog(DIALOG_FAVORITE_SUCCESS);
       			}
       			else {
       				try {
	                    // true marks the start as coming from the search page.
	                    ActivityBookStore.WebViewStarting(true);
            		} catch(Exception e) {
            		}
       			}
            }
        };
         
        webview.setWebViewClient(mClient);
        webview.setWebChromeClient(new WebChromeClient() {
        	public void onProgressChanged(WebView view, int newProgress) {
        		webview.computeScroll();
        	}
        });
        
		 mHandler = new Handler() {
	        @Override
	        public void handleMessage(Message msg) {
				setSearchTitle();
	        }
		 };
	}
	@Override
	protected Dialog onCreateDialog(int id) {
	        Dialog dialog;
	        switch(id) {
	        case DIALOG_FAVORITE_SUCCESS:
	            AlertDialog.Builder builder = new AlertDialog.Builder(this);
	            builder.setMessage("收藏成功")
	                   .setCancelable(false)
	                   .setPositiveButton("确定", new DialogInterface.OnClickListener() {
	                       public void onClick(DialogInterface dialog, int id) {
	                            ActivityBookStoreSearch.this.dismissDialog(DIALOG_FAVORITE_SUCCESS);
	                       }
	                   });
	            dialog = builder.create();
	            break;
	        default:
	            dialog = null;
	        }
	        return dialog;
    }
	
	
	/**
	 * An empty stack throws in lastElement and is caught; both that case and an empty top entry
	 * fall back to R.string.BookStore_Search.
	 */
	public void setSearchTitle() {
		
		String titleString = "";
		try {
			titleString = titleStack.lastElement();
		}catch(Exception e) {};
		
		if(titleString.equals("")) {
			titleString = getString(R.string.BookStore_Search);
		}
		
		if(!titleString.equals("")) {
			ActivityBookStore.SetTitle(titleString);
		}
	}
	
	/**
	 * A title longer than 10 characters is cut to its first 9 plus "...", so a 15-character title
	 * shows as 12 characters.
	 */
	public static String getSearchTitle() {
		String titleString = search.getString(R.string.BookStore_Search);
		
		try {
			titleString = titleStack.lastElement();
			if(titleString.length() > 10) {
				titleString = titleString.substring(0, 9)+"...";
			}
		}catch(Exception e) {};
		
		return titleString;
	}

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
    @Override
    protected void onResume() {
            super.onResume();
            MobclickAgent.onResume(this);
    }

	public void closeWebview() {
		finish();
	}

	/**
	 * Back with history pops one title and one clickStack value; with no history the activity
	 * finishes.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (webview.canGoBack()) {
					webview.goBack();
					try {
						titleStack.pop();
					}
					catch(Exception e) {};
					try {
						 // remove(Object) drops the first element equal to the top value, which
						 // with duplicate entries is an earlier one.
						 clickStack.remove(clickStack.lastElement());
					}
					catch(Exception e) {};
			} else {
					closeWebview();
			}
		} else {
			res = super.onKeyDown(keyCode, event);
		}
		return res;
	}
	class MyJavaScript
	{
		// Scrapes the page for detail links and book titles so the title bar can follow navigation
		public void showHTML(String html){
			// Accepts a detail link whose id is one character of any kind followed by 3 to 12
			// digits.
			String strPattern1 = "<" + "a" + " " + "href" + "=\"" + "/" + "mobile" + "/" + "detail" + "." + "do" + "\\?" + "id" + "=" + ".\\d{3,12}" + "\">";
			String strPattern2 = "<" + "dd" + " " + "class" + "=\"" + "bookTitle" + "\">.*</" + "dd" + ">";
			Pattern p1 = Pattern.compile(strPattern1);
			Pattern p2 = Pattern.compile(strPattern2);
			Matcher m1 = p1.matcher(html);
			Matcher m2 = p2.matcher(html);
			// Links and bookTitle entries are paired by their order in the page; the old cache
			// survives a page with no such pair.
			if (m1.find() && m2.find()) {
				clickCache.Clear();
				do {
					String groupString = m1.group();
					String keyString = groupString.replace("<a href=\"", "").replace("\">", "");
					
					groupString = m2.group();
					String valueString = groupString.replace("<dd class=\"bookTitle\">", "").replace("</dd>", "");
					clickCache.put(keyString, valueString);
					L.l("---key:"+keyString+" ===== Value:"+valueString);
				} 
				while (m1.find() && m2.find()) ;
			}
			
			String strPattern3 = "<dd class=\"dtTitle\">.*</dd>";
			String strPattern4 = "<dd class=\"dtAddBh\" id=\".\\d{1,12}\">";
			Pattern p3 = Pattern.compile(strPattern3);
			Pattern p4 = Pattern.compile(strPattern4);
			Matcher m3 = p3.matcher(html);
			Matcher m4 = p4.matcher(html);
			// A detail page adds its own title under the detail-link key built from the dtAddBh
			// id.
			if (m3.find() && m4.find()) {
				String groupString3 = m3.group();
				String valueString = groupString3.replace("<dd class=\"dtTitle\">", "").replace("</dd>", "");
				String groupString4 = m4.group();
				String keyString = groupString4.replace("<dd class=\"dtAddBh\" id=\"", "").replace("\">", "");
				clickCache.put("/mobile/detail.do?id=" + keyString, valueString);
				try {
					// The placeholder on top is swapped for this title and a refresh posted,
					// because this method does not run on the UI thread.
					if(titleStack.lastElement().equals(moreBooksString)) {
						titleStack.pop();
						titleStack.add(valueString);
						L.l("---4key:"+keyString+" ===== 3Value:"+valueString);
						mHandler.sendEmptyMessage(0);
					}
				}catch(Exception e) {e.printStackTrace();};
			}
		}
	}	
}
