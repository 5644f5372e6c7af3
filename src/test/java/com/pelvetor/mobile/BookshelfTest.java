/*
 * Drives ActivityBookshelf end to end against LibraryServer. Each test registers a new account,
 * puts catalog documents 1001 to 1004 on its server shelf, opens the screen and waits for the
 * first sync before acting. The helpers map a document name to its list position, row view and
 * file on the card, and read dialogs and toasts. They rely on DocIn.LIST_FILE holding the shown
 * order, with the pull-to-refresh header at position 0. Tests then compare the screen, the
 * in-memory list, SQLite through getFileList, the card and the server's records.
 */
package com.pelvetor.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvetor.library.DocIn;
import com.pelvetor.library.DocInSync;
import com.pelvetor.stub.LibraryServer;
import com.welrirel.library.CustomListView;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The bookshelf's sync, download, open and refresh, driven through ActivityBookshelf. */
public class BookshelfTest extends AppTestBase {
	/**
	 * Names of the catalog documents as the tests use them: RIVER is 1001, GUIDE is 1002 (a pdf),
	 * MINUTES is 1003 (a doc) and NOTES is 1004.
	 */
	private static final String NOTES = "读书笔记", MINUTES = "会议纪要", GUIDE = "用户指南", RIVER = "春天的小河";
	private String account;
	private ActivityController<ActivityBookshelf> controller;
	private ActivityBookshelf shelf;
	private CustomListView list;
	private Button refresh;

	/** A new account with catalog documents 1001..1004 on its server shelf; answers their invoice ids. */
	private int[] shelve() {
		account = registerAccount();
		int[] ids = new int[4];
		// ids[i] is the invoice id the server gave catalog document 1001 + i, so ids[0] is RIVER,
		// ids[1] GUIDE and ids[2] MINUTES.
		for (int i = 0; i < 4; i++)
			ids[i] = server.addToShelf(account, 1001 + i);
		return ids;
	}

	private void open(Intent intent) {
		controller = Robolectric.buildActivity(ActivityBookshelf.class, intent).setup();
		shelf = controller.get();
		list = (CustomListView) shelf.findViewById(R.id.pulllist);
		refresh = (Button) shelf.findViewById(R.id.btnRefresh);
		synced();
	}

	private void open() {
		open(new Intent(app(), ActivityBookshelf.class));
	}

	private void synced() {
		// Visibility alone is not enough: a refresh hides the button, but the button can also be
		// shown and disabled, which the pull test's wait on isEnabled relies on.
		waitFor(() -> refresh.getVisibility() == View.VISIBLE && refresh.isEnabled());
	}

	/** List position of a document (the pull-to-refresh header is position 0). */
	private int position(String name) {
		// The first equal name wins, so duplicate documents resolve to the top copy; LIST_FILE
		// index 0 becomes position 1.
		for (int i = 0; i < DocIn.LIST_FILE.size(); i++)
			if (DocIn.LIST_FILE.get(i).getName().equals(name))
				return i + 1;
		return -1;
	}

	private DocIn.DocInFile file(String name) {
		int p = position(name);
		return p < 0 ? null : DocIn.LIST_FILE.get(p - 1);
	}

	private ActivityBookshelf.FileAdapter.ViewHolder row(String name) {
		int p = position(name);
		// A row outside the visible range has no child view, so the list scrolls to it and the
		// wait lasts until layout has made one. The child index is the position minus the first
		// visible position: position 5 with position 3 at the top is child 2.
		if (p < list.getFirstVisiblePosition() || p > list.getLastVisiblePosition()) {
			list.setSelection(p);
			waitFor(() -> list.getChildAt(p - list.getFirstVisiblePosition()) != null);
		}
		// Each row view carries the adapter's ViewHolder as its tag, which gives the tests the
		// row's name, date, star, synced mark and thumbnail.
		return (ActivityBookshelf.FileAdapter.ViewHolder) list.getChildAt(p - list.getFirstVisiblePosition()).getTag();
	}

	private void tap(String name) {
		int p = position(name);
		// Unlike row, this does not scroll, so the document must already be on screen or the click
		// gets a null view.
		list.performItemClick(list.getChildAt(p - list.getFirstVisiblePosition()), p, list.getItemIdAtPosition(p));
	}

