/*
 * Exercises the shelf's edit mode (ticking, starring, deleting, moving to a tag and dragging to
 * reorder), then checks the action log these leave and what the server holds after the next sync.
 * Each test registers an account, shelves a few catalog documents and drives ActivityBookshelf
 * through ShelfDriver, which clicks views, idles the main looper and waits until no task runs.
 * log() reads the action log back as strings, drag() sends touches by a row's grabber, and
 * freshInstall replaces the card and the database.
 */
package com.pelvetor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvetor.library.DocIn;
import com.pelvetor.library.DocInSync;
import com.pelvetor.stub.LibraryServer;
import com.welrirel.library.SharpParam;
import com.welrirel.library.SharpSqlite;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Editing the bookshelf, and the action log the next sync sends. */
public class EditTest extends AppTestBase {
	private String user;
	/** Invoice ids of the three documents; the shelf lists them c, b, a, then the two help files. */
	private int a, b, c;

	private ShelfDriver shelf() {
		user = registerAccount();
		a = server.addToShelf(user, 1001);
		b = server.addToShelf(user, 1002);
		c = server.addToShelf(user, 1003);
		return new ShelfDriver();
	}

	/**
	 * Runs after each test and is also called mid-test, so a test that points these addresses at
	 * port 1 cannot leave them there.
	 */
	@After
	public void restoreServer() {
		DocIn.URL_UPDATE = DocIn.URL_PREFIX + "app/update";
		DocIn.URL_GET_LIST = DocIn.URL_PREFIX + "app/list";
	}

	@Test
	public void selectAllNoneAndTicksAreCountedOnMoveAndDelete() {
		ShelfDriver s = shelf();
		assertEquals(Arrays.asList("会议纪要", "用户指南", "春天的小河", "欢迎使用豆丁书房", "30岁赚够一辈子的钱"), s.names());
		s.click(R.id.btnEdit);
		assertEquals("完成", s.text(R.id.btnEdit));
		s.tap(0, R.id.btncbx);
		s.tap(2, R.id.btncbx);
		assertEquals("移动(2)", s.text(R.id.titlebtnMove));
		assertEquals("删除(2)", s.text(R.id.titlebtnDelete));
		s.tap(0, R.id.btncbx);
		// Position 4 is the first help file; with c unticked again, the ticks are a and that help
		// file, still two.
		s.list.performItemClick(s.row(4), 4, 4); // a tap on the row ticks it too
		assertEquals("删除(2)", s.text(R.id.titlebtnDelete));

		// One click on btnSelectNone ticks all five and changes its label; a second click clears
		// them all, and the delete button loses its count.
		s.click(R.id.btnSelectNone);
		assertEquals("全不选", s.text(R.id.btnSelectNone));
		assertEquals("移动(5)", s.text(R.id.titlebtnMove));
		assertEquals("删除(5)", s.text(R.id.titlebtnDelete));
		s.click(R.id.btnSelectNone);
		assertEquals("全选", s.text(R.id.btnSelectNone));
		assertEquals("删除", s.text(R.id.titlebtnDelete));
		s.click(R.id.titlebtnDelete).click(R.id.titlebtnMove);
		assertNull(ShadowDialog.getLatestDialog());
		assertNull(shadowOf(s.activity).getNextStartedActivityForResult());

		// All five are ticked, then edit mode is left and entered again: the select button shows
		// its first label, and one click reports five again.
		s.click(R.id.btnSelectNone).click(R.id.btnEdit).click(R.id.btnEdit); // all ticked, edit mode left and entered again
		assertEquals("全选", s.text(R.id.btnSelectNone));
		s.click(R.id.btnSelectNone);
		assertEquals("删除(5)", s.text(R.id.titlebtnDelete));
	}

