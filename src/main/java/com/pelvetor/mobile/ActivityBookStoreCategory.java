/*
 * Shows a book store category browser in a WebView and keeps a stack of page titles in step with
 * its history. After each page loads, a script sends the body HTML to MyJavaScript.showHTML, which
 * collects link targets and their titles into clickCache. When a link is followed,
 * shouldOverrideUrlLoading pushes the cached title for its target, and back navigation pops it.
 * setCategoryTitle and getCategoryTitle read the top of titleStack and report it to
 * ActivityBookStore. The static fields are assigned in onCreate, so the static accessors need an
 * instance to have been created first.
 */
package com.pelvetor.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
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

public class ActivityBookStoreCategory extends Activity {
	/**
	 * Set to the current instance in onCreate; getCategoryTitle reads its strings through it.
	 */
	public static Activity category;
	public static WebView webview;
	/**
	 * Holds one title per link followed inside the WebView, so its size tells showHTML how deep
	 * the current page is; it is static, so onCreate clears it and getCategoryTitle can read it.
	 */
	public static Stack<String> titleStack = new Stack<String>();

	private String URL_START = "";

	private String URL_PREFIX = DocIn.URL_PREFIX;
	private String URL_LOGIN = URL_PREFIX + "app/login";
	private String URL_RECOMMEND = URL_PREFIX + "mobile/recommend.do";
	private String URL_HOT = URL_PREFIX + "mobile/hot.do";
	private String URL_CATEGORY = URL_PREFIX + "mobile/category.do";
	private String URL_SEARCH = URL_PREFIX + "mobile/search.do";

	private Button btnReturn;
	private TextView titleTextView;

	private WebViewClient mClient;
	/**
	 * Pushed instead of a title when a followed link has no cached entry; showHTML later swaps it
	 * for a detail page's own title.
	 */
	private String moreBooksString = "";

	/**
	 * Created in onCreate on the main thread, so messages sent from the JavaScript bridge run
	 * setCategoryTitle on that thread.
	 */
	private Handler mHandler;

	private Boolean login_Flag = true;

	private CookieManager cookieManager = CookieManager.getInstance();

