/*
 * Gives every app test the Robolectric runner, one LibraryServer shared by all tests in the JVM,
 * and a reset before each test. The helpers centre on waitFor, which alternates idling the main
 * looper with short sleeps so worker threads can progress. nextStarted, latestToast and the
 * subclasses' own waits all go through it. registerAccount creates and logs in a new account
 * through the app's own calls, and texts turns a view tree into lines that tests compare.
 */
package com.pelvetor.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvetor.library.DocIn;
import com.pelvetor.library.DocInSync;
import com.pelvetor.stub.LibraryServer;
import com.welrirel.library.SharpParam;
import com.welrirel.library.SharpSqlite;
import com.welrirel.library.UpdateNewAPKService;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part: the server stand-in on 127.0.0.1 (DocIn's base address points at it before
 * DocIn loads), the SD card mounted and a Wi-Fi network up, and the app's static state cleared
 * between tests, as a fresh process would have it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/**
	 * Started once when the class initializes and never stopped here, so accounts, documents and
	 * tags from one test stay on it for later ones; tests keep apart by registering a new account
	 * each time.
	 */
	protected static final LibraryServer server = LibraryServer.start(0);
	private static int accounts = 0;

	static {
		// Static initializers run in textual order, so this block sees the server field already
		// set; declared above that field, it would read null.
		System.setProperty("pelvetor.server", server.baseUrl());
	}

	@Before
	public void setUpDevice() {
		// These static fields outlive a test, so each one is put back before the next test runs;
		// otherwise a login, tag filter or edit flag from one test would carry into the next.
		SharpParam.mContext = null;
		SharpParam.NEED_NOTIFY_3G_MODE = true;
		SharpParam.ERROR_TRACE_ENABLE = false;
		DocIn.CurAccount = null;
		DocIn.DEVICE_ID = DocIn.URL_DOWN_APP = "";
		DocIn.TAG_FILTER_INVOICEID = 0;
		DocIn.FILE_EDIT_MODE = DocIn.FILE_SHOW_THUMB = DocIn.BOOKSHELF_ON_SCROLL = false;
		DocIn.LIST_FILE = new ArrayList<DocIn.DocInFile>();
		DocIn.LIST_TAG.clear();
		ActivityBookStore.BookStore = null;
		UpdateNewAPKService.isDownLoad = false;
		ReflectionHelpers.setStaticField(DocIn.class, "mSqlite", new SharpSqlite()); // opened on the test's own SD card
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		network(ConnectivityManager.TYPE_WIFI);
	}

	protected static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Brings a network of the given type up, or takes every network down for -1. */
	protected static void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = null;
		// Any negative type, not only -1, leaves info null, so getActiveNetworkInfo answers null.
		if (type >= 0) {
			info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
					NetworkInfo.State.CONNECTED);
			ReflectionHelpers.setField(info, "mTypeName", type == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
		}
		shadowOf(cm).setActiveNetworkInfo(info);
	}

	/** Runs the main looper until the condition holds (background threads keep running). */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			// Idling runs everything posted to the main thread so far; the 20 ms sleep then gives
			// background threads time to post more before the condition is checked again.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// A last idle after the condition holds, so callbacks posted just before it turned true
		// have run when the caller continues.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The next activity the app started, waited for. */
	protected static Intent nextStarted() {
		Intent[] next = new Intent[1];
		// getNextStartedActivity removes the intent it returns, so successive calls answer
		// successive launches, and an intent read here is gone for a later assertNull.
		waitFor(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Builds and shows the activity an intent names, as the system would. */
	protected static <T extends Activity> T show(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	protected static String latestToast() {
		waitFor(() -> ShadowToast.getLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	/** A new account on the server, saved as the current one through the app's own register call. */
	protected static String registerAccount() {
		// The counter and a nanoTime remainder are appended: the third registration at a nanoTime
		// ending in 42117 gives reader342117.
		String name = "reader" + (++accounts) + System.nanoTime() % 100000;
		SharpParam.InitParam(app(), Robolectric.buildActivity(Activity.class).create().get().getWindow());
		DocIn.CurAccount = new DocIn.Account();
		DocIn.CurAccount.UserName = name;
		DocIn.CurAccount.Password = "secret1";
		DocIn.CurAccount.Email = name + "@mail.example";
		if (DocInSync.Register() != 0)
			throw new AssertionError("register failed");
		return name;
	}

	/** The visible texts of a view tree, in order. */
	protected static String texts(View view) {
		StringBuilder sb = new StringBuilder();
		collect(view, sb);
		return sb.toString();
	}

	private static void collect(View view, StringBuilder sb) {
		// A hidden or gone view ends the walk for its whole subtree, so visible children of a
		// hidden container are skipped too.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			sb.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), sb);
	}
}
