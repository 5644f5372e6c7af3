/*
 * Drives ActivityTags from the bookshelf through ShelfDriver: filtering, creating, renaming,
 * reordering and deleting tags, moving a document to a tag, and what the next sync sends. shelf()
 * registers an account and puts three documents and two tags on the server before the driver opens
 * the shelf. EditTest.log shows the pending change log, which must be empty after a sync that
 * reached the server. Pointing DocIn.URL_UPDATE at port 1 keeps entries in the log until
 * restoreServer points it back. The list helpers idle the main looper first, so the rows exist
 * before they are read or clicked.
 */
package com.pelvetor.mobile;

import static com.pelvetor.mobile.EditTest.drag;
import static com.pelvetor.mobile.EditTest.log;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvetor.library.DocIn;
import com.pelvetor.stub.LibraryServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Tags, from the bookshelf's tag button, and what the next sync sends of them. */
public class TagsTest extends AppTestBase {
	private String user;
	/** Invoice ids of the documents: a in 小说, b and c in 工作; the shelf lists c, b, a, then two help files. */
	private int a, b, c;
	/**
	 * Server ids of the two tags shelf() makes.
	 */
	private int novels, work;

	private ShelfDriver shelf(String... moreTags) {
		user = registerAccount();
		a = server.addToShelf(user, 1001);
		b = server.addToShelf(user, 1002);
		c = server.addToShelf(user, 1003);
		novels = server.addTag(user, "小说", a);
		work = server.addTag(user, "工作", b, c);
		// Extra tags are made with no documents.
		for (String t : moreTags)
			server.addTag(user, t);
		return new ShelfDriver();
	}

	@After
	public void restoreServer() {
		// Also called mid-test to bring the update address back online.
		DocIn.URL_UPDATE = DocIn.URL_PREFIX + "app/update";
	}

	@Test
	public void filterShowsFixedThenOwnTagsAndFiltersTheShelf() {
		ShelfDriver s = shelf();
		ActivityTags t = s.tags(R.id.btnTag);
		// Fixed rows come first, then the own tags with their counts. The uncategorized count is 5
		// documents minus the 3 tagged ones, which is 2.
		assertEquals("全部(5)\n星标(0)\n未分类(2)\n小说(1)\n工作(2)\n", texts(list(t)));
		// Tapping a tag sets the filter and finishes the screen.
		tap(t, 4);
		assertTrue(t.isFinishing());
		s.back(t);
		assertEquals("工作(2)", s.text(R.id.btnTag));
		assertEquals(Arrays.asList("会议纪要", "用户指南"), s.names());

		t = s.tags(R.id.btnTag);
		// The tag in use shows the filter mark.
		assertEquals(View.VISIBLE, holder(t, 4).filter.getVisibility());
		tap(t, 2);
		s.back(t);
		assertEquals("未分类(2)", s.text(R.id.btnTag));
		assertEquals(Arrays.asList("欢迎使用豆丁书房", "30岁赚够一辈子的钱"), s.names());

		t = s.tags(R.id.btnTag);
		tap(t, 0);
		s.back(t);
		// With the first fixed row chosen, the button shows the shelf's label rather than that
		// row's name.
		assertEquals("书房(5)", s.text(R.id.btnTag));
		assertEquals(5, s.names().size());
	}

