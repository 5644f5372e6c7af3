/*
 * Drives ActivitySplash under Robolectric through each branch it can take before it reaches the
 * welcome screen: a missing SD card, an old package still installed, and the reader offer. It then
 * runs CheckUpdateService and UpdateNewAPKService by hand, and tests the crash handler that the
 * welcome screen installs. Started activities are drained from the shadow application into the
 * started list, so a test can wait for one screen while other starts stay available to later
 * checks. Services are taken from the started-service queue and run as the system would. The
 * @After method resets the server's versions and the splash's static offer, because both outlive a
 * test.
 */
package com.pelvetor.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.pelvetor.library.DocIn;
import com.welrirel.library.CheckUpdateService;
import com.welrirel.library.SharpParam;
import com.welrirel.library.SharpReportHandler;
import com.sun.net.httpserver.HttpServer;
import com.welrirel.library.UpdateNewAPKService;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The splash's checks, the update and installer services, and crash reports. */
public class SplashTest extends AppTestBase {
	/**
	 * Package the splash treats as an old install: once it is registered in the shadow package
	 * manager, the splash shows the removal dialog instead of going on.
	 */
	private static final String OLD_PACKAGE = "com.pelvetor.bookshelf";
	/**
	 * Activity starts already drained from the shadow application but not yet matched; an intent
	 * pulled while waiting for one screen stays here for a later call.
	 */
	private final List<Intent> started = new ArrayList<Intent>();

	/**
	 * Reader version 0 means no reader offer. App version 1 matches the app's own version code
	 * (the crash report shows APP_VERSION_CODE = 1), so the next test's splash sees no update.
	 */
	@After
	public void restoreServerAndOffer() {
		server.setReaderVersion(0);
		server.setAppVersion(1);
		// the splash keeps the last offer in static fields; an offline start would show it again
		ReflectionHelpers.setStaticField(ActivitySplash.class, "DocIn_Reader_Version", 0);
		ReflectionHelpers.setStaticField(ActivitySplash.class, "DocIn_Reader_Url", "");
	}

	/** The first activity started (now or earlier in the test) that matches, waited for. */
	private Intent started(Predicate<Intent> match) {
		// A one-element array, because the lambda cannot assign a local variable.
		Intent[] hit = new Intent[1];
		// Each poll first drains every newly started activity into the list, so an intent started
		// before or after the awaited one is never lost.
		waitFor(() -> {
			for (Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null;)
				started.add(i);
			for (Intent i : started)
				if (match.test(i))
					return (hit[0] = i) != null;
			return false;
		});
		// Removes the match so it cannot satisfy a later call;
		// readerOfferLaterAsksAgainButNoDoesNot needs three separate welcome starts for its three
		// screen calls.
		started.remove(hit[0]);
		return hit[0];
	}

	private Intent screen(Class<?> type) {
		// Matches on the component's class name; intents without a component, such as the
		// ACTION_DELETE uninstall, never match.
		return started(i -> i.getComponent() != null && type.getName().equals(i.getComponent().getClassName()));
	}

	private Intent installer() {
		// Matched by the installer's package rather than its action; the caller then checks the
		// scheme, type and file.
		return started(i -> i.getComponent() != null && "com.android.packageinstaller".equals(i.getComponent().getPackageName()));
	}

	private static ActivitySplash splash() {
		// setup() drives the activity through create, start and resume, so the splash's checks run
		// before this returns.
		return Robolectric.buildActivity(ActivitySplash.class).setup().get();
	}

	private static String progressText(ActivitySplash splash) {
		return ((TextView) splash.findViewById(R.id.mProcessInfo1)).getText().toString();
	}

