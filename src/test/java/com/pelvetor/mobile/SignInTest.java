/*
 * Drives channel sign-in: the login screen's channel list, the channel web screens and the sync
 * calls that turn a channel identity into an app account. Each test feeds the screen the redirect
 * or broadcast result by hand. It then checks which activity is started next, what
 * DocIn.CurAccount holds and which account the server bound to the channel user. The last tests
 * call DocInSync directly and rebuild the bookshelf to see how a refused password is handled for
 * channel and plain accounts.
 */
package com.pelvetor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.oauth.library.OAuthAccount;
import com.oauth.library.OAuthService;
import com.pelvetor.library.DocIn;
import com.pelvetor.library.DocInSync;
import com.tencent.tauth.TAuthView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Channel sign-in. The channels' sign-in pages are outside and not rebuilt: a test hands the app what
 * they would (Sina's redirect to the app's callback address, QQ's result broadcast), and Renren, not to
 * be had, fails; the channel-account requests go to the server stand-in.
 */
public class SignInTest extends AppTestBase {

	@Test
	public void sinaRedirectWithTokenGetsBoundAccountAndOpensBookshelf() throws Exception {
		ActivityLogin login = showLogin();
		clickChannel(login, 1);
		// Picking a channel closes the login screen before its web screen opens.
		assertTrue(login.isFinishing());
		SinaWebViewActivity sina = show(SinaWebViewActivity.class, started(SinaWebViewActivity.class));
		WebView view = sina.findViewById(R.id.webviewid);
		assertTrue(shadowOf(view).getLastLoadedUrl().startsWith("https://api.weibo.com/oauth2/authorize?"));

		// The token arrives in the URL fragment after #. The app reads the token and uid from
		// there.
		redirect(view, "http://www.bookapp.example#access_token=2.00tok&expires_in=86400&uid=7788");
		started(ActivityBookshelf.class);
		assertTrue(sina.isFinishing());
		String name = server.boundAccount("sina", "7788");
		assertEquals("sina_7788", name);
		// Clearing the cached account makes getCurAccount load the saved one. The checks then
		// prove it was stored, not just held in memory.
		DocIn.CurAccount = null;
		DocIn.Account saved = DocIn.getCurAccount();
		assertEquals(name, saved.UserName);
		// Channel 2 is the Sina channel.
		assertEquals(Integer.valueOf(2), saved.Channel);
		assertEquals("7788", saved.Channel_ID);
		String log = new String(Files.readAllBytes(new File(DocIn.BOOKSHELF_CACHE_FOLDER, "docin.login.txt").toPath()));
		// The sign-in log must name the channel but hold neither the token nor the encrypted
		// password.
		assertTrue(log, log.contains("sina") && !log.contains("2.00tok") && !log.contains(DocIn.DES.encrypt(saved.Password)));
	}

	@Test
	public void sinaCancelReturnsToLoginAndOtherErrorShowsItsMessage() {
		SinaWebViewActivity sina = show(SinaWebViewActivity.class, new Intent(app(), SinaWebViewActivity.class));
		WebView view = sina.findViewById(R.id.webviewid);
		// An error with both text and code shows the text.
		redirect(view, "http://www.bookapp.example?error=invalid_client&error_code=21324");
		assertEquals("invalid_client", ShadowToast.getTextOfLatestToast());
		redirect(view, "http://www.bookapp.example?error=invalid_request"); // no code
		assertEquals("invalid_request", ShadowToast.getTextOfLatestToast());
		// With no error text, the code itself is shown.
		redirect(view, "http://www.bookapp.example?error_code=21327"); // no text
		assertEquals("21327", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app()).getNextStartedActivity());
		assertFalse(sina.isFinishing());

		// The access_denied error is a user cancel. It shows the cancel message and returns to
		// login instead of staying on the page.
		redirect(view, "http://www.bookapp.example?error=access_denied&error_code=21330");
		assertEquals("用户取消登陆", ShadowToast.getTextOfLatestToast());
		started(ActivityLogin.class);
		assertTrue(sina.isFinishing());
		assertNull(DocIn.CurAccount);
	}

	@Test
	public void qqBroadcastWithTokenGetsAccountForOpenIdAndOpensBookshelf() {
		ActivityLogin login = showLogin();
		clickChannel(login, 2);
		started(TAuthView.class);
		// The broadcast carries the token as the channel's sign-in view would send it.
		Intent result = new Intent("com.tencent.auth.BROWSER");
		result.putExtra("access_token", "qq-token-1");
		result.putExtra("expires_in", "7776000");
		app().sendBroadcast(result);
		started(ActivityBookshelf.class);
		assertTrue(login.isFinishing());
		// The server binds the account to the id kept in Veri_Code, and the app signs in as that
		// account.
		assertEquals(server.boundAccount("qq", DocIn.CurAccount.Veri_Code), DocIn.CurAccount.UserName);
		// Channel 3 is QQ.
		assertEquals(Integer.valueOf(3), DocIn.CurAccount.Channel);
	}

	@Test
	public void renrenNotToBeHadShowsFailureAndReturnsToLogin() {
		ActivityLogin login = showLogin();
		clickChannel(login, 0);
		RenRenWebViewActivity renren = show(RenRenWebViewActivity.class, started(RenRenWebViewActivity.class));
		WebView view = renren.findViewById(R.id.webviewid);
		assertTrue(shadowOf(view).getLastLoadedUrl().startsWith("https://graph.renren.com/oauth/authorize?"));
		// Reaching the success page with a code starts the account request. The test expects that
		// request to fail with the server-offline message.
		shadowOf(view).getWebViewClient().onPageStarted(view, "http://graph.renren.com/oauth/login_success.html?code=c0de", null);
		assertEquals(renren.getString(R.string.err_msg_fail_server_offline_forreg), ShadowToast.getTextOfLatestToast());
		started(ActivityLogin.class);
		assertTrue(renren.isFinishing());
		assertNull(DocIn.CurAccount);
	}

	@Test
	public void renrenSessionKeyAnswerGetsTheAccountBoundToItsUser() throws Exception {
		registerAccount(); // the app's context; a channel sign-in replaces this account
		String answer = "{\"renren_token\":{\"session_key\":\"6.sk42\",\"expires_in\":2592000},\"user\":{\"id\":4242}}";
		// The answer is parsed for channel 1, taking the session key and user id out of the JSON.
		OAuthAccount user = OAuthService.getUserObject(answer, 1);
		assertEquals("success", DocInSync.requestAccountForRenRenChannel(user.getId(), user.getSessionKey()));
		String name = server.boundAccount("renren", "4242");
		assertEquals(name, DocIn.CurAccount.UserName);
		assertEquals(Integer.valueOf(1), DocIn.CurAccount.Channel);
		assertEquals("6.sk42", DocIn.CurAccount.Session_Key);
	}

	@Test
	public void refusedPasswordRerequestsChannelAccountElseOpensLogin() throws Exception {
		registerAccount();
		DocInSync.requestAccountForRenRenChannel("5151", "sk");
		String name = DocIn.CurAccount.UserName;
		server.setPassword(name, "changed1");
		ActivityController<ActivityBookshelf> shelf = syncedShelf();
		assertFalse(shelf.get().isFinishing());
		assertNull(shadowOf(app()).getNextStartedActivity());
		assertEquals(name, DocIn.CurAccount.UserName);
		assertEquals("changed1", DocIn.CurAccount.Password);

		registerAccount();
		server.setPassword(DocIn.CurAccount.UserName, "changed2");
		shelf = syncedShelf();
		started(ActivityLogin.class);
		assertTrue("a plain account goes to login", shelf.get().isFinishing());

		// This QQ-channel account's request fails, so the shelf has to fall back to the login
		// screen.
		DocIn.saveOAuthAccount(3, null, "tok", null, "", null, "qq_lost", "pw");
		shelf = syncedShelf();
		started(ActivityLogin.class);
		assertTrue("a failed channel request goes to login", shelf.get().isFinishing());
	}

	// ---------------------------------------------------------------- helpers

	private static ActivityLogin showLogin() {
		return show(ActivityLogin.class, new Intent(app(), ActivityLogin.class));
	}

	/** Clicks a row of the login screen's channel list (0 Renren, 1 Sina Weibo, 2 QQ). */
	private static void clickChannel(ActivityLogin login, int row) {
		ListView list = login.findViewById(R.id.channellist);
		// The row index doubles as the item id.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
	}

	/** The sign-in page redirects to the address the app watches for, as its renderer reports it. */
	private static void redirect(WebView view, String url) {
		shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
		waitFor(() -> true);
	}

	private static Intent started(Class<? extends Activity> type) {
		Intent i = nextStarted();
		assertEquals(type.getName(), i.getComponent().getClassName());
		return i;
	}

	/** A bookshelf for the current account, after its first sync. */
	private static ActivityController<ActivityBookshelf> syncedShelf() {
		ActivityController<ActivityBookshelf> c = Robolectric.buildActivity(ActivityBookshelf.class, new Intent(app(), ActivityBookshelf.class)).setup();
		// Because && binds tighter than ||, the wait ends on a finishing shelf or on a finished
		// sync.
		waitFor(() -> c.get().isFinishing() || c.get().findViewById(R.id.btnRefresh).isEnabled()
				&& c.get().findViewById(R.id.mProgressBar).getVisibility() == View.GONE);
		return c;
	}
}
