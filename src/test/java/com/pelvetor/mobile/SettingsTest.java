/*
 * Drives the settings screen and the screens it opens, from a freshly synced bookshelf, and checks
 * what each one saves, shows or starts. Most tests go through openSettings, which registers an
 * account, builds and syncs a bookshelf, then clicks its settings button. backToShelf returns from
 * that screen and resyncs. The tests share the shelf controller and account fields, so openShelf
 * must run before thumb, backToShelf or waitSynced. The CallWps tests instead run a local HTTP
 * server at the download address and control how fast it answers.
 */
package com.pelvetor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvetor.library.DocIn;
import com.sun.net.httpserver.HttpServer;
import com.welrirel.library.CheckUpdateService;
import com.welrirel.library.UpdateNewAPKService;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class SettingsTest extends AppTestBase {
	private ActivityController<ActivityBookshelf> shelf;
	private String account;

	@Test
	public void autoUpdateCheckboxIsSavedAndSplashChecksOnlyWhileOn() {
		ActivitySetting s = openSettings();
		CheckBoxPreference box = (CheckBoxPreference) s.findPreference("autoupdate");
		assertTrue("on by default", box.isChecked());
		// Clicking the row turns the setting off. Afterwards the splash started fresh by
		// splashService starts no service, which shows it reads the saved preference rather than a
		// default.
		click(s, "autoupdate");
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("autoupdate", true));
		assertNull(splashService());
		click(s, "autoupdate");
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("autoupdate", false));
		// Turned back on, the next splash start must hand over an intent for the update-check
		// service.
		Intent check = splashService();
		assertEquals(CheckUpdateService.class.getName(), check.getComponent().getClassName());
	}

	@Test
	public void thumbnailsCheckboxShowsServedThumbnailsOnShelfElseTypeIcons() {
		// Catalog id 1002 puts one document on the account's server shelf. Its first row is then
		// the PDF whose thumbnail is checked.
		ActivitySetting s = openSettings(1002);
		int invoice = DocIn.LIST_FILE.get(0).InvoiceID;
		// With thumbnails off, the row's image comes from the PDF type icon resource.
		assertEquals(R.drawable.ext_pdf, shadowOf(thumb(invoice).getDrawable()).getCreatedFromResId());
		CheckBoxPreference box = (CheckBoxPreference) s.findPreference("fileshowthumb");
		assertNotNull("the checkbox is on the screen", box);
		assertFalse(box.isChecked());
		click(s, "fileshowthumb");
		assertTrue(DocIn.FILE_SHOW_THUMB);
		backToShelf(s);
		// A served thumbnail is a BitmapDrawable with no resource id (the shadow reports -1). Both
		// must hold before the bitmap is read.
		waitFor(() -> thumb(invoice).getDrawable() instanceof BitmapDrawable
				&& shadowOf(thumb(invoice).getDrawable()).getCreatedFromResId() == -1);
		Bitmap shown = ((BitmapDrawable) thumb(invoice).getDrawable()).getBitmap();
		// 36 by 48 pixels is the size the shelf is expected to draw the served thumbnail at.
		assertEquals(36, shown.getWidth());
		assertEquals(48, shown.getHeight());
		assertEquals("framed", Bitmap.Config.RGB_565, shown.getConfig());
		DocIn.Thumb kept = DocIn.getFileThumb(invoice);
		// The thumbnail address is the server base plus "thumbs/", the invoice id and ".png". For
		// invoice 7 that is baseUrl + "thumbs/7.png".
		assertEquals(server.baseUrl() + "thumbs/" + invoice + ".png", kept.thumbURL);
		assertNotNull("kept in the database", kept.thumbBitmap);
		DocIn.FILE_SHOW_THUMB = false; // the app started again: a new process, the preferences kept
		shelf.pause().stop().destroy();
		// Running the splash again is the only step between clearing the flag and rebuilding the
		// shelf. The later bitmap check therefore requires the flag to come back from the saved
		// preference on this start-up.
		splashService();
		shelf = Robolectric.buildActivity(ActivityBookshelf.class, new Intent(app(), ActivityBookshelf.class)).setup();
		waitSynced();
		// A resource id of -1 means the row holds the bitmap again, not the type icon.
		assertEquals(-1, shadowOf(thumb(invoice).getDrawable()).getCreatedFromResId());

		s = openSettings(shelf.get());
		click(s, "fileshowthumb");
		assertFalse(DocIn.FILE_SHOW_THUMB);
		backToShelf(s);
		assertEquals(R.drawable.ext_pdf, shadowOf(thumb(invoice).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void accountEntryShowsTheChannelUserName() {
		ActivitySetting s = openSettings();
		// The account entry's summary is the name that registerAccount returned in openShelf.
		assertEquals(account, summary(s, R.string.preferences_account));
		DocIn.saveOAuthAccount(2, "5501", "token", "secret", null, null, "sina_5501", "pw");
		// A new settings screen is shown so that its summary is built after the channel account
		// was saved.
		ActivitySetting again = show(ActivitySetting.class, new Intent(app(), ActivitySetting.class));
		// For a channel account the summary is a channel label, a colon, then the user name.
		assertEquals("新浪微博:sina_5501", summary(again, R.string.preferences_account));
	}

	@Test
	public void recommendedSoftwareLoadsItsPageGoesBackOrClosesAndStartsReaderDownload() {
		ActivitySetting s = openSettings();
		click(s, "recommand");
		RecommandSoftwaresActivity r = show(RecommandSoftwaresActivity.class, started(RecommandSoftwaresActivity.class));
		WebView view = r.findViewById(R.id.recommend_softwares_webview);
		String page = shadowOf(view).getLastLoadedUrl();
		assertEquals("http://www.docreader.example/jsp_cn/mobile/tip/android_v1.jsp", page);
		WebViewClient client = shadowOf(view).getWebViewClient();
		// The progress bar is driven only by the page callbacks, so the test calls them by hand.
		client.onPageStarted(view, page, null);
		assertEquals(View.VISIBLE, r.findViewById(R.id.circleProgressBar).getVisibility());
		client.onPageFinished(view, page);
		assertEquals(View.GONE, r.findViewById(R.id.circleProgressBar).getVisibility());
		assertEquals("推荐软件", ((TextView) r.findViewById(R.id.txtTitle)).getText().toString());

		String other = "http://www.docreader.example/jsp_cn/mobile/tip/more.jsp";
		// Returning true means the client handled the link itself by loading it into the same
		// view.
		assertTrue(client.shouldOverrideUrlLoading(view, other));
		assertEquals("another link opens in the page", other, shadowOf(view).getLastLoadedUrl());
		// Two history entries make the view able to go back, so the return button goes back
		// instead of closing the screen.
		shadowOf(view).pushEntryToHistory(page);
		shadowOf(view).pushEntryToHistory(other);
		r.findViewById(R.id.btnReturn).performClick();
		assertEquals(1, shadowOf(view).getGoBackInvocations());
		assertFalse(r.isFinishing());

		// A link to an .apk is not loaded into the page. It is handed to the download service with
		// the https download host in its place.
		assertTrue(client.shouldOverrideUrlLoading(view, "http://update.docreader.example/android/OpenReader.apk"));
		assertEquals("the package is not opened in the page", other, shadowOf(view).getLastLoadedUrl());
		// A one-element array lets the lambda store the service intent it polls for.
		Intent[] service = new Intent[1];
		waitFor(() -> (service[0] = shadowOf(app()).getNextStartedService()) != null);
		assertEquals(UpdateNewAPKService.class.getName(), service[0].getComponent().getClassName());
		assertEquals("https://ssldownload.docreader.example/android/OpenReader.apk", service[0].getStringExtra("updateurl"));
		assertEquals("程序已经开始下载", ShadowToast.getTextOfLatestToast());

		// After the one goBack there is no earlier page left, so this click finishes the screen.
		r.findViewById(R.id.btnReturn).performClick();
		assertTrue(r.isFinishing());
	}

	@Test
	public void officialWebsiteOpensMarketElseGradeScreenWhichLoadsAndReturns() {
		ActivitySetting s = openSettings();
		// With checkActivities on, starting an intent that nothing resolves fails. The market
		// intent therefore fails, and the app falls back to its grade web screen.
		shadowOf(app()).checkActivities(true);
		click(s, "grade");
		DocinGradeActivity g = show(DocinGradeActivity.class, started(DocinGradeActivity.class));
		WebView view = g.findViewById(R.id.docin_grade_webview);
		assertTrue(shadowOf(view).getLastLoadedUrl().startsWith("https://market.android.com/details?id=com.pelvetor.mobile"));
		String link = "https://market.android.com/details?id=com.pelvetor.mobile&reviews=1";
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link));
		assertEquals("a link opens in the page", link, shadowOf(view).getLastLoadedUrl());
		g.findViewById(R.id.btnReturn).performClick();
		assertTrue(g.isFinishing());

		Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.pelvetor.mobile"));
		// Registering a handler for the market intent makes it resolve. The same click then opens
		// the market instead of the grade screen.
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(market, new android.content.pm.ResolveInfo());
		click(s, "grade");
		Intent next = nextStarted();
		assertEquals(Intent.ACTION_VIEW, next.getAction());
		assertEquals("market://details?id=com.pelvetor.mobile", next.getDataString());
	}

	@Test
	public void callWpsDownloadsShowsPercentAndAsksInstaller() throws Exception {
		CallWps wps = show(CallWps.class, new Intent(app(), CallWps.class));
		Button install = wps.findViewById(R.id.wps_install);
		assertEquals("下载", install.getText().toString());

		// The latch holds the server after 1000 of the 4000 bytes. The button must then read 25%,
		// because 1000 / 4000 = 0.25.
		CountDownLatch half = new CountDownLatch(1);
		byte[] apk = new byte[4000];
		HttpServer site = wpsSite(ex -> {
			ex.sendResponseHeaders(200, apk.length);
			OutputStream out = ex.getResponseBody();
			out.write(apk, 0, 1000);
			out.flush();
			half.await();
			out.write(apk, 1000, 3000);
			ex.close();
		});
		try {
			install.performClick();
			// The button stays unclickable while the download runs, so a second click cannot start
			// another one.
			assertFalse(install.isClickable());
			waitFor(() -> "25%".equals(install.getText().toString()));
			// Releasing the latch lets the last 3000 bytes through. The app then starts the
			// package installer.
			half.countDown();
			Intent installer = nextStarted();
			assertEquals(Intent.ACTION_VIEW, installer.getAction());
			assertEquals("application/vnd.android.package-archive", installer.getType());
			File file = new File(Environment.getExternalStorageDirectory(), "wps.apk");
			assertEquals(Uri.fromFile(file), installer.getData());
			// The saved file must hold all 4000 bytes, not just the first chunk.
			assertEquals(apk.length, file.length());
			assertEquals("已安装", install.getText().toString());
		} finally {
			site.stop(0);
		}
	}

	@Test
	public void callWpsFailedDownloadGivesButtonBackAndInstalledWpsShowsInstalled() throws Exception {
		CallWps wps = show(CallWps.class, new Intent(app(), CallWps.class));
		Button install = wps.findViewById(R.id.wps_install);
		HttpServer site = wpsSite(ex -> {
			// A -1 length sends the 404 with no body, so the download fails at once.
			ex.sendResponseHeaders(404, -1);
			ex.close();
		});
		try {
			install.performClick();
			// The in-progress label is set as soon as the button is clicked, before the failure
			// arrives.
			assertEquals("下载中...", install.getText().toString());
			waitFor(() -> "下载".equals(install.getText().toString()));
			assertTrue(install.isClickable());
			assertEquals(" 下载失败，请检查网络后重新下载。", ShadowToast.getTextOfLatestToast());
			// A failed download must not start the installer.
			assertNull(shadowOf(app()).getNextStartedActivity());
		} finally {
			site.stop(0);
		}

		// With the WPS package installed, a new CallWps screen shows the installed label and
		// offers no download.
		PackageInfo p = new PackageInfo();
		p.packageName = "cn.wps.moffice_eng";
		shadowOf(app().getPackageManager()).installPackage(p);
		CallWps again = show(CallWps.class, new Intent(app(), CallWps.class));
		Button shown = again.findViewById(R.id.wps_install);
		assertEquals("已安装", shown.getText().toString());
		assertFalse(shown.isClickable());
	}

	// ---------------------------------------------------------------- helpers

	/** A new account with the given catalog documents on its server shelf; its bookshelf, synced. */
	private void openShelf(int... catalogIds) {
		// The registered name is kept for the account-summary check.
		account = registerAccount();
		for (int id : catalogIds)
			server.addToShelf(account, id);
		shelf = Robolectric.buildActivity(ActivityBookshelf.class, new Intent(app(), ActivityBookshelf.class)).setup();
		waitSynced();
	}

	private ActivitySetting openSettings(int... catalogIds) {
		openShelf(catalogIds);
		return openSettings(shelf.get());
	}

	/** The settings screen through the bookshelf's settings button. */
	private ActivitySetting openSettings(ActivityBookshelf from) {
		from.findViewById(R.id.btnSettings).performClick();
		ActivitySetting s = show(ActivitySetting.class, started(ActivitySetting.class));
		// Stopping the shelf mirrors it going to the background under the settings screen.
		// backToShelf restarts it later.
		shelf.pause().stop();
		return s;
	}

	private void backToShelf(ActivitySetting s) {
		s.findViewById(R.id.btnReturn).performClick();
		assertTrue(s.isFinishing());
		// Restarting and resuming the shelf starts a new sync. waitSynced waits for it so later
		// thumbnail checks see the refreshed rows.
		shelf.restart().resume();
		waitSynced();
	}

	private void waitSynced() {
		// A sync counts as done once the progress bar is gone and the refresh button is enabled
		// again.
		waitFor(() -> shelf.get().findViewById(R.id.mProgressBar).getVisibility() == View.GONE
				&& shelf.get().findViewById(R.id.btnRefresh).isEnabled());
	}

	/** The thumbnail of a document's row (the row's image view carries the document's invoice id). */
	private ImageView thumb(int invoice) {
		return shelf.get().findViewById(invoice);
	}

	private static Intent started(Class<?> type) {
		Intent i = nextStarted();
		assertEquals(type.getName(), i.getComponent().getClassName());
		return i;
	}

	/** The service the splash starts, if any, on its way to the bookshelf (its 2 s pause left out). */
	private static Intent splashService() {
		// Each call takes one started service off the queue. Emptying it first means the service
		// returned below can only be one the splash started.
		while (shadowOf(app()).getNextStartedService() != null)
			;
		ActivityController<ActivitySplash> splash = Robolectric.buildActivity(ActivitySplash.class);
		// The field is set before setup so it takes effect when the splash is created.
		ReflectionHelpers.setField(splash.get(), "Waiting", 1);
		splash.setup();
		// The splash must move on to the bookshelf before its service is read.
		started(ActivityBookshelf.class);
		return shadowOf(app()).getNextStartedService();
	}

	/** Clicks a preference's row in the settings list, as the user does. */
	private static void click(ActivitySetting s, String key) {
		ListView list = s.getListView();
		waitFor(() -> list.getAdapter() != null);
		ListAdapter a = list.getAdapter();
		// The row is found by preference key, so the test does not depend on the order of rows.
		for (int i = 0; i < a.getCount(); i++)
			if (key.equals(((Preference) a.getItem(i)).getKey())) {
				list.performItemClick(a.getView(i, null, list), i, a.getItemId(i));
				waitFor(() -> true);
				return;
			}
		// A key with no row fails the test instead of passing without clicking anything.
		throw new AssertionError("no preference " + key);
	}

	private static String summary(ActivitySetting s, int title) {
		ListAdapter a = s.getListView().getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			Preference p = (Preference) a.getItem(i);
			// Entries are matched by the title text that the string resource resolves to.
			if (s.getString(title).equals(String.valueOf(p.getTitle())))
				return String.valueOf(p.getSummary());
		}
		throw new AssertionError("no entry");
	}

	/**
	 * Unlike the library's handler, this one may throw any exception. This lets a handler wait on
	 * a latch.
	 */
	interface Handler {
		void handle(com.sun.net.httpserver.HttpExchange ex) throws Exception;
	}

	/** Serves CallWps.WPS_URL's path on 127.0.0.1:80 (the test hosts file maps its host there). */
	private static HttpServer wpsSite(Handler h) throws Exception {
		URL url = new URL(CallWps.WPS_URL);
		// A URL with no port reports -1, so the server falls back to port 80.
		HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", url.getPort() < 0 ? 80 : url.getPort()), 0);
		site.createContext(url.getPath(), ex -> {
			try {
				h.handle(ex);
			} catch (Exception e) {
				// Closing the exchange on any error ends the client's request instead of leaving
				// it waiting.
				ex.close();
			}
		});
		site.start();
		return site;
	}
}