	@Test
	public void starsAreSavedOnLeavingEditModeAndSent() {
		ShelfDriver s = shelf();
		s.click(R.id.btnEdit);
		s.tap(0, R.id.btnstar);
		s.tap(1, R.id.btnstar);
		s.tap(2, R.id.btnstar);
		s.tap(2, R.id.btnstar); // starred and unstarred again: nothing to save
		s.click(R.id.btnEdit).quiet();
		// Stars are logged only when edit mode is left, oldest first: c then b, action 5 with
		// value 1.
		assertEquals(Arrays.asList("5 file " + c + " 1", "5 file " + b + " 1"), log());
		assertEquals(2, (int) DocIn.TagTotal(-1));
		s.sync();
		// A finished sync leaves the log empty, and the server holds exactly the two stars.
		assertEquals(new ArrayList<String>(), log());
		assertEquals("c b", starred());

		s.click(R.id.btnEdit).tap(0, R.id.btnstar);
		drag(s.list, 1, R.id.main_grabber, 3); // the unstarred c dragged below a while still in edit mode
		s.click(R.id.btnEdit).quiet();
		// The drag is logged at once and the unstar only on leaving edit mode, so the order entry
		// comes first.
		assertEquals(Arrays.asList("6 file " + c + " 0.5", "5 file " + c + " 0"), log());
		s.sync();
		assertEquals("b", starred());
		assertEquals(new ArrayList<String>(), log());
	}

	@Test
	public void deleteAsksFirstThenRemovesTheSelected() {
		ShelfDriver s = shelf();
		DocIn.URL_GET_LIST = "http://127.0.0.1:1/"; // a sync that fails keeps the list it showed
		s.sync();
		restoreServer();
		s.click(R.id.btnEdit).tap(1, R.id.btncbx).tap(3, R.id.btncbx); // b and a help file
		s.click(R.id.titlebtnDelete);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(s.activity.getString(R.string.msg_delete_files), shadowOf(d).getMessage().toString());
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		s.quiet();
		assertEquals(5, s.names().size());

		s.click(R.id.titlebtnDelete);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		s.quiet();
		List<String> left = Arrays.asList("会议纪要", "春天的小河", "30岁赚够一辈子的钱");
		assertEquals(left, s.names());
		assertEquals("删除", s.text(R.id.titlebtnDelete));
		assertEquals(3, DocIn.getFileList().size());
		assertEquals(Arrays.asList("0 file " + b + " file"), log()); // the local help file is not sent
		s.click(R.id.btnEdit).sync();
		// After the sync only b is deleted on the server, and both the shelf and the tag count
		// show the three that are left.
		assertTrue(doc(b).deleted);
		assertFalse(doc(a).deleted || doc(c).deleted);
		assertEquals(new ArrayList<String>(), log());
		assertEquals(left, s.names());
		assertEquals("书房(3)", s.text(R.id.btnTag));
	}

	@Test
	public void moveSendsTheSelectedToTheTagChosen() {
		user = registerAccount();
		a = server.addToShelf(user, 1001);
		b = server.addToShelf(user, 1002);
		server.addTag(user, "小说");
		int work = server.addTag(user, "工作");
		ShelfDriver s = new ShelfDriver();
		s.click(R.id.btnEdit).tap(0, R.id.btncbx).tap(1, R.id.btncbx);
		ActivityTags t = s.tags(R.id.titlebtnMove);
		ListView list = (ListView) t.findViewById(R.id.mlist);
		assertEquals("小说(0)\n工作(0)\n", texts(list)); // only the account's own tags
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertTrue(t.isFinishing());
		// back() hands the result of ActivityTags to the shelf, which is out of edit mode
		// afterwards, as the edit button's label shows.
		s.back(t);
		assertEquals("编辑", s.text(R.id.btnEdit));
		// With update and list requests failing, the moves stay in the log; each document keeps
		// one move entry, naming the last tag chosen.
		DocIn.URL_UPDATE = DocIn.URL_GET_LIST = "http://127.0.0.1:1/";
		for (int tag : new int[] { 0, 1 }) { // with the server down, then to 小说 and back to 工作
			s.click(R.id.btnEdit).tap(0, R.id.btncbx).tap(1, R.id.btncbx);
			t = s.tags(R.id.titlebtnMove);
			list = (ListView) t.findViewById(R.id.mlist);
			list.performItemClick(list.getChildAt(tag), tag, tag);
			s.back(t);
		}
		assertEquals(Arrays.asList("4 file " + b + " " + work, "4 file " + a + " " + work), log());
		restoreServer();
		s.sync();
		assertEquals(work, doc(a).pid);
		assertEquals(work, doc(b).pid);
		assertEquals(new ArrayList<String>(), log());
		// The shelf is now filtered to that tag: its title counts 2 and only b and a are listed,
		// without the help files.
		assertEquals("工作(2)", s.text(R.id.btnTag));
		assertEquals(Arrays.asList("用户指南", "春天的小河"), s.names());
	}

