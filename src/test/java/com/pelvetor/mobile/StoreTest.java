/*
 * Exercises the bookstore opened from a synced bookshelf: the tabs' page addresses, login, titles
 * that follow pages, search, adding to the shelf, the return link back to the shelf, back
 * navigation, the error page and the loading text. openStore registers an account, waits for the
 * shelf's sync and follows its store button. It also wraps the TabHost's listener, so every tab
 * change first starts that tab's activity through tab(). Every page action goes through the tab's
 * Renderer: the app's load calls only queue requests, and pump serves them in order, calling the
 * app's WebViewClient as pages start, fail or finish.
 */
package com.pelvetor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.pelvetor.library.DocIn;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The bookstore. Robolectric's WebView draws nothing and runs no script, so {@link Renderer} plays the
 * renderer: it fetches what the app asks a view to load from the server stand-in (keeping the store's
 * cookie in the app's CookieManager) and hands pages, addresses and bodies to the app's own
 * WebViewClient and MyJavaScript.showHTML. Robolectric also replaces TabHost with a fake that starts no
 * tab activity, so {@link #tab} starts each tab's activity from the tab's own intent, as the real
 * TabHost does on a tab change, with the store as its parent.
 */
@Config(shadows = StoreTest.Renderer.class)
public class StoreTest extends AppTestBase {
	/**
	 * Kept as a controller so tests can restart, resume or destroy the shelf that opened the
	 * store.
	 */
	private ActivityController<ActivityBookshelf> shelf;
	private ActivityBookStore store;
	/**
	 * Tab index to its activity, filled lazily by tab().
	 */
	private final Map<Integer, Activity> tabs = new HashMap<Integer, Activity>();
	/**
	 * Account registered by openStore; its name appears in the login post.
	 */
	private String account;

	@Test
	public void storeOpensFromShelfLogsInAndTitleFollowsPages() {
		openStore();
		TabHost host = store.getTabHost();
		String[] tags = { "recommend", "hot", "category", "search" };
		String[] paths = { "mobile/recommend.do", "mobile/hot.do", "mobile/category.do", "mobile/search.do" };
		// Each tab spec's intent carries its page address in the "URL" extra.
		for (int i = 0; i < 4; i++)
			assertEquals(DocIn.URL_PREFIX + paths[i], shadowOf(shadowOf(host).getSpecByTag(tags[i])).getContentAsIntent().getStringExtra("URL"));
		// tab(0) pumps the first tab: the app posts the login form, and the recommend page is
		// loaded after it.
		WebView recommend = tab(0);
		Renderer r = Shadow.extract(recommend);
		assertEquals(DocIn.URL_PREFIX + "mobile/recommend.do", r.pages.get(r.pages.size() - 1));
		// The password is the one the test base registers accounts with.
		assertEquals("username=" + account + "&password=secret1", r.posted);
		assertEquals("推荐", title());
		assertTrue(r.body.contains("春天的小河"));

		// click() fails if the link is not on the current page, then serves the load it causes.
		r.click("/mobile/detail.do?id=1002");
		assertEquals("用户指南", title());
		assertTrue("logged in: the page offers adding", r.body.contains("/mobile/addshelf.do?id=1002"));

		// setCurrentTab fires the wrapped listener, which starts tab 2's activity before the app's
		// own listener runs.
		host.setCurrentTab(2);
		Renderer category = Shadow.extract(tab(2));
		assertEquals("分类", title());
		category.click("/mobile/category.do?cid=2001");
		assertEquals("文学", title());
		category.click("/mobile/categorycontent.do?cid=2001");
		assertEquals("全部文学文档", title());

		// The search bar is hidden until a search is made.
		assertEquals(View.GONE, store.findViewById(R.id.linearSearchBar).getVisibility());
		((EditText) store.findViewById(R.id.edtSearch)).setText("指南");
		store.findViewById(R.id.btnSearch).performClick();
		assertEquals(3, host.getCurrentTab());
		assertEquals(View.VISIBLE, store.findViewById(R.id.linearSearchBar).getVisibility());
		Renderer search = Shadow.extract(tab(3));
		// The keyword goes into the query percent-encoded as UTF-8.
		assertTrue(search.pages.contains(DocIn.URL_PREFIX + "mobile/search.do?keyword=%E6%8C%87%E5%8D%97"));
		// Only the matching document is in the results.
		assertTrue(search.body.contains("/mobile/detail.do?id=1002") && !search.body.contains("/mobile/detail.do?id=1001"));
		search.click("/mobile/detail.do?id=1002");
		assertEquals("用户指南", title());
		((EditText) store.findViewById(R.id.edtSearch)).setText("纪要");
		store.findViewById(R.id.btnSearch).performClick();
		// Serves the results load queued by the second search.
		search.pump();
		assertEquals("搜索", title()); // the results' title, not the opened result's

		store.findViewById(R.id.btnBookShelf).performClick();
		Intent back = nextStarted();
		assertEquals(ActivityBookshelf.class.getName(), back.getComponent().getClassName());
		// REORDER_TO_FRONT brings the existing shelf back instead of starting another.
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
	}

	@Test
	public void addingToShelfShowsSuccessAndNextSyncListsIt() {
		openStore();
		Renderer r = Shadow.extract(tab(0));
		r.click("/mobile/detail.do?id=1004");
		// The add link shows a dialog, and the detail page reloads behind it.
		r.click("/mobile/addshelf.do?id=1004");
		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(done.isShowing());
		assertEquals("收藏成功", shadowOf(done).getMessage().toString());
		assertTrue("the detail page came back, reloaded", r.body.contains("return:invoiceid="));
		done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Dismissal is posted, so the test waits for it.
		waitFor(() -> !done.isShowing());
		back(tabs.get(0));
		assertEquals("推荐", title()); // the list's title again

		// The added document is not on the shelf before a sync.
		assertFalse(names().contains("读书笔记"));
		store.findViewById(R.id.btnBookShelf).performClick();
		nextStarted();
		// The earlier shelf is brought back, as REORDER_TO_FRONT would do; this triggers a sync
		// that lists the new document.
		shelf.restart().resume();
		waitSynced(shelf.get());
		assertTrue(names().toString(), names().contains("读书笔记"));
	}

	@Test
	public void returnLinkHandsDocumentToShelfWhichDownloadsItAfterSync() throws Exception {
		openStore();
		// The server puts document 1001 on the account's shelf and returns its invoice id, which
		// the return link below carries.
		int invoice = server.addToShelf(account, 1001);
		store.getTabHost().setCurrentTab(1);
		Renderer r = Shadow.extract(tab(1));
		r.click("/mobile/detail.do?id=1001");
		String link = "return:invoiceid=" + invoice + "&type=txt&docid=1001";
		r.click(link);
		Intent toShelf = nextStarted();
		assertEquals(ActivityBookshelf.class.getName(), toShelf.getComponent().getClassName());
		assertEquals(Intent.ACTION_VIEW, toShelf.getAction());
		assertTrue((toShelf.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		back(tabs.get(1));
		assertEquals("热门", title()); // the return link's title went with its goBack

		shelf.pause().stop().destroy(); // CLEAR_TOP finishes the old bookshelf for the new one
		// The new shelf syncs, downloads the linked document, and then opens it with a VIEW
		// intent.
		ActivityBookshelf again = show(ActivityBookshelf.class, toShelf);
		Intent open = nextStarted();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		// The local path is built from the account id, the invoice and the type from the link.
		File file = new File(DocIn.getFilePath(DocIn.CurAccount.ID, invoice, "txt"));
		assertEquals(file.getAbsolutePath(), open.getData().getPath());
		assertTrue(Files.readString(file.toPath()).length() > 0);
		assertFalse("the request is done", again.AUTO_DOWNLOAD_FLAG);
	}

	@Test
	public void backGoesBackAPageDroppingItsTitleAndLeavesStoreAtFirstPage() {
		openStore();
		store.getTabHost().setCurrentTab(1);
		Activity hot = tabs.get(1);
		Renderer r = Shadow.extract(tab(1));
		assertEquals("热门", title());
		r.click("/mobile/detail.do?id=1003");
		assertEquals("会议纪要", title());
		// goBack queues a back marker; pump then refetches the previous history entry without
		// pushing a new one.
		back(hot);
		assertEquals(DocIn.URL_PREFIX + "mobile/hot.do", r.pages.get(r.pages.size() - 1));
		assertEquals("热门", title());
		assertFalse(store.isFinishing());
		// At the first page there is nothing to go back to, so the key finishes the tab.
		back(hot);
		assertTrue("the tab finishes, and with it its TabActivity", hot.isFinishing());
	}

	@Test
	public void pageThatFailsToLoadShowsPageErrorFromAssets() throws Exception {
		openStore();
		Renderer r = Shadow.extract(tab(0));
		// With no active network, fetch throws, pump reports onReceivedError, and the app loads
		// its error page from the bookshelf folder.
		network(-1);
		r.click("/mobile/detail.do?id=1002");
		File page = new File(DocIn.BOOKSHELF_FOLDER + "pageerror.html");
		assertEquals("file://" + page.getPath(), r.pages.get(r.pages.size() - 1));
		assertTrue(r.body.contains("页面加载失败"));
		// The page's image is written next to it.
		assertTrue(new File(DocIn.BOOKSHELF_FOLDER + "pageerror.png").length() > 0);
	}

	@Test
	public void loadingShowsWhileAPageLoadsAndEmptySearchLoadsNothing() {
		openStore();
		Renderer r = Shadow.extract(tab(0));
		List<Integer> seen = new ArrayList<Integer>();
		// whileLoading runs between onPageStarted and onPageFinished, so each sample is the
		// loading text's visibility mid-load.
		r.whileLoading = () -> seen.add(store.findViewById(R.id.txtLoading).getVisibility());
		r.click("/mobile/detail.do?id=1003");
		// One page load gives one sample, taken while the text was shown.
		assertEquals(List.of(View.VISIBLE), seen);
		assertEquals(View.GONE, store.findViewById(R.id.txtLoading).getVisibility());

		store.getTabHost().setCurrentTab(3);
		Renderer search = Shadow.extract(tab(3));
		int pages = search.pages.size();
		((EditText) store.findViewById(R.id.edtSearch)).setText("  ");
		store.findViewById(R.id.btnSearch).performClick();
		assertEquals("请输入搜索关键字", ShadowToast.getTextOfLatestToast());
		search.pump();
		assertEquals(pages, search.pages.size());
	}

	// ---------------------------------------------------------------- helpers

	/** A new account's bookshelf, synced, then the store through its store button. */
	private void openStore() {
		account = registerAccount();
		shelf = Robolectric.buildActivity(ActivityBookshelf.class, new Intent(app(), ActivityBookshelf.class)).setup();
		waitSynced(shelf.get());
		shelf.get().findViewById(R.id.btnBookStore).performClick();
		Intent intent = nextStarted();
		assertEquals(ActivityBookStore.class.getName(), intent.getComponent().getClassName());
		// Paused and stopped, as it would be once the store covers it.
		shelf.pause().stop();
		store = show(ActivityBookStore.class, intent);
		TabHost host = store.getTabHost();
		// Robolectric's TabHost shadow keeps the app's listener in its listener field; the wrapper
		// runs tab() before handing the change on to it.
		TabHost.OnTabChangeListener app = ReflectionHelpers.getField(shadowOf(host), "listener");
		host.setOnTabChangedListener(tag -> {
			tab(host.getCurrentTab());
			app.onTabChanged(tag);
		});
		// The first tab starts and renders at once, as a real TabHost shows its first tab.
		tab(0);
	}

	/** The tab's activity (started on first use, as its TabHost would) and its web view, rendered. */
	private WebView tab(int index) {
		Activity a = tabs.get(index);
		if (a == null) {
			// The shadow's tabSpecs list holds the specs in the order they were added, so the
			// index matches the tab index.
			TabHost.TabSpec spec = ReflectionHelpers.<List<TabHost.TabSpec>>getField(shadowOf(store.getTabHost()), "tabSpecs").get(index);
			Intent intent = shadowOf(spec).getContentAsIntent();
			a = Robolectric.buildActivity(classOf(intent), intent).setup().get();
			tabs.put(index, a);
		}
		// Makes the store's current activity this tab, as a tab change would.
		shadowOf(store).setCurrentActivity(a);
		WebView view = a.findViewById(R.id.webviewid);
		((Renderer) Shadow.extract(view)).pump();
		return view;
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> classOf(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			// An unknown class fails the test as an assertion error rather than a checked
			// exception.
			throw new AssertionError(e);
		}
	}

	private String title() {
		return ((TextView) store.findViewById(R.id.txtTitle)).getText().toString();
	}

	private void back(Activity tab) {
		// Sent to the tab activity directly, then pumped so the queued goBack is served.
		tab.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		((Renderer) Shadow.extract(tab.findViewById(R.id.webviewid))).pump();
	}

	private static void waitSynced(ActivityBookshelf a) {
		// A sync is over once the progress bar is gone and refresh is enabled again.
		waitFor(() -> a.findViewById(R.id.mProgressBar).getVisibility() == View.GONE && a.findViewById(R.id.btnRefresh).isEnabled());
	}

	private static List<String> names() {
		List<String> l = new ArrayList<String>();
		// In DocIn.LIST_FILE order, which is the shelf's order.
		for (DocIn.DocInFile f : DocIn.LIST_FILE)
			l.add(f.getName());
		return l;
	}

	/** The web view's renderer, played from the test (see the class comment). */
	@Implements(WebView.class)
	public static class Renderer extends ShadowWebView {
		/**
		 * Pending loads as {address, post body or null}; "back" and "reload" are markers resolved
		 * to the current history entry when served.
		 */
		private final ArrayDeque<String[]> requests = new ArrayDeque<String[]>();
		/** Addresses of the pages started, in order; the body of the last page shown; the last post. */
		final List<String> pages = new ArrayList<String>();
		/**
		 * body starts empty, so clicking before any page has loaded fails the on-page check.
		 */
		String body = "", posted;
		Runnable whileLoading;

		@Implementation
		protected void loadUrl(String url) {
			// Only queued here; nothing is fetched until pump runs.
			super.loadUrl(url);
			requests.add(new String[] { url, null });
		}

		@Implementation
		protected void postUrl(String url, byte[] data) {
			// Keeps the decoded body as posted, so the login form can be checked.
			requests.add(new String[] { url, posted = new String(data, StandardCharsets.UTF_8) });
		}

		@Implementation
		protected void goBack() {
			// The marker is queued only when there is history. super.goBack has moved the history
			// pointer by the time pump serves it, so current() then names the previous page.
			if (canGoBack())
				requests.add(new String[] { "back", null });
			super.goBack();
		}

		@Implementation
		protected void reload() {
			super.reload();
			requests.add(new String[] { "reload", null });
		}

		/** The user follows a link shown on the current page. */
		void click(String href) {
			// The link must appear as an href on the current page, either as given or with &
			// written as &amp;.
			assertTrue(href + " not on the page", body.contains("href=\"" + href + "\"") || body.contains("href=\"" + href.replace("&", "&amp;") + "\""));
			String url = href.matches("^[a-z]+:.*") ? href : current().replaceAll("^(\\w+://[^/]+).*", "$1") + href;
			// The load is queued only when the app's client does not take the link itself.
			if (!getWebViewClient().shouldOverrideUrlLoading(realView(), url))
				requests.add(new String[] { url, null });
			pump();
		}

		private String current() {
			return copyBackForwardList().getCurrentItem().getUrl();
		}

		private WebView realView() {
			return ReflectionHelpers.getField(this, "realWebView");
		}

		/** Serves every load the app asked for, as the renderer would, then runs the main looper. */
		void pump() {
			WebView view = realView();
			WebViewClient client = getWebViewClient();
			String[] r;
			// The loop also serves loads that the app queues from inside the callbacks below.
			while ((r = requests.poll()) != null) {
				String url = r[0];
				// javascript: addresses are never fetched; only the HTMLOUT.showHTML call acts,
				// handing the current body to the bridge.
				if (url.startsWith("javascript:")) {
					if (url.contains("HTMLOUT.showHTML"))
						showHTML("<head>" + body + "</head>");
					continue;
				}
				// Back and reload refetch the current history entry and do not push it again.
				boolean again = url.equals("back") || url.equals("reload");
				if (again)
					url = current();
				List<String> chain = new ArrayList<String>();
				String html;
				try {
					html = fetch(url, r[1], chain);
				} catch (IOException e) {
					html = null;
				}
				// After redirects, the last address in the chain is the page actually shown.
				String last = chain.isEmpty() ? url : chain.get(chain.size() - 1);
				if (!again)
					pushEntryToHistory(last);
				// onPageStarted fires for the requested address and then each redirect target, as
				// a renderer reports them.
				chain.add(0, url);
				boolean left = false;
				for (String u : chain) {
					pages.add(u);
					client.onPageStarted(view, u, null);
					// If a callback queued a new load, this one stops: it gets no error and no
					// finish.
					if (left = !requests.isEmpty())
						break; // the app went elsewhere: this load stops
				}
				// Addresses that are neither http nor file, such as return: links the client let
				// through, never finish.
				if (left || !(last.startsWith("http") || last.startsWith("file:")))
					continue;
				if (whileLoading != null)
					whileLoading.run();
				if (html == null) {
					client.onReceivedError(view, WebViewClient.ERROR_CONNECT, "net::ERR_INTERNET_DISCONNECTED", url);
					continue;
				}
				int a = html.indexOf("<body>"), b = html.lastIndexOf("</body>");
				// Keeps what lies between the body tags, or the whole text when they are missing.
				body = a < 0 || b < a ? html : html.substring(a + 6, b);
				client.onPageFinished(view, last);
			}
			// A condition that is always true, just to let pending main-looper work run.
			waitFor(() -> true);
		}

		/** Calls the page's script bridge on a bridge thread, as the renderer does. */
		private void showHTML(String html) {
			Object js = getJavascriptInterface("HTMLOUT");
			// Runs on a named bridge thread and is joined, so the app's handler is done before
			// pump goes on.
			Thread t = new Thread(() -> {
				try {
					java.lang.reflect.Method m = js.getClass().getMethod("showHTML", String.class);
					// The interface's class need not be public.
					m.setAccessible(true);
					m.invoke(js, html);
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			}, "JavaBridge");
			t.start();
			try {
				t.join();
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}

		/** GETs (or POSTs) a page with the web view's cookies, following redirects into chain. */
		private static String fetch(String url, String post, List<String> chain) throws IOException {
			// file: addresses are read from disk; the error page is served this way.
			if (url.startsWith("file://"))
				return Files.readString(new File(url.substring(7)).toPath());
			// Any other scheme yields an empty page.
			if (!url.startsWith("http"))
				return "";
			// No active network makes the fetch fail, which pump reports as a load error.
			if (((android.net.ConnectivityManager) app().getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo() == null)
				throw new IOException("no network");
			// At most five hops; a longer redirect chain throws.
			for (int hop = 0; hop < 5; hop++) {
				HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
				// Redirects are followed by hand, so each hop's cookies are stored and its address
				// lands in chain.
				c.setInstanceFollowRedirects(false);
				String cookie = CookieManager.getInstance().getCookie(url);
				if (cookie != null)
					c.setRequestProperty("Cookie", cookie);
				if (post != null) {
					c.setDoOutput(true);
					c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					try (OutputStream out = c.getOutputStream()) {
						out.write(post.getBytes(StandardCharsets.UTF_8));
					}
				}
				int code = c.getResponseCode();
				for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet())
					if ("Set-Cookie".equalsIgnoreCase(h.getKey()))
						for (String s : h.getValue())
							CookieManager.getInstance().setCookie(url, s);
				// A 3xx response resolves Location against the current address and drops the post
				// body, so the next hop is a GET.
				if (code / 100 == 3) {
					url = new URL(new URL(url), c.getHeaderField("Location")).toString();
					chain.add(url);
					post = null;
					continue;
				}
				// Error responses are read from the error stream; a missing stream gives an empty
				// page.
				try (java.io.InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream()) {
					return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
				}
			}
			throw new IOException("too many redirects");
		}
	}
}