	private boolean longPress(String name) {
		int p = position(name);
		// Calls the long-click listener directly instead of sending touches, and answers its
		// return value.
		return list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(p - list.getFirstVisiblePosition()), p, p);
	}

	private File path(String name) {
		DocIn.DocInFile f = file(name);
		return new File(DocIn.getFilePath(DocIn.CurAccount.ID, f.InvoiceID, f.Extention));
	}

	private static int icon(ImageView v) {
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	private static AlertDialog alert(int message) {
		String text = app().getString(message);
		// Waits for a showing alert with exactly this message; String.valueOf turns a missing
		// message into text, so the wait goes on instead of throwing.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& text.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String toast() {
		String t = latestToast();
		// Reset so that the next toast() waits for a new toast instead of answering this one
		// again.
		ShadowToast.reset();
		return t;
	}

	private static void pull(View v, int fromY, int toY) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, fromY, 0));
		// MOVE events every 20 px, then UP at toY: from 10 to 300 this gives MOVEs at 30, 50 and
		// so on up to 290, then UP at 300, with event times rising along with y.
		for (int y = fromY + 20; y <= toY; y += 20)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 40, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + toY + 20, MotionEvent.ACTION_UP, 40, toY, 0));
	}

	private static List<String> names(List<DocIn.DocInFile> files) {
		List<String> l = new ArrayList<String>();
		for (DocIn.DocInFile f : files)
			l.add(f.getName() + "." + f.Extention);
		return l;
	}

	@Test
	public void openingSendsTheLogThenSyncsAndShowsTheShelf() throws Exception {
		int[] ids = shelve();
		assertEquals(0, (int) DocInSync.Sync_Star("" + ids[1], "1").Retcode); // 用户指南 starred on the server
		DocIn.getTagList();
		// The tag exists only in the local action log here; the checks after open() show the
		// server received it and the local entry got the server's id.
		assertNotNull(DocIn.Process_InsertTag("常读")); // made offline, still in the action log
		open();

		assertEquals("常读", server.tags(account).get(0).name);
		// LIST_TAG index 3 is the new tag; it carries the server's id, so the answer to the log
		// send was applied.
		assertEquals(server.tags(account).get(0).id, (int) DocIn.LIST_TAG.get(3).InvoiceID);
		assertFalse(DocIn.DEVICE_ID.isEmpty());
		assertTrue(server.deviceIds(account).contains(DocIn.DEVICE_ID));
		// The four catalog documents, newest first, then the two help files the app adds for a new
		// account.
		assertEquals(List.of("读书笔记.txt", "会议纪要.doc", "用户指南.pdf", "春天的小河.txt", "欢迎使用豆丁书房.txt", "30岁赚够一辈子的钱.txt"),
				names(DocIn.LIST_FILE));
		// The in-memory list and the list SQLite returns must agree after a sync.
		assertEquals(names(DocIn.LIST_FILE), names(DocIn.getFileList()));
		assertEquals("书房(6)", ((Button) shelf.findViewById(R.id.btnTag)).getText().toString());
		for (LibraryServer.Doc d : server.documents(account)) {
			ActivityBookshelf.FileAdapter.ViewHolder r = row(d.name);
			assertEquals(d.name + "." + d.ext, r.name.getText().toString());
			assertEquals(DocIn.dateFormat.format(d.mdate), r.mdate.getText().toString());
			assertEquals(d.name, d.star ? View.VISIBLE : View.GONE, r.star.getVisibility());
			assertEquals(View.GONE, r.synced.getVisibility());
			assertEquals(d.ext.equals("pdf") ? R.drawable.ext_pdf : d.ext.equals("doc") ? R.drawable.ext_doc : R.drawable.ext_txt, icon(r.thumb));
		}
		for (String log : new String[] { "docin.getlist.txt", "docin.update.txt" }) { // no password in the logs
			String text = new String(Files.readAllBytes(new File(DocIn.BOOKSHELF_CACHE_FOLDER, log).toPath()));
			// The request carries a pwd parameter, but the DES-encrypted password must not appear
			// in the logged text.
			assertTrue(log, text.contains("pwd=") && !text.contains(DocIn.DES.encrypt("secret1")));
		}
	}

	@Test
	public void refreshBringsEveryPageOfChangesAndDropsDeletedDocuments() {
		int[] ids = shelve();
		open();
		assertEquals(0, (int) DocInSync.Sync_Delete("" + ids[0], "file").Retcode); // 春天的小河 deleted elsewhere
		// 3 catalog documents left + 21 new copies of 1004 + 2 help files = 26 rows.
		for (int i = 0; i < 21; i++)
			server.addToShelf(account, 1004);
		refresh.performClick();
		// The button hides as soon as it is clicked, before the sync ends.
		assertEquals(View.GONE, refresh.getVisibility());
		synced();
		assertEquals(26, DocIn.LIST_FILE.size());
		// The adapter also counts the header, so 1 is subtracted.
		assertEquals(26, list.getAdapter().getCount() - 1);
		assertEquals(-1, position(RIVER));
		assertEquals(names(DocIn.LIST_FILE), names(DocIn.getFileList()));
		assertEquals("书房(26)", ((Button) shelf.findViewById(R.id.btnTag)).getText().toString());
	}

	@Test
	public void pullingTheListDownSyncsAgainButNotInEditMode() throws Exception {
		shelve();
		open();
		TextView tips = (TextView) list.findViewById(R.id.head_tipsTextView);
		server.addToShelf(account, 1002);
		pull(list, 10, 300);
		// Checked before synced(): while the sync runs, the header shows the refreshing label.
		assertEquals(app().getString(R.string.pull_to_refresh_refreshing_label), tips.getText().toString());
		synced();
		assertEquals(7, DocIn.LIST_FILE.size());
		assertEquals(app().getString(R.string.pull_to_refresh_pull_label), tips.getText().toString());

		shelf.findViewById(R.id.btnEdit).performClick();
		row(GUIDE).star.performClick();
		shelf.findViewById(R.id.btnEdit).performClick(); // the star waits in the action log
		synced();
		server.addToShelf(account, 1003);
		// A socket that accepts the connection but never answers holds the log send open; the 15 s
		// accept timeout keeps the test from hanging.
		try (ServerSocket late = new ServerSocket(0)) { // the update address answers late
			late.setSoTimeout(15000);
			DocIn.URL_UPDATE = "http://127.0.0.1:" + late.getLocalPort() + "/";
			tap(NOTES);
			nextStarted();
			Socket send = late.accept(); // the read report's run is sending the log
			// Pause, stop, restart and resume is the lifecycle of coming back from the viewer,
			// which starts the shelf's sync while the send is still stuck.
			controller.pause().stop().restart().resume(); // back to the shelf
			waitFor(refresh::isEnabled); // its sync waits for that send
			// The address is restored before the socket closes, so after the stuck send fails,
			// later requests reach the real server and the star arrives there.
			DocIn.URL_UPDATE = DocIn.URL_PREFIX + "app/update";
			send.close();
		} finally {
			DocIn.URL_UPDATE = DocIn.URL_PREFIX + "app/update";
		}
		synced();
		assertEquals(8, DocIn.LIST_FILE.size());
		assertTrue(server.documents(account).stream().anyMatch(d -> d.name.equals(GUIDE) && d.star));
		server.addToShelf(account, 1004);
		pull(list, 10, 300);
		synced();
		assertEquals(9, DocIn.LIST_FILE.size());
		assertEquals(app().getString(R.string.pull_to_refresh_pull_label), tips.getText().toString());

		server.addToShelf(account, 1003);
		// Edit mode is turned on before the pull, so the header stays at the pull label and the
		// 1003 added above is not fetched.
		shelf.findViewById(R.id.btnEdit).performClick();
		pull(list, 10, 300);
		assertEquals(app().getString(R.string.pull_to_refresh_pull_label), tips.getText().toString());
	}

	@Test
	public void refreshWithTheServerDownOrNoNetworkKeepsTheShelf() {
		shelve();
		open();
		List<String> before = names(DocIn.LIST_FILE);
		server.addToShelf(account, 1001);
		// Nothing listens on port 1, so the list request fails quickly.
		DocIn.URL_GET_LIST = "http://127.0.0.1:1/";
		try {
			refresh.performClick();
			synced();
			// A failed sync shows the network-failure toast, leaves the shown list and SQLite
			// unchanged, and marks the account offline.
			assertEquals(app().getString(R.string.err_msg_fail_network), toast());
		} finally {
			DocIn.URL_GET_LIST = DocIn.URL_PREFIX + "app/list";
		}
		assertEquals(before, names(DocIn.LIST_FILE));
		assertEquals(before, names(DocIn.getFileList()));
		assertTrue(DocIn.CurAccount.OfflineMode);
		DocIn.URL_GET_INFO = "http://127.0.0.1:1/";
		try {
			tap(GUIDE); // its detail request fails
			assertEquals(app().getString(R.string.err_msg_fail_server_offline), toast());
		} finally {
			DocIn.URL_GET_INFO = DocIn.URL_PREFIX + "app/detail";
		}
		assertNull(shadowOf(app()).getNextStartedActivity());

		// With no active network, refresh shows an alert instead of sending a request.
		network(-1);
		refresh.performClick();
		alert(R.string.err_msg_no_network);
		assertEquals(before, names(DocIn.LIST_FILE));
	}

	@Test
	public void tappingADocumentDownloadsOpensAndReportsIt() throws Exception {
		int[] ids = shelve();
		open();
		tap(GUIDE);
		Intent view = nextStarted();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		assertEquals(Uri.fromFile(path(GUIDE)), view.getData());
		// The downloaded bytes must equal the catalog file the server serves.
		assertArrayEquals(Files.readAllBytes(new File("stubs/catalog/1002.pdf").toPath()), Files.readAllBytes(path(GUIDE).toPath()));
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("用户指南.pdf", ((TextView) d.findViewById(R.id.download_bookname)).getText().toString());
		assertEquals("0.6KB/0.6KB", ((TextView) d.findViewById(R.id.download_size)).getText().toString());
		assertEquals("100%", ((TextView) d.findViewById(R.id.download_level)).getText().toString());
		assertFalse(d.isShowing());
		assertTrue(file(GUIDE).isDownloaded);
		// The downloaded state reaches both the in-memory entry and SQLite.
		assertTrue(DocIn.getFileList().get(position(GUIDE) - 1).isDownloaded);
		assertEquals(View.VISIBLE, row(GUIDE).synced.getVisibility());
		List<LibraryServer.ReadStat> reads = server.readStats(account);
		assertEquals(1, reads.size());
		assertEquals(ids[1], reads.get(0).invoiceId);
		assertEquals(DocIn.DEVICE_ID, reads.get(0).did);
	}

	@Test
	public void aDownloadedDocumentOpensAtOnceUnlessDeletedAndLongPressDownloadsAgain() {
		shelve();
		open();
		tap(NOTES);
		assertEquals("text/plain", nextStarted().getType());
		File f = path(NOTES);
		// A fixed modification time marks the file: if it is still 1000 after the next open,
		// nothing was written.
		assertTrue(f.setLastModified(1000));
		tap(NOTES);
		assertEquals(Uri.fromFile(f), nextStarted().getData());
		assertEquals(1000, f.lastModified()); // opened without downloading
		assertEquals(2, server.readStats(account).size());

		assertTrue(f.delete());
		tap(NOTES);
		nextStarted();
		assertTrue(f.exists());

		assertTrue(f.setLastModified(1000));
		ShadowToast.reset();
		// Position 0 is the pull-to-refresh header, which has no long-press action.
		assertFalse(list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0)); // the header
		assertTrue("no click follows", longPress(NOTES));
		assertEquals("重新下载：" + NOTES, toast());
		nextStarted();
		assertTrue(f.lastModified() != 1000);
		assertTrue(file(NOTES).isDownloaded);
	}

	@Test
	public void officeDocumentsGoToCallWpsUnlessWpsIsInstalled() {
		shelve();
		open();
		tap(MINUTES);
		assertEquals(CallWps.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(path(MINUTES).exists());
		PackageInfo wps = new PackageInfo();
		wps.packageName = "cn.wps.moffice_eng";
		// Once a package with this name is installed, the doc goes to an ACTION_VIEW intent
		// instead of CallWps.
		shadowOf(app().getPackageManager()).installPackage(wps);
		tap(MINUTES);
		Intent view = nextStarted();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/msword", view.getType());
	}

	@Test
	@Config(qualifiers = "w720dp-h1280dp") // the large dialog, cancelled through its own button
	public void cancellingTheDownloadDialogStopsTheDownload() {
		shelve();
		open();
		synchronized (server) { // the stand-in answers nothing until the dialog is cancelled
			tap(GUIDE);
			waitFor(() -> file(GUIDE).isDownloading);
			// A large screen gets the dialog layout with the _4big views, and cancel is pressed
			// while the download still waits for the server.
			AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
			assertNotNull(d.findViewById(R.id.download_bookname_4big));
			d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			waitFor(() -> !file(GUIDE).isDownloading && !d.isShowing());
		}
		assertEquals(app().getString(R.string.err_msg_download_interrupt), toast());
		// A cancelled download leaves no file, no downloaded mark and no viewer.
		assertFalse(path(GUIDE).exists());
		assertFalse(file(GUIDE).isDownloaded);
		assertNull(shadowOf(app()).getNextStartedActivity());
	}

	@Test
	public void aDocumentGoneFromTheServerIsRemovedAfterTheNotice() throws Exception {
		int[] ids = shelve();
		open();
		assertEquals(0, (int) DocInSync.Sync_Delete("" + ids[2], "file").Retcode); // 会议纪要
		shelf.findViewById(R.id.btnEdit).performClick();
		tap(NOTES); // still selected after edit mode
		shelf.findViewById(R.id.btnEdit).performClick();
		tap(MINUTES);
		alert(R.string.err_msg_fail_file_not_exist).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(app().getMainLooper()).runOneTask(); // the button's click alone: it starts the delete
		// the worker's list is ready and the main looper has not run: the shown list is as the ListView was told
		for (long end = System.currentTimeMillis() + 15000; names(ActivityBookshelf.LIST_FILE_CACHE).contains("会议纪要.doc")
				&& System.currentTimeMillis() < end;)
			Thread.sleep(20);
		// The loop above sleeps instead of calling waitFor, which would idle the main looper. With
		// the worker's list built and no main-thread update run yet, the ListView and its adapter
		// must already report the same count.
		assertEquals(list.getCount(), list.getAdapter().getCount());
		synced();
		assertEquals(-1, position(MINUTES));
		assertEquals(5, list.getAdapter().getCount() - 1);
		assertFalse(names(DocIn.getFileList()).contains("会议纪要.doc"));
		assertNull(shadowOf(app()).getNextStartedActivity());
	}

	@Test
	public void aMobileNetworkAsksOnceBeforeDownloading() {
		shelve();
		open();
		network(ConnectivityManager.TYPE_MOBILE);
		tap(GUIDE);
		AlertDialog notice = alert(R.string.msg_3g_Gprs_mode);
		notice.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor(() -> !notice.isShowing());
		// The latest dialog is still the notice, so declining it created no download dialog.
		assertEquals(notice, ShadowDialog.getLatestDialog()); // no download dialog
		tap(GUIDE);
		alert(R.string.msg_3g_Gprs_mode).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(Uri.fromFile(path(GUIDE)), nextStarted().getData());
		tap(RIVER); // no second notice
		assertEquals(Uri.fromFile(path(RIVER)), nextStarted().getData());
	}

	@Test
	public void helpFilesComeOnceForEachNewAccountWithTheirOwnIcons() {
		shelve();
		open();
		String welcome = app().getString(R.string.help_file1), referral = app().getString(R.string.help_file2);
		// The help files carry the negative invoice ids -1 and -2.
		assertEquals(-1, (int) file(welcome).InvoiceID);
		assertEquals(-2, (int) file(referral).InvoiceID);
		assertEquals(R.drawable.welcome, icon(row(welcome).thumb));
		assertEquals(R.drawable.referral, icon(row(referral).thumb));
		assertEquals(View.VISIBLE, row(welcome).synced.getVisibility());
		tap(welcome);
		Intent view = nextStarted();
		assertEquals(Uri.fromFile(path(welcome)), view.getData());
		assertTrue(path(welcome).length() > 0);
		assertTrue(server.readStats(account).isEmpty());

		shelf.findViewById(R.id.btnEdit).performClick();
		tap(welcome);
		tap(referral);
		shelf.findViewById(R.id.titlebtnDelete).performClick();
		alert(R.string.msg_delete_files).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		synced();
		shelf.findViewById(R.id.btnEdit).performClick();
		// Deleted help files do not come back on refresh: the 4 catalog documents remain, both in
		// memory and in SQLite.
		refresh.performClick();
		synced();
		assertEquals(4, DocIn.LIST_FILE.size());
		assertEquals(4, DocIn.getFileList().size());

		// A second new account opens an empty server shelf but still gets both help files.
		registerAccount();
		open();
		assertEquals(List.of("欢迎使用豆丁书房.txt", "30岁赚够一辈子的钱.txt"), names(DocIn.LIST_FILE));
	}

	@Test
	public void backAsksBeforeLeavingAndItsCancelStays() {
		shelve();
		open();
		// Back is sent as a key event, so the screen's own key handling shows the exit
		// confirmation.
		shelf.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定退出豆丁书房吗？", shadowOf(exit).getMessage().toString());
		exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor(() -> !exit.isShowing());
		assertFalse(shelf.isFinishing());
	}
}