	@Test
	public void newTagChecksItsNameAndReachesTheServer() {
		ShelfDriver s = shelf();
		ActivityTags t = s.tags(R.id.btnTag);
		newTag(t, "旅行");
		s.tags.pause().resume(); // e.g. the screen was off a while
		// A name with a slash is rejected with the invalid-name dialog.
		newTag(t, "a/b");
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(t.getString(R.string.Tag_INVALID_Name_Title), shadowOf(d).getTitle().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		newTag(t, "小说");
		d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(t.getString(R.string.err_msg_tag_duplicated), shadowOf(d).getMessage().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // 是: the name dialog again
		idle();
		d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertEquals("小说", ((EditText) d.findViewById(R.id.tagname_new)).getText().toString());
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// A twelve-character name is cut to ten, and an empty name adds nothing, as the list below
		// shows.
		newTag(t, "一二三四五六七八九十百千");
		newTag(t, "");
		assertEquals("全部(5)\n星标(0)\n未分类(2)\n小说(1)\n工作(2)\n旅行(0)\n一二三四五六七八九十(0)\n", texts(list(t)));
		List<String> logged = log();
		assertEquals(2, logged.size());
		// Until a sync gives them server ids, new tags are logged with negative local ids.
		assertTrue(logged.get(0), logged.get(0).matches("2 tag -1\\d\\d 旅行"));
		assertTrue(logged.get(1), logged.get(1).matches("2 tag -1\\d\\d 一二三四五六七八九十"));

		t.findViewById(R.id.btnConfirm).performClick();
		s.back(t);
		// Confirming and returning sends the log; the new tags then carry the server's ids at list
		// positions 5 and 6, after the three fixed rows and two own tags.
		assertEquals(new ArrayList<String>(), log());
		List<LibraryServer.Tag> tags = server.tags(user);
		assertEquals(4, tags.size());
		assertEquals("旅行", tags.get(2).name);
		assertEquals("一二三四五六七八九十", tags.get(3).name);
		assertEquals(tags.get(2).id, (int) DocIn.LIST_TAG.get(5).InvoiceID);
		assertEquals(tags.get(3).id, (int) DocIn.LIST_TAG.get(6).InvoiceID);
	}

	@Test
	public void editModeRenamesDragsAndDeletesOwnTagsOnly() {
		ShelfDriver s = shelf("旅行");
		// The third server tag is the extra one made by shelf().
		int trips = server.tags(user).get(2).id;
		ActivityTags t = s.tags(R.id.btnTag);
		t.findViewById(R.id.btnEdit).performClick();
		idle();
		// In edit mode the fixed rows show neither a select mark nor a grabber.
		for (int p = 0; p < 3; p++) {
			assertEquals(View.INVISIBLE, holder(t, p).selected.getVisibility());
			assertEquals(View.GONE, holder(t, p).grabber.getVisibility());
		}
		// Tapping a fixed row opens no rename dialog, and dragging one logs nothing.
		tap(t, 1);
		assertNull(ShadowDialog.getLatestDialog());
		drag(list(t), 0, R.id.grabber, 4);
		assertEquals(new ArrayList<String>(), log());

		// Renaming to an existing tag's name is refused as a duplicate.
		rename(t, 3, "工作");
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(t.getString(R.string.err_msg_tag_duplicated), shadowOf(d).getMessage().toString());
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		rename(t, 3, "a:b");
		d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(t.getString(R.string.Tag_INVALID_Name_Title), shadowOf(d).getTitle().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		rename(t, 3, "故事");
		tap(t, 4); // another tag's rename names that tag
		d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(t.getString(R.string.Tag_Edit_Name_Title, "工作"), ((TextView) d.findViewById(R.id.titleeditview)).getText().toString());
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		drag(list(t), 5, R.id.grabber, 0); // dropped on a fixed tag: lands on the first own place
		// The drag and the earlier rename are logged asynchronously, so the test waits for both
		// entries.
		waitFor(() -> log().size() == 2);

		holder(t, 5).selected.performClick();
		idle();
		drag(list(t), 4, R.id.grabber, 3); // no drag while a tag is selected
		holder(t, 5).delete.performClick();
		t.findViewById(R.id.btnEdit).performClick();
		// Deleting the tag leaves its two documents uncategorized, so 2 + 2 = 4.
		assertEquals("全部(5)\n星标(0)\n未分类(4)\n旅行(0)\n故事(1)\n", texts(list(t)));
		assertEquals(Arrays.asList("1 tag " + novels + " 故事", "3 tag " + trips + "," + novels + "," + work + ", 1,2,3,",
				"0 tag " + work + " "), log());

		t.findViewById(R.id.btnConfirm).performClick();
		s.back(t);
		assertEquals(new ArrayList<String>(), log());
		List<LibraryServer.Tag> tags = server.tags(user);
		tags.sort((x, y) -> x.orderId - y.orderId);
		assertEquals(2, tags.size());
		assertEquals("旅行 1, 故事 2", tags.get(0).name + " " + tags.get(0).orderId + ", " + tags.get(1).name + " " + tags.get(1).orderId);
		// No document is deleted, and every document except a has lost its tag.
		for (LibraryServer.Doc x : server.documents(user))
			assertFalse(x.deleted || x.invoiceId != a && x.pid != 0);
		assertEquals(5, s.names().size());
		assertEquals(4, (int) DocIn.TagTotal(-2));
	}

	@Test
	public void tagMadeOfflineGetsTheServerIdEverywhere() throws Exception {
		ShelfDriver s = shelf();
		// Port 1 is unreachable, so syncs fail and the log is kept.
		DocIn.URL_UPDATE = "http://127.0.0.1:1/app/update";
		ActivityTags t = s.tags(R.id.btnTag);
		newTag(t, "离线");
		t.findViewById(R.id.btnEdit).performClick();
		idle();
		drag(list(t), 5, R.id.grabber, 3);
		waitFor(() -> log().size() == 2);
		rename(t, 3, "离线书");
		t.findViewById(R.id.btnConfirm).performClick();
		s.back(t);

		// Selects the first listed document (c) in edit mode, then opens the move screen.
		s.click(R.id.btnEdit).tap(0, R.id.btncbx);
		ActivityTags m = s.tags(R.id.titlebtnMove);
		// Found by name, because the tag's position in the move list is not fixed.
		for (int i = 0; i < m.Move_LIST_TAG.size(); i++)
			if (m.Move_LIST_TAG.get(i).getName().equals("离线书"))
				tap(m, i);
		s.back(m);
		// The filter now holds the tag's local id.
		int local = DocIn.TAG_FILTER_INVOICEID;
		assertTrue("" + local, local <= -101);
		List<String> kept = Arrays.asList("2 tag " + local + " 离线", "3 tag " + local + "," + novels + "," + work + ", 1,2,3,",
				"1 tag " + local + " 离线书", "4 file " + c + " " + local);
		assertEquals(kept, log());
		// An offline sync leaves every entry in place.
		s.sync();
		assertEquals(kept, log());

		restoreServer();
		// Online, the log is replayed, and the server's id replaces the local id in c's parent,
		// the filter, LIST_TAG and the file list.
		s.sync();
		assertEquals(new ArrayList<String>(), log());
		LibraryServer.Tag made = server.tags(user).get(2);
		// Order 1, because the tag was dragged to the first own place.
		assertEquals("离线书 1", made.name + " " + made.orderId);
		assertEquals(made.id, doc(c).pid);
		assertEquals(made.id, DocIn.TAG_FILTER_INVOICEID);
		assertEquals(made.id, (int) DocIn.LIST_TAG.get(3).InvoiceID);
		assertEquals(Arrays.asList("会议纪要"), s.names());
		assertEquals(made.id, (int) DocIn.getFileList().get(0).ParentID);
		assertEquals("离线书(1)", s.text(R.id.btnTag));

		// A fresh install rebuilds the tags from the server alone: c now counts under the new tag,
		// leaving one document in the second tag.
		ShelfDriver.freshInstall(user);
		String tags = "";
		for (DocIn.BookshelfTag x : DocIn.LIST_TAG)
			tags += x.getName() + "(" + x.Total + ") ";
		assertEquals("全部(5) 星标(0) 未分类(2) 离线书(1) 小说(1) 工作(1) ", tags);
	}

	@Test
	public void deletingATagMadeOfflineTakesBackItsLog() {
		ShelfDriver s = shelf();
		DocIn.URL_UPDATE = "http://127.0.0.1:1/app/update";
		ActivityTags t = s.tags(R.id.btnTag);
		newTag(t, "离线");
		t.findViewById(R.id.btnConfirm).performClick();
		s.back(t);
		s.click(R.id.btnEdit).tap(0, R.id.btncbx);
		t = s.tags(R.id.titlebtnMove);
		tap(t, 2);
		s.back(t);
		int local = DocIn.TAG_FILTER_INVOICEID;

		t = s.tags(R.id.btnTag);
		t.findViewById(R.id.btnEdit).performClick();
		idle();
		drag(list(t), 5, R.id.grabber, 3);
		// Now three entries, because the earlier move is also pending.
		waitFor(() -> log().size() == 3);
		holder(t, 3).selected.performClick();
		idle();
		holder(t, 3).delete.performClick();
		t.findViewById(R.id.btnConfirm).performClick();
		s.back(t);
		// Deleting the offline tag also drops its create and rename entries; what stays is c's
		// move back to 0 and the server tags' new order.
		assertEquals(Arrays.asList("4 file " + c + " 0", "3 tag " + novels + "," + work + ", 2,3,"), log());
		// With the filtered tag gone, the shelf shows all documents again.
		assertEquals("书房(5)", s.text(R.id.btnTag));

		restoreServer();
		s.sync();
		assertEquals(new ArrayList<String>(), log());
		assertEquals(2, server.tags(user).size());
		assertEquals(0, doc(c).pid);
		assertEquals(work, doc(b).pid);
		assertTrue(local <= -101);

		DocIn.URL_UPDATE = "http://127.0.0.1:1/app/update";
		s.click(R.id.btnEdit).tap(1, R.id.btncbx); // b from 工作 to the server's 小说, then 小说 deleted
		t = s.tags(R.id.titlebtnMove);
		tap(t, 0);
		s.back(t);
		t = s.tags(R.id.btnTag);
		t.findViewById(R.id.btnEdit).performClick();
		idle();
		holder(t, 3).selected.performClick();
		idle();
		holder(t, 3).delete.performClick();
		t.findViewById(R.id.btnConfirm).performClick();
		s.back(t);
		restoreServer();
		s.sync();
		assertEquals(new ArrayList<String>(), log());
		// b's tag was deleted offline, so after the sync b has no parent.
		assertEquals(0, doc(b).pid);
		assertEquals(0, (int) DocIn.TagTotal(work));

		s.click(R.id.btnEdit).tap(0, R.id.btncbx); // c to 工作, the filter then
		t = s.tags(R.id.titlebtnMove);
		tap(t, 0);
		s.back(t);
		s.click(R.id.btnEdit).tap(0, R.id.btncbx);
		t = s.tags(R.id.titlebtnMove); // 工作 first here, and deleted
		t.findViewById(R.id.btnEdit).performClick();
		idle();
		holder(t, 0).selected.performClick();
		idle();
		holder(t, 0).delete.performClick();
		// Deleting the tag in use from the move screen resets the filter to 0 and marks the first
		// row as the filter.
		assertEquals(0, DocIn.TAG_FILTER_INVOICEID);
		assertTrue(DocIn.LIST_TAG.get(0).Filter);
	}

	private LibraryServer.Doc doc(int invoiceId) {
		for (LibraryServer.Doc d : server.documents(user))
			if (d.invoiceId == invoiceId)
				return d;
		// Fails when the server has no document with that invoice id.
		throw new AssertionError("no document " + invoiceId);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ListView list(ActivityTags t) {
		idle();
		return (ListView) t.findViewById(R.id.mlist);
	}

	private static ActivityTags.TagAdapter.ViewHolder holder(ActivityTags t, int position) {
		// Rows are read by child position, which matches list position while every row is visible.
		return (ActivityTags.TagAdapter.ViewHolder) list(t).getChildAt(position).getTag();
	}

	private static void tap(ActivityTags t, int position) {
		ListView l = list(t);
		// The position also serves as the item id.
		l.performItemClick(l.getChildAt(position), position, position);
		idle();
	}

	private static void newTag(ActivityTags t, String name) {
		t.findViewById(R.id.btnNew).performClick();
		idle();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.tagname_new)).setText(name);
		// The positive button submits the name; any check dialog it raises is left for the caller.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static void rename(ActivityTags t, int position, String name) {
		// Tapping a row in edit mode opens its rename dialog.
		tap(t, position);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.tagname_edit)).setText(name);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}
}