	@Test
	public void entriesTheServerRefusesStayTheAcceptedGo() {
		user = registerAccount();
		b = server.addToShelf(user, 1002);
		c = server.addToShelf(user, 1003);
		int gone = server.addTag(user, "旧");
		ShelfDriver s = new ShelfDriver();
		DocInSync.Sync_Delete("" + gone, null); // another device deletes the tag meanwhile
		// Stars b at index 1 and ticks c at index 0 for a move to the tag just deleted.
		s.click(R.id.btnEdit).tap(1, R.id.btnstar).tap(0, R.id.btncbx);
		ActivityTags t = s.tags(R.id.titlebtnMove);
		ListView list = (ListView) t.findViewById(R.id.mlist);
		list.performItemClick(list.getChildAt(0), 0, 0);
		s.back(t);
		s.sync();
		// The refused move stays in the log, while the accepted star has left it and reached the
		// server; c keeps parent 0.
		assertEquals(Arrays.asList("4 file " + c + " " + gone), log());
		assertTrue(doc(b).star);
		assertEquals(0, doc(c).pid);
	}

	@Test
	public void dragByTheGrabberOrdersBetweenTheNeighbours() {
		ShelfDriver s = shelf();
		drag(s.list, 3, R.id.main_grabber, 1); // outside edit mode the grabber is hidden
		assertEquals(new ArrayList<String>(), log());
		s.click(R.id.btnEdit);
		drag(s.list, 3, R.id.main_grabber, 1); // a to the top: the one now below it + 100
		s.quiet();
		drag(s.list, 2, R.id.main_grabber, 3); // c between b and a help file: their middle
		s.quiet();
		drag(s.list, 2, R.id.main_grabber, 5); // b to the end: half of the last order above 0
		s.quiet();
		drag(s.list, 1, R.id.main_grabber, 1); // dropped where it was
		s.quiet();
		assertEquals(Arrays.asList("春天的小河", "会议纪要", "欢迎使用豆丁书房", "30岁赚够一辈子的钱", "用户指南"), s.names());
		// Each drag logs action 6 with the new order; the drop onto its own row logs nothing, so
		// four drags leave three entries.
		assertEquals(Arrays.asList("6 file " + a + " 103.0", "6 file " + c + " 1.0", "6 file " + b + " 0.5"), log());
		List<String> sorted = Arrays.asList("春天的小河", "会议纪要", "用户指南", "欢迎使用豆丁书房", "30岁赚够一辈子的钱");
		// Reloading from SQLite sorts by order, highest first: a at 103, c at 1, b at 0.5, then
		// the help files.
		DocIn.LIST_FILE = DocIn.getFileList(); // as SQLite holds it
		assertEquals(sorted, s.names());
		s.click(R.id.btnEdit).sync();
		assertEquals(103f, doc(a).orderId, 0);
		assertEquals(1f, doc(c).orderId, 0);
		assertEquals(0.5f, doc(b).orderId, 0);
		assertEquals(sorted, s.names());
		s.click(R.id.btnEdit);
		for (DocIn.DocInFile f : DocIn.LIST_FILE)
			f.OrderID = 0f;
		drag(s.list, 1, R.id.main_grabber, 5); // to the end, no order above 0
		// With no order above 0 to halve, the moved row stays at 0.
		assertEquals(0f, DocIn.LIST_FILE.get(4).OrderID, 0);
	}