	/**
	 * Maps a root-relative link path, such as /mobile/category.do?cid=1234, to the title shown for
	 * it; showHTML refills it from each page that has matching links.
	 */
	private SharpCache clickCache = new SharpCache(200);

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activitybookstorewebview);

		URL_START = getIntent().getStringExtra("URL");

		webview = (WebView) findViewById(R.id.webviewid);

		// titleStack is static, so entries left by an earlier instance are dropped and the first
		// page starts with an empty stack.
		titleStack.clear();

		category = this;

		webview.setScrollbarFadingEnabled(true);
		webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setPluginsEnabled(true);
		webview.getSettings().setSupportZoom(true);
		webview.getSettings().setAppCacheEnabled(true);
		webview.getSettings().setDatabaseEnabled(true);
		webview.getSettings().setDomStorageEnabled(true);
		webview.getSettings().setAllowFileAccess(true);

		webview.setInitialScale(95);
		webview.getSettings().setLayoutAlgorithm(
				WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		webview.getSettings().setLoadsImagesAutomatically(true);
		webview.getSettings().setUseWideViewPort(true);

		webview.setHorizontalScrollBarEnabled(false);

		MyJavaScript js = new MyJavaScript();
		// Exposed to page scripts as window.HTMLOUT; onPageFinished calls its showHTML.
		webview.addJavascriptInterface(js, "HTMLOUT");

		// createInstance must run before CookieSyncManager.getInstance can be used.
		CookieSyncManager.createInstance(this);
		CookieSyncManager.getInstance().sync();

		webview.loadUrl(URL_START);
		mClient = new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				L.l("url=22222=======onPageFinished========" + url);	
				try {
					// Any exception from the ActivityBookStore callback is swallowed so the page
					// script below still runs.
					ActivityBookStore.WebViewFinished();
				} catch (Exception e) {
					
				}
				// Hand the page body to MyJavaScript.showHTML for title parsing
				view
						.loadUrl("javascript:window.HTMLOUT.showHTML(\"<head>\"+document.getElementsByTagName(\"body\")[0].innerHTML+\"</head>\");");
				// Runs before the script's HTML arrives, so it shows the title already on the
				// stack; showHTML refreshes it through mHandler if it replaces the top.
				setCategoryTitle();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// Turns an absolute link into the root-relative form that showHTML stored as keys:
				// with URL_PREFIX ending in a slash, as the URL fields above assume,
				// <prefix>mobile/category.do?cid=1234 becomes /mobile/category.do?cid=1234.
				String keyString = url.replace(URL_PREFIX, "/");
				if (clickCache.containsKey(keyString)) {
					titleStack.add(clickCache.get(keyString).toString());
				} else {
					// Something is pushed for every followed link, even one without a title, so
					// the stack depth stays equal to the number of pages opened from the start
					// page.
					titleStack.add(moreBooksString);
				}

				// Returning the default result lets the WebView load the link itself.
				return super.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {

				// Both error assets are copied before the page that uses them is loaded from
				// DocIn.BOOKSHELF_FOLDER.
				DocIn.CopyPageErrorFromAssets("pageerror.html");
				DocIn.CopyPageErrorFromAssets("pageerror.png");

				view.loadUrl("file://" + DocIn.BOOKSHELF_FOLDER
						+ "pageerror.html");
			}

			@Override
			public void onPageStarted(WebView view, String url,
					Bitmap favicon) {
				String loginUrl = "/login/true";
				String favoriteUrl = "/click/true";
				String returnUrl = "return:";

				L.l("pagestart=======:" + url + "  url.indexOf(returnUrl):"
						+ url.indexOf(returnUrl));
				// A return: link leaves the store: after the WebView steps back, its remainder
				// goes to ActivityBookStore.toShelf, for example abc from return:abc.
				if (url.startsWith(returnUrl)) {
					view.goBack();
					if (!titleStack.isEmpty()) titleStack.pop(); // 交给书架的链接压入的标题随 goBack 去掉

					L.l("pagestart:" + url);

					ActivityBookStore.toShelf(url.replace(returnUrl, ""));
				} else if (url.indexOf(loginUrl) > 0
						|| url.indexOf(favoriteUrl) > 0) {

					// Reached when the URL contains /login/true or /click/true after its first
					// character; the page is stepped back and reloaded, and the success dialog is
					// shown.
					view.goBack();
					if (!titleStack.isEmpty()) titleStack.pop(); // 加入书架的链接压入的标题随 goBack 去掉

					// Pauses 100 ms before and after the reload, on the thread running this
					// callback.
					SystemClock.sleep(100);

					view.reload();

					SystemClock.sleep(100);

					showDialog(DIALOG_FAVORITE_SUCCESS);

				} else {					
					try {
						// Every other page start is reported with false; exceptions from the call
						// are ignored.
						ActivityBookStore.WebViewStarting(false);
					} catch (Exception e) {
						
					}
				}
			}

		};
		webview.setWebViewClient(mClient);

		webview.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {

				// Called on each progress update of the page load.
				webview.computeScroll();
			}
		});

		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				setCategoryTitle();
			}
		};
	}

	/**
	 * Id used with showDialog and dismissDialog for the favorite-success alert.
	 */
	static final int DIALOG_FAVORITE_SUCCESS = 0;

	/**
	 * Builds the alert for DIALOG_FAVORITE_SUCCESS; it is not cancelable, so only its button
	 * closes it, dismissing it by the same id; any other id yields null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_FAVORITE_SUCCESS:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("收藏成功").setCancelable(false).setPositiveButton(
					"确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {

							dismissDialog(DIALOG_FAVORITE_SUCCESS);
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
	 * Reports the top of titleStack to ActivityBookStore.SetTitle, falling back to the
	 * BookStore_BooksCatalog string when the top is empty or the stack is empty (lastElement
	 * throws and the exception is swallowed).
	 */
	public void setCategoryTitle() {
		String titleString = "";

		try {
			titleString = titleStack.lastElement();
		} catch (Exception e) {
			
		}

		if (titleString.equals("")) {
			titleString = getString(R.string.BookStore_BooksCatalog);
		}

		if (!titleString.equals("")) {
			ActivityBookStore.SetTitle(titleString);
		}
	}

	/**
	 * Same lookup for callers without an instance, shortened for display: a 10-character title is
	 * kept whole, and a 12-character one becomes its first 9 characters plus ..., 12 characters in
	 * all.
	 */
	public static String getCategoryTitle() {
		String titleString = category
				.getString(R.string.BookStore_BooksCatalog);

		try {
			titleString = titleStack.lastElement();
			if (titleString.length() > 10) {
				titleString = titleString.substring(0, 9) + "...";
			}
		} catch (Exception e) {

		}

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

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through WebView history first, popping one title per step to keep titleStack
		// matched to it, and closes the activity only at the first page; the key is consumed
		// either way.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			if (webview.canGoBack()) {
				webview.goBack();

				try {
					// pop throws EmptyStackException on an empty stack; that case is ignored.
					titleStack.pop();
				} catch (Exception e) {
				}
			} else
				closeWebview();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Receives the page body from the WebView's JavaScript bridge, off the main thread, and fills
	 * clickCache with the titles of links on the page.
	 */
	class MyJavaScript {
		public void showHTML(String html) {

			String strPattern;
			String strPattern2;
			String strPattern3 = "<dd class=\"dtTitle\">.*</dd>";
			String strPattern4 = "<dd class=\"dtAddBh\" id=\".\\d{1,12}\">";
			
			Pattern p;
			Pattern p2;
			Matcher m;
			Matcher m2;
			
			String groupString;
			String groupString2;

			Pattern p3;
			Pattern p4;
			Matcher m3;
			Matcher m4;
			String groupString3;
			String groupString4;

			// Stack depth picks the page kind: 0 is the start page with category.do links, 1 a
			// page with categorycontent.do links, and 2 or more a book list or detail page.
			switch (titleStack.size()) {
			case 0:
				strPattern = "<a href=\"/mobile/category.do\\?cid=.\\d{3,10}\">.*</a>";

				p = Pattern.compile(strPattern);

				m = p.matcher(html);
				String[] hrefAndTitle;
				// clickCache is cleared only when the page has at least one matching link, so a
				// page without them keeps the previous entries.
				if (m.find()) {
					clickCache.Clear();
					do {
						groupString = m.group();
						// Strips the markup to key,title: <a
						// href="/mobile/category.do?cid=1234">Sci Fi</a> becomes
						// /mobile/category.do?cid=1234,SciFi, which is split into key and title;
						// spaces are removed from both, and only the text before any further comma
						// in the title is kept.
						groupString = groupString.replace("<a href=\"", "");
						groupString = groupString.replace("\">", ",");
						groupString = groupString.replace("</a>", "");
						groupString = groupString.replace(" ", "");

						hrefAndTitle = groupString.split(",");

						clickCache.put(hrefAndTitle[0], hrefAndTitle[1]);
					} while (m.find());
				}
				break;
			case 1:

				strPattern = "<a href=\"/mobile/categorycontent.do\\?cid=.\\d{3,10}\">.*</a>";

				p = Pattern.compile(strPattern);
				m = p.matcher(html);

				if (m.find()) {
					clickCache.Clear();
					do {
						groupString = m.group();
						groupString = groupString.replace("<a href=\"", "");
						groupString = groupString.replace("\">", ",");
						groupString = groupString.replace("</a>", "");
						groupString = groupString.replace(" ", "");

						hrefAndTitle = groupString.split(",");

						clickCache.put(hrefAndTitle[0], hrefAndTitle[1]);
					} while (m.find());
				}
				break;
			default:
				strPattern = "<a href=\"/mobile/detail.do\\?id=.\\d{3,12}\">";
				strPattern2 = "<dd class=\"bookTitle\">.*</dd>";
				

				p = Pattern.compile(strPattern);
				p2 = Pattern.compile(strPattern2);

				m = p.matcher(html);
				m2 = p2.matcher(html);
				// Links and bookTitle entries are paired in order: the nth detail.do link gets the
				// nth bookTitle, and the loop stops when either list runs out.
				if (m.find() && m2.find()) {
					clickCache.Clear();
					do {
						groupString = m.group();
						groupString = groupString.replace("<a href=\"", "");
						// Only the markup is stripped, so the key is the path itself, for example
						// /mobile/detail.do?id=12345.
						groupString = groupString.replace("\">", "");

						groupString2 = m2.group();
						groupString2 = groupString2.replace(
								"<dd class=\"bookTitle\">", "");
						groupString2 = groupString2.replace("</dd>", "");

						clickCache.put(groupString, groupString2);

					} while (m.find() && m2.find());
				}
				
				
				p3 = Pattern.compile(strPattern3);
				p4 = Pattern.compile(strPattern4);

				m3 = p3.matcher(html);
				m4 = p4.matcher(html);
				// A detail page carries its own title in dtTitle and its id in dtAddBh; the first
				// match of each is used.
				if (m3.find() && m4.find()) {
					groupString3 = m3.group();
					groupString3 = groupString3.replace(
							"<dd class=\"dtTitle\">", "");
					groupString3 = groupString3.replace("</dd>", "");

					groupString4 = m4.group();
					groupString4 = groupString4.replace(
							"<dd class=\"dtAddBh\" id=\"", "");
					groupString4 = groupString4.replace("\">", "");


					// Keyed the same way as the list links, so <dd class="dtAddBh" id="12345">
					// gives /mobile/detail.do?id=12345.
					clickCache.put("/mobile/detail.do?id=" + groupString4, groupString3);

					// Replace a placeholder title with the detail page's title
					try {
						// lastElement throws on an empty stack; the catch below absorbs that.
						if (titleStack.lastElement().equals(
								moreBooksString)) {
							titleStack.pop();
							titleStack.add(groupString3);
							L.l("---4key:" + groupString4 + " ===== 3Value:"
									+ groupString3);
							// The stack changed on the bridge thread; this message makes mHandler
							// redraw the title on the main thread.
							mHandler.sendEmptyMessage(0);
						}
					} catch (Exception e) {
						e.printStackTrace();

					}
				
					
				}
				
				break;
			}
		}
	}

}