	private static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// Idles the main looper so the button's handler, and anything it posts, has run before the
		// caller checks the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Intent nextService(Class<?> type) {
		Intent[] next = new Intent[1];
		// Unlike started(), nothing is buffered here: if another service was queued first, the
		// class assertion fails.
		waitFor(() -> (next[0] = shadowOf(app()).getNextStartedService()) != null);
		assertEquals(type.getName(), next[0].getComponent().getClassName());
		return next[0];
	}

	/** Runs a service the app started, as the system would: created, then handed the intent. */
	private static <T extends Service> T run(Class<T> type, Intent intent) {
		// The service is created first and then handed the intent with startId 1; a test that
		// needs a second start calls onStartCommand itself.
		T service = Robolectric.buildService(type, intent).create().get();
		service.onStartCommand(intent, 0, 1);
		return service;
	}

	private static SharedPreferences prefs() {
		// The default preferences, where the splash keeps installDocinReader.
		return PreferenceManager.getDefaultSharedPreferences(app());
	}

	private static byte[] catalogFile(String name) throws Exception {
		// Reference copy read relative to the working directory; a downloaded APK must match it
		// byte for byte.
		return Files.readAllBytes(new File("stubs/catalog", name).toPath());
	}

	@Test
	public void withoutSdCardWaitsUntilMounted() {
		// With storage removed, the splash shows a toast and its progress text, and starts
		// nothing.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		ActivitySplash splash = splash();
		assertEquals("未检测到 SDCard", latestToast());
		assertEquals("未检测到 SDCard ...", progressText(splash));
		assertNull(shadowOf(app()).getNextStartedActivity());
		// Mounting later lets the same splash go on without being recreated; screen() waits for
		// the welcome start that follows.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		screen(ActivityWelcome.class);
		assertEquals("1.0", ((TextView) splash.findViewById(R.id.txtVersion)).getText().toString());
	}

	@Test
	public void oldPackageMustGoBeforeSplashGoesOn() throws Exception {
		oldPackageRemoved(false); // the splash is back from the uninstaller before the wait sees it gone
		oldPackageRemoved(true);
	}

	private void oldPackageRemoved(boolean waitSeesItFirst) throws Exception {
		PackageInfo old = new PackageInfo();
		old.packageName = OLD_PACKAGE;
		old.applicationInfo = new ApplicationInfo();
		old.applicationInfo.packageName = OLD_PACKAGE;
		// Registering the package makes it visible to the splash's package lookup during setup.
		shadowOf(app().getPackageManager()).installPackage(old);
		ActivityController<ActivitySplash> c = Robolectric.buildActivity(ActivitySplash.class);
		ReflectionHelpers.setField(c.get(), "Waiting", 1); // a start made too early shows at once
		ActivitySplash splash = c.setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(splash.getString(R.string.msg_found_old_version), shadowOf(dialog).getMessage().toString());
		assertEquals("请手动删除旧版程序 ...", progressText(splash));
		// The positive button starts the system uninstaller for the old package.
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		Intent uninstall = nextStarted();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:" + OLD_PACKAGE, uninstall.getDataString());
		// Nothing else is started while the old package is still present.
		assertNull(shadowOf(app()).getNextStartedActivity());
		shadowOf(app().getPackageManager()).removePackage(OLD_PACKAGE); // uninstalled, data and all
		if (waitSeesItFirst)
			assertEquals(ActivityWelcome.class.getName(), nextStarted().getComponent().getClassName());
		c.pause().resume(); // back from the uninstaller
		if (!waitSeesItFirst)
			assertEquals(ActivityWelcome.class.getName(), nextStarted().getComponent().getClassName());
		// After the welcome screen, the splash starts the update check.
		nextService(CheckUpdateService.class);
		// The pause and idle give a late second path (the wait or the resume) time to start
		// anything, so the asserts below catch a duplicate.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull("it goes on once", shadowOf(app()).getNextStartedActivity());
		assertNull(shadowOf(app()).getNextStartedService());
	}

	@Test
	public void readerOfferYesDownloadsReaderAndGoesOn() throws Exception {
		// A reader version of 1001 makes the splash show the reader offer dialog.
		server.setReaderVersion(1001);
		splash();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("开放阅读", shadowOf(dialog).getTitle().toString());
		// The splash holds off the welcome screen until the offer is answered.
		assertNull(shadowOf(app()).getNextStartedActivity());
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		Intent download = nextService(UpdateNewAPKService.class);
		assertEquals(server.baseUrl() + "files/app/reader.apk", download.getStringExtra("updateurl"));
		screen(ActivityWelcome.class);
	}

	@Test
	public void readerOfferLaterAsksAgainButNoDoesNot() {
		server.setReaderVersion(1001);
		splash();
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE); // 稍后再说
		screen(ActivityWelcome.class);
		// The default in this call is also true, so this only proves the answer did not store
		// false.
		assertTrue(prefs().getBoolean("installDocinReader", true));
		// Answering "later" starts no download.
		assertNull(shadowOf(app()).getNextStartedService());

		splash();
		AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(asked.isShowing());
		press(asked, AlertDialog.BUTTON_NEUTRAL); // 否
		// The neutral answer stores false, so later starts skip the offer.
		assertFalse(prefs().getBoolean("installDocinReader", true));
		screen(ActivityWelcome.class);

		splash();
		// The third splash shows no new dialog: the latest dialog is still the one from the second
		// run.
		assertSame(asked, ShadowAlertDialog.getLatestAlertDialog());
		// With no offer shown, the splash goes straight to the update check.
		nextService(CheckUpdateService.class);
		screen(ActivityWelcome.class);
	}

	@Test
	public void autoUpdateDownloadsNewerVersionAndOpensInstaller() throws Exception {
		// Version 2 is above the app's own 1, so the check finds an update.
		server.setAppVersion(2);
		splash();
		CheckUpdateService check = run(CheckUpdateService.class, nextService(CheckUpdateService.class));
		Intent download = nextService(UpdateNewAPKService.class);
		assertEquals(server.baseUrl() + "files/app/pelvetor.apk", download.getStringExtra("updateurl"));
		assertEquals("pelvetor.apk", download.getStringExtra("updatename"));
		// The check service stops itself once it has started the download.
		waitFor(() -> shadowOf(check).isStoppedBySelf());

		// create() alone posts progress notification 1111 at 0%; the text is read by inflating its
		// RemoteViews.
		UpdateNewAPKService service = Robolectric.buildService(UpdateNewAPKService.class, download).create().get();
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification progress = shadowOf(nm).getNotification(1111);
		View shown = progress.contentView.apply(app(), null);
		assertEquals("0%", ((TextView) shown.findViewById(R.id.downloadinfo)).getText().toString());
		service.onStartCommand(download, 0, 1);
		service.onStartCommand(download, 0, 2); // a second start while the first downloads
		assertEquals("更新包已经在下载,请稍等", ShadowToast.getTextOfLatestToast());

		// Waits for the install intent, which comes only once the download has been written.
		Intent install = installer();
		assertEquals("file", install.getScheme());
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(install.getData().getPath());
		// The APK is saved under BOOKSHELF_CACHE_FOLDER with the name from the updatename extra.
		assertEquals(new File(DocIn.BOOKSHELF_CACHE_FOLDER, "pelvetor.apk").getCanonicalPath(), apk.getCanonicalPath());
		assertArrayEquals(catalogFile("pelvetor.apk"), Files.readAllBytes(apk.toPath()));
		// When it finishes, the service cancels the notification and clears isDownLoad, so a later
		// start downloads again.
		assertNull(shadowOf(nm).getNotification(1111));
		assertFalse(UpdateNewAPKService.isDownLoad);

		byte[] bytes = catalogFile("pelvetor.apk");
		// Port 0 gives a free local port. Response length 0 makes the JDK server send a chunked
		// body, so the service has to download with no Content-Length.
		HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		site.createContext("/", ex -> {
			ex.sendResponseHeaders(200, 0); // no content length
			ex.getResponseBody().write(bytes);
			ex.close();
		});
		site.start();
		try {
			// The first download is deleted so the file checked next is freshly written.
			assertTrue(apk.delete());
			download.putExtra("updateurl", "http://127.0.0.1:" + site.getAddress().getPort() + "/pelvetor.apk");
			run(UpdateNewAPKService.class, download);
			assertEquals(Uri.fromFile(apk), installer().getData());
			assertArrayEquals(bytes, Files.readAllBytes(apk.toPath()));
		} finally {
			// Stopped in finally so the port is freed even when an assertion fails.
			site.stop(0);
		}
		// The splash started the welcome screen at the beginning; installer() already buffered
		// that start, so screen() still finds it.
		screen(ActivityWelcome.class);
	}

	@Test
	public void updateCheckWithoutNewerVersionOrFailedDownloadInstallsNothing() {
		// The server is at version 1 here, so the check stops itself without starting a download.
		CheckUpdateService check = run(CheckUpdateService.class, new Intent(app(), CheckUpdateService.class));
		waitFor(() -> shadowOf(check).isStoppedBySelf());
		assertNull(shadowOf(app()).getNextStartedService());

		// With the cache folder in place, the download can fail only on missing.apk, which the
		// server lacks; that gives the network error toast and no installer.
		new File(Environment.getExternalStorageDirectory(), "DocIn/cache").mkdirs();
		Intent missing = new Intent(app(), UpdateNewAPKService.class);
		missing.putExtra("updateurl", server.baseUrl() + "files/app/missing.apk");
		missing.putExtra("updatename", "missing.apk");
		UpdateNewAPKService service = run(UpdateNewAPKService.class, missing);
		waitFor(() -> shadowOf(service).isStoppedBySelf());
		assertEquals("网络异常！中断下载！", latestToast());
		assertNull(shadowOf(app()).getNextStartedActivity());
	}

	@Test
	public void uncaughtExceptionIsStoredAndReported() throws Exception {
		// Saved and restored in finally, so later tests keep the original default handler.
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		List<Throwable> passedOn = new ArrayList<Throwable>();
		// A recorder installed before the welcome screen; the handler the welcome screen installs
		// must pass the crash on to it.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
		try {
			// Turned on before the welcome screen runs.
			SharpParam.ERROR_TRACE_ENABLE = true;
			show(ActivityWelcome.class, new Intent(app(), ActivityWelcome.class));
			assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof SharpReportHandler);
			// Counted first, so reports left by earlier tests don't matter.
			int reports = server.crashReports().size();
			// nanoTime makes the message unique, so the report and the saved file can be tied to
			// this crash.
			RuntimeException crash = new IllegalStateException("shelf broke " + System.nanoTime());
			// The thread has no handler of its own, so its exception reaches the default handler;
			// join waits for that handling to end.
			Thread t = new Thread(() -> {
				throw crash;
			});
			t.start();
			t.join();

			List<String> sent = server.crashReports();
			// The report is read right after join, so the handler must send it before the crashing
			// thread ends.
			assertEquals(reports + 1, sent.size());
			String report = sent.get(reports);
			assertTrue(report, report.contains("STACK_TRACE = java.lang.IllegalStateException: " + crash.getMessage()));
			assertTrue(report, report.contains("PACKAGE_NAME = com.pelvetor.mobile"));
			// Report lines end with CRLF.
			assertTrue(report, report.contains("APP_VERSION_CODE = 1\r\n"));
			assertTrue(report, report.contains("APP_VERSION_NAME = 1.0\r\n"));
			File[] saved = new File(DocIn.BOOKSHELF_CACHE_FOLDER).listFiles((d, name) -> name.startsWith("crash-"));
			assertEquals(1, saved.length);
			// ISO-8859-1 decodes any bytes, and the ASCII message is still found.
			assertTrue(new String(Files.readAllBytes(saved[0].toPath()), StandardCharsets.ISO_8859_1).contains(crash.getMessage()));
			// After storing and sending, the handler hands the same throwable to the handler that
			// was default before it.
			assertEquals(1, passedOn.size());
			assertSame(crash, passedOn.get(0));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}
}