	@Test
	public void aFreshInstallSeesTheSentShelf() throws Exception {
		ShelfDriver s = shelf();
		s.click(R.id.btnEdit).tap(0, R.id.btnstar).tap(2, R.id.btncbx);
		s.click(R.id.titlebtnDelete);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		s.quiet();
		drag(s.list, 2, R.id.main_grabber, 1);
		s.quiet();
		s.click(R.id.btnEdit).sync();
		assertEquals(new ArrayList<String>(), log());
		assertEquals("c", starred());
		assertTrue(doc(a).deleted);
		assertEquals(103f, doc(b).orderId, 0);

		ShelfDriver fresh = ShelfDriver.freshInstall(user);
		// A new card and database, filled only from the server: b above c, c starred, a gone, then
		// both help files.
		assertEquals(Arrays.asList("用户指南", "会议纪要", "欢迎使用豆丁书房", "30岁赚够一辈子的钱"), fresh.names());
		assertTrue(DocIn.LIST_FILE.get(1).Star);
		assertEquals(1, (int) DocIn.TagTotal(-1));
	}

	private LibraryServer.Doc doc(int invoiceId) {
		for (LibraryServer.Doc d : server.documents(user))
			if (d.invoiceId == invoiceId)
				return d;
		throw new AssertionError("no document " + invoiceId);
	}

	/** The server's starred documents of a, b, c, by letter. */
	private String starred() {
		String s = "";
		for (int id : new int[] { c, b, a })
			if (doc(id).star)
				s += (s.isEmpty() ? "" : " ") + (id == a ? "a" : id == b ? "b" : "c");
		return s;
	}

	/** The action log, oldest first: "action target invoiceid value". */
	static List<String> log() {
		// getProcessLog refills LIST_PROCESS_LOG, which the loop then reads.
		DocIn.getProcessLog();
		List<String> l = new ArrayList<String>();
		for (DocIn.ProcessLog p : DocIn.LIST_PROCESS_LOG)
			l.add(p.mAction + " " + p.Target + " " + p.InvoiceID + " " + p.Value);
		return l;
	}

	/** Drags the row at list position from by its grabber and drops it on the row at position to. */
	static void drag(ListView list, int from, int grabberId, int to) {
		// Only rows on screen can be dragged; the child index is the list position minus the first
		// visible position.
		View g = list.getChildAt(from - list.getFirstVisiblePosition()).findViewById(grabberId);
		int[] l = new int[2], w = new int[2];
		list.getLocationInWindow(l);
		g.getLocationInWindow(w);
		// The grabber's centre in list coordinates: a list at window y 100 and a 40 px grabber at
		// window y 250 give y = 250 − 100 + 20 = 170.
		float x = w[0] - l[0] + g.getWidth() / 2f, y = w[1] - l[1] + g.getHeight() / 2f;
		View target = list.getChildAt(to - list.getFirstVisiblePosition());
		// The drop point is the target row's vertical centre; getTop is already relative to the
		// list.
		float ty = target.getTop() + target.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, (y + ty) / 2, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, ty, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}
}

/** The bookshelf screen as the tests drive it, shown and first synced. */
final class ShelfDriver {
	/**
	 * Field initializers run before the constructor, so the screen is shown and its list found by
	 * the time quiet() waits for the first sync.
	 */
	final ActivityController<ActivityBookshelf> controller = Robolectric.buildActivity(ActivityBookshelf.class).setup();
	final ActivityBookshelf activity = controller.get();
	final ListView list = (ListView) activity.findViewById(R.id.pulllist);
	private Intent started;
	ActivityController<ActivityTags> tags;

