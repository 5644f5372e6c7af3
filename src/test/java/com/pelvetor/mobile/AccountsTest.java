/*
 * Drives the account screens under Robolectric against the base class's server, checking both the
 * screen that opens next and the account the app keeps. Helpers walk from splash to welcome to
 * register or login, fill the form fields, click, and read the latest toast. Tests set
 * DocIn.CurAccount to null before calling getCurAccount, so the account they check is the one the
 * app saved. Names get a numeric suffix so accounts made by different tests do not collide.
 */
package com.pelvetor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;

import com.pelvetor.library.DocIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Register, log in, log out, and the splash with a saved account. */
public class AccountsTest extends AppTestBase {

	/** The welcome screen as the splash opens it on a first start. */
	private static ActivityWelcome welcome() {
		// On a start with no saved account the splash must open the welcome screen, which expect
		// asserts before it is shown.
		Robolectric.buildActivity(ActivitySplash.class).setup();
		return show(ActivityWelcome.class, expect(ActivityWelcome.class));
	}

	private static Intent expect(Class<?> screen) {
		// Takes the next started intent and asserts it targets the given screen by class name.
		Intent next = nextStarted();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return next;
	}

	/** Presses a dialog button; the dialog hands the click on through the main looper. */
	private static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// Idling the main looper runs the posted click handler, so its effects are visible when
		// press returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String unique(String prefix) {
		// The suffix is the last six digits of nanoTime, e.g. "newreader123456".
		return prefix + System.nanoTime() % 1000000;
	}

	/** Fills the register form, presses register and answers the message the screen shows. */
	private static String register(ActivityRegister screen, String email, String name, String pwd, String confirm) {
		// Toasts are reset first so the result is this click's message and not an earlier one.
		ShadowToast.reset();
		((EditText) screen.findViewById(R.id.edtEmail)).setText(email);
		((EditText) screen.findViewById(R.id.edtUserName)).setText(name);
		((EditText) screen.findViewById(R.id.edtPassword)).setText(pwd);
		((EditText) screen.findViewById(R.id.edtPasswordConfirm)).setText(confirm);
		screen.findViewById(R.id.btnRegister).performClick();
		return latestToast();
	}

	private static String login(ActivityLogin screen, String name, String pwd) {
		ShadowToast.reset();
		((EditText) screen.findViewById(R.id.edtUserName)).setText(name);
		((EditText) screen.findViewById(R.id.edtPassword)).setText(pwd);
		screen.findViewById(R.id.btnLogin).performClick();
		return latestToast();
	}

	private static ActivityRegister registerScreen() {
		welcome().findViewById(R.id.btnRegister).performClick();
		return show(ActivityRegister.class, expect(ActivityRegister.class));
	}

	@Test
	public void registerMakesAccountAndOpensBookshelf() {
		ActivityRegister screen = registerScreen();
		String name = unique("newreader");
		((EditText) screen.findViewById(R.id.edtEmail)).setText(name + "@mail.com");
		((EditText) screen.findViewById(R.id.edtUserName)).setText(name);
		((EditText) screen.findViewById(R.id.edtPassword)).setText("pass_12");
		((EditText) screen.findViewById(R.id.edtPasswordConfirm)).setText("pass_12");
		screen.findViewById(R.id.btnRegister).performClick();
		expect(ActivityBookshelf.class);
		// A successful registration also finishes the register screen.
		assertTrue(screen.isFinishing());
		assertNotNull(server.tags(name)); // the account is on the server
		// Clearing CurAccount first makes getCurAccount return what the app saved, not the cached
		// object.
		DocIn.CurAccount = null;
		DocIn.Account saved = DocIn.getCurAccount();
		assertEquals(name, saved.UserName);
		assertEquals("pass_12", saved.Password);
		assertEquals(name + "@mail.com", saved.Email);
	}

	@Test
	public void registerChecksEachFieldAndServerAnswers() {
		ActivityRegister s = registerScreen();
		String ok = unique("okname");
		String mail = ok + "+shelf@mail.com";
		// Each local rule is tried with otherwise valid input so only that rule fails: no @, a
		// space in the name, a 21-character name, a dot in the name, a mismatched confirmation, a
		// '#' in the password, a 5-character password.
		assertEquals(s.getString(R.string.err_msg_reg_check_email), register(s, "no-at-sign.example", ok, "secret1", "secret1"));
		assertEquals(s.getString(R.string.err_msg_reg_check_username_blank), register(s, mail, "two words", "secret1", "secret1"));
		assertEquals(s.getString(R.string.err_msg_reg_check_username_short), register(s, mail, "abcdefghijklmnopqrstu", "secret1", "secret1"));
		assertEquals(s.getString(R.string.err_msg_reg_check_username), register(s, mail, "name.dot", "secret1", "secret1"));
		assertEquals(s.getString(R.string.err_msg_reg_check_password), register(s, mail, ok, "secret1", "secret2"));
		assertEquals(s.getString(R.string.err_msg_reg_check_password_invalid), register(s, mail, ok, "secret#1", "secret#1"));
		assertEquals(s.getString(R.string.err_msg_reg_check_password_short), register(s, mail, ok, "abc12", "abc12"));
		// the server's answers
		server.addAccount(ok, "secret1", mail);
		assertEquals(s.getString(R.string.err_msg_reg_fail_username), register(s, unique("x") + "@mail.com", ok, "secret1", "secret1"));
		assertEquals(s.getString(R.string.err_msg_reg_fail_email), register(s, mail, unique("other"), "secret1", "secret1"));
		String url = DocIn.URL_REG;
		// Nothing listens on port 1 of loopback, so registration must report the server offline;
		// finally restores the URL for later tests.
		DocIn.URL_REG = "http://127.0.0.1:1/";
		try {
			assertEquals(s.getString(R.string.err_msg_fail_server_offline_forreg),
					register(s, unique("y") + "@mail.com", unique("down"), "secret1", "secret1"));
		} finally {
			DocIn.URL_REG = url;
		}
		// None of the failed attempts starts a screen, finishes the form or saves an account.
		assertNull(shadowOf(s).getNextStartedActivity());
		assertTrue(!s.isFinishing());
		DocIn.CurAccount = null;
		assertNull(DocIn.getCurAccount());
	}

	@Test
	public void loginOpensBookshelfAndSavesAccount() {
		String name = unique("member");
		server.addAccount(name, "member1", name + "@mail.com");
		welcome().findViewById(R.id.btnLogin).performClick();
		ActivityLogin screen = show(ActivityLogin.class, expect(ActivityLogin.class));
		((EditText) screen.findViewById(R.id.edtUserName)).setText(" " + name + " ");
		((EditText) screen.findViewById(R.id.edtPassword)).setText("member1");
		screen.findViewById(R.id.btnLogin).performClick();
		expect(ActivityBookshelf.class);
		DocIn.CurAccount = null;
		assertEquals(name, DocIn.getCurAccount().UserName);
		assertEquals("member1", DocIn.CurAccount.Password);
	}

	@Test
	public void loginRefusesWrongOrMissingInputAndAsksForNetwork() {
		String name = unique("member");
		server.addAccount(name, "member1", "");
		ActivityLogin s = show(ActivityLogin.class, new Intent(app(), ActivityLogin.class));
		assertEquals(s.getString(R.string.err_msg_login_fail_unpwderr), login(s, name, "wrong11"));
		// A blank name gives the name message and an empty password the short-password message,
		// and neither starts a screen.
		assertEquals(s.getString(R.string.err_msg_reg_check_username1), login(s, "  ", "member1"));
		assertEquals(s.getString(R.string.err_msg_reg_check_password_short), login(s, name, ""));
		assertNull(shadowOf(s).getNextStartedActivity());
		DocIn.CurAccount = null;
		assertNull(DocIn.getCurAccount());

		// After network(-1), the same login shows the no-network dialog instead of an answer, and
		// its positive button opens wireless settings.
		network(-1);
		((EditText) s.findViewById(R.id.edtPassword)).setText("member1");
		s.findViewById(R.id.btnLogin).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(s.getString(R.string.err_msg_no_network), shadowOf(dialog).getMessage().toString());
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(app()).getNextStartedActivity().getAction());
		assertNull(DocIn.getCurAccount());
	}

	@Test
	public void splashWithSavedAccountOpensBookshelf() {
		String name = registerAccount();
		DocIn.CurAccount = null; // a new start: only SQLite knows the account
		Robolectric.buildActivity(ActivitySplash.class).setup();
		expect(ActivityBookshelf.class);
		assertEquals(name, DocIn.CurAccount.UserName);
	}

	@Test
	public void logoutClearsAccountAfterConfirmOnly() {
		String name = registerAccount();
		ActivitySetting setting = show(ActivitySetting.class, new Intent(app(), ActivitySetting.class));
		setting.findViewById(R.id.titlebtnLogout).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(setting.getString(R.string.msg_unbind_account_info), shadowOf(dialog).getMessage().toString());
		// The negative button leaves the screen and the account in place; only the positive one
		// clears the account and returns to welcome.
		press(dialog, AlertDialog.BUTTON_NEGATIVE);
		assertTrue(!setting.isFinishing());
		assertEquals(name, DocIn.getCurAccount().UserName);

		setting.findViewById(R.id.titlebtnLogout).performClick();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		expect(ActivityWelcome.class);
		assertTrue(setting.isFinishing());
		assertNull(DocIn.CurAccount);
		assertNull(DocIn.getCurAccount());

		// A later start with no account goes back to the welcome screen.
		Robolectric.buildActivity(ActivitySplash.class).setup();
		expect(ActivityWelcome.class);
	}
}