	ShelfDriver() {
		quiet();
	}

	/** A new SD card and an empty database, the account logged in again, its shelf shown and synced. */
	static ShelfDriver freshInstall(String user) throws Exception {
		// The new card directory is set before the new SharpSqlite is created, so its database
		// opens there.
		ShadowEnvironment.setExternalStorageDirectory(Files.createTempDirectory("sd"));
		ReflectionHelpers.setStaticField(DocIn.class, "mSqlite", new SharpSqlite());
		DocIn.CurAccount = null;
		DocIn.LIST_TAG.clear();
		DocIn.TAG_FILTER_INVOICEID = 0;
		DocIn.DEVICE_ID = "";
		SharpParam.InitParam(AppTestBase.app(), Robolectric.buildActivity(Activity.class).create().get().getWindow());
		DocIn.CurAccount = new DocIn.Account();
		DocIn.CurAccount.UserName = user;
		DocIn.CurAccount.Password = "secret1";
		assertEquals(0, (int) DocInSync.Login());
		return new ShelfDriver();
	}

	/**
	 * Waits until no task runs: the sync chain keeps the spinner up, a single task keeps refresh
	 * disabled; a task that ends while the chain's log pass still runs hides the spinner early, so
	 * the state must hold for a while.
	 */
	ShelfDriver quiet() {
		View bar = activity.findViewById(R.id.mProgressBar), refresh = activity.findViewById(R.id.btnRefresh);
		// since[0] holds when the idle state was first seen; it goes back to 0 whenever the
		// spinner shows or refresh is disabled.
		long[] since = { 0 };
		AppTestBase.waitFor(() -> {
			if (bar.getVisibility() != View.GONE || !refresh.isEnabled())
				since[0] = 0;
			else if (since[0] == 0)
				since[0] = System.currentTimeMillis();
			// The idle state must last over 400 ms without a break; waitFor still fails the test
			// after 15 s.
			return since[0] > 0 && System.currentTimeMillis() - since[0] > 400;
		});
		return this;
	}

	ShelfDriver click(int id) {
		activity.findViewById(id).performClick();
		// Idling after the click runs what it posted to the main thread before the caller checks
		// anything.
		shadowOf(Looper.getMainLooper()).idle();
		return this;
	}

	/** Clicks a button in the row of a document (list position = index + 1, below the pull-to-refresh header). */
	ShelfDriver tap(int file, int id) {
		row(file + 1).findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return this;
	}

	View row(int position) {
		// Idles first so pending layout has made the rows; a row off screen gives null, since
		// nothing scrolls here.
		shadowOf(Looper.getMainLooper()).idle();
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	List<String> names() {
		List<String> l = new ArrayList<String>();
		for (DocIn.DocInFile f : DocIn.LIST_FILE)
			l.add(f.getName());
		return l;
	}

	/** The next sync, as the refresh button starts it. */
	ShelfDriver sync() {
		return click(R.id.btnRefresh).quiet();
	}

	/** Clicks a button that opens ActivityTags for a result; the shelf goes to the background. */
	ActivityTags tags(int button) {
		click(button);
		started = shadowOf(activity).getNextStartedActivityForResult().intent;
		// Paused and stopped, as the system does while another activity covers the shelf.
		controller.pause().stop();
		tags = Robolectric.buildActivity(ActivityTags.class, started).setup();
		return tags.get();
	}

	/** Brings the shelf back with the result the finished ActivityTags set. */
	void back(ActivityTags t) {
		controller.restart();
		// The result is delivered between restart and resume, the order in which Android calls
		// onActivityResult.
		shadowOf(activity).receiveResult(started, shadowOf(t).getResultCode(), shadowOf(t).getResultIntent());
		controller.resume();
		quiet();
	}
}
