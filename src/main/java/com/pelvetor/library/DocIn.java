/*
 * Keeps the bookshelf's shared in-memory state (current account, file and tag lists,
 * pending-operation log) in static fields and mirrors it to local SQLite tables: account,
 * filelist, bookshelftag and processlog. Server ids are positive. Help files use -1 and -2, and
 * tags created offline get -100 minus their row id, so "InvoiceID > 0" separates synced items from
 * local ones throughout. Offline edits write the row and append a processlog entry.
 * Process_InsertTag_CallBack and fixSortLog later rewrite those entries once the server assigns
 * real ids. Every query is scoped to CurAccount, so most methods return early when no account is
 * current.
 */
package com.pelvetor.library;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.pelvetor.mobile.CallWps;
import com.pelvetor.mobile.R;
import com.welrirel.library.L;
import com.welrirel.library.SharpParam;
import com.welrirel.library.SharpSqlite;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 书房的数据模型与本地存储（SQLite）
 *
 */

public class DocIn {

	// 服务器地址
	public static String URL_PREFIX = System.getProperty("pelvetor.server", "http://www.pelvetor.com/");
	/**
	 * These URLs are joined once, when the class loads, so changing URL_PREFIX afterwards does not
	 * change them.
	 */
	public static String URL_VERSION_CHECK = URL_PREFIX + "app/version";
	public static String URL_REG = URL_PREFIX + "app/register";
	public static String URL_GET_LIST = URL_PREFIX + "app/list";
	public static String URL_GET_INFO = URL_PREFIX + "app/detail";
	public static String URL_UPDATE = URL_PREFIX + "app/update";
	public static String URL_READ_STAT = URL_PREFIX + "app/readstat";
	public static String URL_REPORT_TRACE = URL_PREFIX + "app/trace";
	public static String URL_OAUTH_RENREN = URL_PREFIX + "app/oauth/renren";
	public static String URL_OAUTH_SINA_WEIBO = URL_PREFIX + "app/oauth/sina";
	public static String URL_OAUTH_QQZONE = URL_PREFIX + "app/oauth/qq";
	public static String URL_DOWN_APP = "";

	/**
	 * This is set by getCurAccount and the save methods and cleared by UnBindAccount. Nearly every
	 * data method returns early while it is null.
	 */
	public static Account CurAccount = null;

	public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public static String SDCARD_FOLDER = "";
	/**
	 * Used as a plain string prefix, so it must end with a path separator. getFilePath appends
	 * "accountId/invoiceId.ext" to it.
	 */
	public static String BOOKSHELF_FOLDER = "";
	public static String BOOKSHELF_CACHE_FOLDER = "";
	/**
	 * Cached by getDeviceID and SetDeviceID, and persisted in the .deviceid file under
	 * BOOKSHELF_CACHE_FOLDER.
	 */
	public static String DEVICE_ID = "";

	public static int EXECUTOR_NUM = 3;
	public static int TAG_FILTER_INVOICEID = 0;   // 0 全部, -1 星标, -2 未分类, 其它为标签
	public static int RETURN_TOTAL = 0;

	public static boolean FILE_EDIT_MODE = false;
	public static boolean FILE_SHOW_THUMB = false;
	public static boolean BOOKSHELF_ON_SCROLL = false;
	public static boolean catchExceptionFlag = false;

	/**
	 * This is the list being displayed. LIST_FILE_DOWNLOAD is a staging list from the server that
	 * saveFileList merges into the database.
	 */
	public static List<DocInFile> LIST_FILE = new ArrayList<DocInFile>();
	public static List<DocInFile> LIST_FILE_DOWNLOAD = new ArrayList<DocInFile>();
	/**
	 * The first three entries are always the built-in filters "all", "starred" and
	 * "uncategorized", created by getTagList. Process_SortTag therefore starts at index 3.
	 */
	public static List<BookshelfTag> LIST_TAG = new ArrayList<BookshelfTag>();
	public static List<BookshelfTag> LIST_TAG_DOWNLOAD = new ArrayList<BookshelfTag>();
	public static List<ProcessLog> LIST_PROCESS_LOG = new ArrayList<ProcessLog>();
	/**
	 * Snapshots that run parallel to LIST_FILE, index for index. Process_UpdateStar and
	 * Process_UpdateParentID compare against them to find which files the user changed.
	 */
	public static List<Boolean> STAR_STATE = new ArrayList<Boolean>();
	public static List<Integer> PARENTID_STATE = new ArrayList<Integer>();

	/**
	 * A single shared helper, always reached through the synchronized db().
	 */
	private static SharpSqlite mSqlite = new SharpSqlite();

	/**
	 * One row of the account table. Channel 0 means a normal account.
	 */
	public static class Account {
		public Integer ID;
		public String UserName, Password, Email;
		public Date SyncTime;
		public Boolean OfflineMode = false;
		public Integer Channel = 0;   // 1 人人, 2 新浪微博, 3 QQ空间
		public String Channel_ID, Access_Token, Token_Secret, Veri_Code, Session_Key;
		public Boolean CreateHelpFile = false;

		/**
		 * Sends the field through DES.encrypt, so a null UserName gives "" because encrypt catches
		 * the failure.
		 */
		public String getDesUserName() {
			return DES.encrypt(UserName);
		}

		public String getDesPassword() {
			return DES.encrypt(Password);
		}

		public String getChannelUserName() {
			// A null Channel is treated as 0, which returns the bare UserName.
			switch (Channel == null ? 0 : Channel) {
			case 1:
				return text(R.string.Account_RenRen, "人人网") + ":" + UserName;
			case 2:
				return text(R.string.Account_SinaWeibo, "新浪微博") + ":" + UserName;
			case 3:
				return text(R.string.Account_QQZone, "QQ空间") + ":" + UserName;
			default:
				return UserName;
			}
		}
	}

	/**
	 * One filelist row as shown on the shelf. InvoiceID is the server id and ParentID is the tag's
	 * InvoiceID, with 0 meaning uncategorized.
	 */
	public static class DocInFile {
		public Integer ID = 0, InvoiceID = 0, ParentID = 0, Type = 0;
		public String key = "", Extention = "", URL_Thumb = "", URL_File = "";
		public Date ModifyDate = new Date(0);
		public Float OrderID = 0f;
		public Boolean Star = false, Delete = false, isDownloaded = false, isDownloading = false, Selected = false;
		private String name = "";

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public Boolean FileExist() {
			// False whenever no account is current, because the path depends on the account id.
			return CurAccount != null && new File(getFilePath(CurAccount.ID, InvoiceID, Extention)).exists();
		}

		// 用系统中的程序打开已下载的文档
		public void openFile() {
			if (CurAccount == null)
				return;
			Context ctx = SharpParam.mContext;
			String ext = Extention == null ? "" : Extention.toLowerCase();
			String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(new File(getFilePath(CurAccount.ID, InvoiceID, Extention))), mime == null ? "*/*" : mime);
			// doc, docx, xls, xlsx, ppt and pptx go to CallWps instead when wpsInstalled finds no
			// matching package. That replacement intent carries no file data.
			if (ext.matches("docx?|xlsx?|pptx?") && !wpsInstalled(ctx))
				intent = new Intent(ctx, CallWps.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				ctx.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(ctx, "没有找到可以打开此文档的程序", Toast.LENGTH_SHORT).show();
			}
			// Read statistics are reported only for server documents. Help files with negative ids
			// are skipped.
			if (InvoiceID > 0)
				DocInProcess.ReadStat(InvoiceID);
		}
	}

	/**
	 * A tag row. InvoiceID is 0, -1 or -2 for the built-ins, the server id when synced, or -100
	 * minus the row id for a tag created offline.
	 */
	public static class BookshelfTag {
		public Integer ID = 0, InvoiceID = 0, OrderID = 0, Total = 0;
		public Date ModifyDate = new Date();
		public Boolean Filter = false, Selected = false;
		private String name = "";

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
	}

	public static class ProcessInfo {
		public String LogInfo;
		public int ProcessBarValue, ProcessBarSecondValue;
	}

	public static class ProcessCategories {
		public String INVOICEID_LIST = "", VALUE = "", PROCESS_ID_LIST = "";
		public int action;
	}

	public static class ProcessLog {
		public Integer ID;
		/**
		 * The processlog action codes. Target is "file" or "tag".
		 */
		public int mAction;   // 0 delete, 1 rename, 2 createfolder, 3 sort, 4 move, 5 star, 6 docsort
		public String Target, InvoiceID, Value;
	}

	public static class Result {
		public Integer Retcode = 0, Orderid = 0, Invoiceid = 0;
		public Date Operatetime;
	}

	public static class Thumb {
		public Bitmap thumbBitmap;
		public String thumbURL = "";
	}

	public interface ViewListener {
		public void onClick(int index);

		public void onSelected(int index);
	}

	/**
	 * 协议加密：DES/ECB/PKCS5Padding，密文为大写十六进制
	 */
	public static class DES {
		/**
		 * A new Cipher is created on every call, so encrypt and decrypt share no cipher state. The
		 * 8-byte ASCII string forms the DES key.
		 */
		private static Cipher cipher(int mode) throws Exception {
			Cipher c = Cipher.getInstance("DES/ECB/PKCS5Padding");
			c.init(mode, new SecretKeySpec("pelvetor".getBytes("US-ASCII"), "DES"));
			return c;
		}

		public static String encrypt(String s) {
			try {
				StringBuilder sb = new StringBuilder();
				// Each byte becomes two uppercase hex digits. A 3-byte input pads to one 8-byte
				// block and yields 16 characters. Any failure, including a null input, yields "".
				for (byte b : cipher(Cipher.ENCRYPT_MODE).doFinal(s.getBytes("UTF-8")))
					sb.append(String.format("%02X", b & 0xff));
				return sb.toString();
			} catch (Exception e) {
				return "";
			}
		}

		public static String decrypt(String s) {
			try {
				byte[] b = new byte[s.length() / 2];
				// Odd-length input gives "". Bad hex digits or a padding error fall through to the
				// catch, which also gives "".
				if (s.length() % 2 != 0)
					return "";
				for (int i = 0; i < b.length; i++)
					b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
				return new String(cipher(Cipher.DECRYPT_MODE).doFinal(b), "UTF-8");
			} catch (Exception e) {
				return "";
			}
		}
	}

	// ---------------------------------------------------------------- 帐号

	public static Account getCurAccount() {
		// Takes the first row flagged current and sets CurAccount to it, or to null when there is
		// none.
		Cursor c = db().query("account", null, "[current]=?", args(1), null, null, null);
		Account account = null;
		if (c.moveToFirst())
			account = fillAccount(new Account(), c);
		c.close();
		CurAccount = account;
		return CurAccount;
	}

	public static void saveCurAccount(String Email, String UserName, String Password) {
		// Reuses the existing CurAccount object so other references to it see the refreshed
		// fields.
		Account account = CurAccount == null ? new Account() : CurAccount;
		CurAccount = saveAccount(account, Email, UserName, Password, new ContentValues());
	}

	public static void saveOAuthAccount(Integer Channel, String ChannelId, String Token, String TokenSecret, String VerCode, String SessionKey, String UserName, String Password) {
		// Channel fields go into the row through cv. A fresh Account is always used, so the
		// previous CurAccount object is left unchanged.
		ContentValues cv = new ContentValues();
		cv.put("channel", Channel);
		cv.put("channelid", ChannelId);
		cv.put("accesstoken", Token);
		cv.put("token_secret", TokenSecret);
		cv.put("vericode", VerCode);
		cv.put("sessionkey", SessionKey);
		CurAccount = saveAccount(new Account(), null, UserName, Password, cv);
	}

	// 按用户名保存（更新或新建）帐号并设为当前帐号
	private static Account saveAccount(Account account, String Email, String UserName, String Password, ContentValues cv) {
		SharpSqlite s = db();
		// Null password or email leaves the stored value untouched on update.
		if (Password != null)
			cv.put("password", Password);
		if (Email != null)
			cv.put("email", Email);
		cv.put("[current]", 1);
		Integer id = null;
		// Accounts are matched by user name. With duplicates, the lowest id wins.
		Cursor c = s.query("account", new String[] { "id" }, "username=?", args(UserName), null, null, "id");
		if (c.moveToFirst())
			id = c.getInt(0);
		c.close();
		// New rows start with no help files and channel 0 unless the OAuth path supplied a
		// channel.
		if (id == null) {
			cv.put("username", UserName);
			cv.put("createhelpfile", 0);
			if (!cv.containsKey("channel"))
				cv.put("channel", 0);
			id = (int) s.insert("account", null, cv);
		} else
			s.update("account", cv, "id=?", args(id));
		ContentValues cv0 = new ContentValues();
		cv0.put("[current]", 0);
		// Clearing the flag on every other row keeps exactly one account current.
		s.update("account", cv0, "id<>?", args(id));
		// Re-reads the row so the returned object matches what was stored, including id and sync
		// time.
		c = s.query("account", null, "id=?", args(id), null, null, null);
		if (c.moveToFirst())
			fillAccount(account, c);
		c.close();
		L.l("saveAccount: " + UserName + " id=" + id);
		return account;
	}

	private static Account fillAccount(Account t, Cursor c) {
		t.ID = getInt(c, "id");
		t.UserName = getStr(c, "username");
		t.Password = getStr(c, "password");
		t.Email = getStr(c, "email");
		long sync = getLong(c, "synctime");
		// A stored 0 or NULL means the account has never synced.
		t.SyncTime = sync == 0 ? null : new Date(sync);
		t.CreateHelpFile = getInt(c, "createhelpfile") == 1;
		t.Channel = getInt(c, "channel");
		t.Channel_ID = getStr(c, "channelid");
		t.Access_Token = getStr(c, "accesstoken");
		t.Token_Secret = getStr(c, "token_secret");
		t.Veri_Code = getStr(c, "vericode");
		t.Session_Key = getStr(c, "sessionkey");
		return t;
	}

	public static void UnBindAccount() {
		ContentValues cv = new ContentValues();
		cv.put("[current]", 0);
		// Only the current flag is cleared. Rows, files and logs for the account stay on disk.
		db().update("account", cv, "[current]=?", args(1));
		CurAccount = null;
		LIST_FILE.clear();
		LIST_TAG.clear();
		TAG_FILTER_INVOICEID = 0;
	}

	public static void syncAccount(Date SyncTime) {
		if (CurAccount == null)
			return;
		ContentValues cv = new ContentValues();
		// Stored as epoch milliseconds. fillAccount reads them back and maps 0 to null.
		cv.put("synctime", SyncTime.getTime());
		db().update("account", cv, "id=?", args(CurAccount.ID));
		CurAccount.SyncTime = SyncTime;
	}

	// ---------------------------------------------------------------- 设备号

	public static String getDeviceID() {
		try {
			File f = new File(BOOKSHELF_CACHE_FOLDER + ".deviceid");
			// Reads the whole file, whose size was taken up front, looping because read may return
			// fewer bytes. A missing or unreadable file yields "".
			byte[] b = new byte[(int) f.length()];
			InputStream in = new FileInputStream(f);
			int n = 0, r;
			while (n < b.length && (r = in.read(b, n, b.length - n)) > 0)
				n += r;
			in.close();
			DEVICE_ID = new String(b, 0, n, "UTF-8").trim();
		} catch (Exception e) {
			DEVICE_ID = "";
		}
		return DEVICE_ID;
	}

	public static void SetDeviceID(String id) {
		// A null id is stored as "". The folder is created first so the write can succeed on first
		// use.
		DEVICE_ID = id == null ? "" : id.trim();
		try {
			new File(BOOKSHELF_CACHE_FOLDER).mkdirs();
			OutputStream out = new FileOutputStream(BOOKSHELF_CACHE_FOLDER + ".deviceid");
			out.write(DEVICE_ID.getBytes("UTF-8"));
			out.close();
		} catch (Exception e) {
			L.l("SetDeviceID error: " + e);
		}
	}

	// ---------------------------------------------------------------- 文档

	public static String getFilePath(Integer accountId, Integer invoiceId, String ext) {
		// For example, account 7, invoice 123 and "pdf" give BOOKSHELF_FOLDER + "7/123.pdf".
		return BOOKSHELF_FOLDER + accountId + "/" + invoiceId + "." + ext;
	}

	public static List<DocInFile> getFileList() {
		List<DocInFile> list = new ArrayList<DocInFile>();
		if (CurAccount == null || CurAccount.ID == null)
			return list;
		Cursor c = queryFiles(new String[] { "id", "invoiceid", "parentid", "type", "extention", "name", "modifydate", "orderid", "star", "isdown", "url_thumb" },
				TAG_FILTER_INVOICEID, "orderid DESC, id");
		while (c.moveToNext()) {
			DocInFile f = new DocInFile();
			f.ID = getInt(c, "id");
			f.InvoiceID = getInt(c, "invoiceid");
			f.ParentID = getInt(c, "parentid");
			f.Type = getInt(c, "type");
			f.Extention = getStr(c, "extention");
			f.setName(getStr(c, "name"));
			f.ModifyDate = new Date(getLong(c, "modifydate"));
			f.OrderID = c.getFloat(c.getColumnIndex("orderid"));
			f.Star = getInt(c, "star") == 1;
			f.isDownloaded = getInt(c, "isdown") == 1;
			f.URL_Thumb = getStr(c, "url_thumb");
			list.add(f);
		}
		c.close();
		return list;
	}

	// 当前帐号的文档，按标签过滤：0 全部, -1 星标, -2 未分类, 其它为该标签下
	private static Cursor queryFiles(String[] columns, Integer tag, String orderBy) {
		String where = "accountid=?";
		String[] args = args(CurAccount.ID);
		// Tag 0 adds no condition. For -1 the argument becomes 1 on star. For -2 it becomes 0 on
		// parentid, meaning uncategorized. Any other value is matched as parentid.
		if (tag != 0) {
			where += tag == -1 ? " and star=?" : " and parentid=?";
			args = args(CurAccount.ID, tag == -1 ? 1 : tag == -2 ? 0 : tag);
		}
		return db().query("filelist", columns, where, args, null, null, orderBy);
	}

	public static Integer TagTotal(Integer invoiceid) {
		if (CurAccount == null || CurAccount.ID == null)
			return 0;
		// Counts with the same filter used for the list, so totals match what the list would show.
		Cursor c = queryFiles(new String[] { "count(*)" }, invoiceid, null);
		int total = c.moveToFirst() ? c.getInt(0) : 0;
		c.close();
		return total;
	}

	// 把服务器返回的文档列表合并进本地
	public static void saveFileList() {
		if (CurAccount == null)
			return;
		SharpSqlite s = db();
		SQLiteDatabase d = s.mSQLiteDatabase;
		// The whole merge commits or rolls back together. endTransaction in finally rolls back if
		// an exception leaves the success flag unset.
		d.beginTransaction();
		try {
			for (DocInFile f : LIST_FILE_DOWNLOAD) {
				Cursor c = s.query("filelist", new String[] { "extention" }, "accountid=? and invoiceid=?", args(CurAccount.ID, f.InvoiceID), null, null, null);
				boolean exist = c.moveToFirst();
				// The extension already stored is preferred because the local file was saved under
				// it. Deletion needs that path even if the server reports a new extension.
				String ext = exist ? getStr(c, "extention") : f.Extention;
				c.close();
				if (f.Delete) {
					// A deletion for a document not stored locally is simply skipped.
					if (exist)
						deleteFile(f.InvoiceID, ext);
					continue;
				}
				ContentValues cv = new ContentValues();
				cv.put("name", f.getName());
				cv.put("extention", f.Extention);
				cv.put("orderid", f.OrderID == null ? 0f : f.OrderID);
				cv.put("parentid", f.ParentID == null ? 0 : f.ParentID);
				cv.put("star", f.Star ? 1 : 0);
				cv.put("modifydate", f.ModifyDate == null ? 0 : f.ModifyDate.getTime());
				cv.put("type", f.Type);
				cv.put("url_thumb", f.URL_Thumb);
				// Updates leave isdown and the thumb blob alone, so download state and cached
				// thumbnails survive a refresh.
				if (exist)
					s.update("filelist", cv, "accountid=? and invoiceid=?", args(CurAccount.ID, f.InvoiceID));
				else {
					cv.put("accountid", CurAccount.ID);
					cv.put("invoiceid", f.InvoiceID);
					cv.put("isdown", 0);
					s.insert("filelist", null, cv);
				}
			}
			d.setTransactionSuccessful();
		} finally {
			d.endTransaction();
		}
	}

	// 删除文档记录及已下载的文件
	private static void deleteFile(Integer invoiceid, String ext) {
		db().delete("filelist", "accountid=? and invoiceid=?", args(CurAccount.ID, invoiceid));
		File f = new File(getFilePath(CurAccount.ID, invoiceid, ext));
		if (f.exists())
			f.delete();
	}

	public static void saveFileDownloadState(Integer invoiceid, Boolean isDownloaded) {
		if (CurAccount == null)
			return;
		ContentValues cv = new ContentValues();
		cv.put("isdown", isDownloaded ? 1 : 0);
		db().update("filelist", cv, "accountid=? and invoiceid=?", args(CurAccount.ID, invoiceid));
	}

	public static void saveFileThumb(Integer invoiceid, Bitmap bitmap) {
		if (CurAccount == null || bitmap == null)
			return;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Stored as a lossless PNG blob. A null bitmap returns early.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		ContentValues cv = new ContentValues();
		cv.put("thumb", out.toByteArray());
		db().update("filelist", cv, "accountid=? and invoiceid=?", args(CurAccount.ID, invoiceid));
	}

	public static Thumb getFileThumb(Integer invoiceid) {
		Thumb t = new Thumb();
		if (CurAccount == null)
			return t;
		Cursor c = db().query("filelist", new String[] { "thumb", "url_thumb" }, "accountid=? and invoiceid=?", args(CurAccount.ID, invoiceid), null, null, null);
		if (c.moveToFirst()) {
			// A NULL or empty blob leaves thumbBitmap null. A missing row returns a Thumb with
			// only the default empty URL.
			byte[] b = c.isNull(0) ? null : c.getBlob(0);
			if (b != null && b.length > 0)
				t.thumbBitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
			t.thumbURL = getStr(c, "url_thumb");
		}
		c.close();
		return t;
	}

	// 每个帐号第一次同步后放入两个帮助文档
	public static void ShowHelpFile() {
		Context ctx = SharpParam.mContext;
		if (CurAccount == null || CurAccount.ID == null || ctx == null)
			return;
		Cursor c = db().query("account", new String[] { "createhelpfile" }, "id=?", args(CurAccount.ID), null, null, null);
		// The account row's flag, not CurAccount.CreateHelpFile, decides whether this runs, so it
		// happens once per account.
		boolean created = c.moveToFirst() && getInt(c, "createhelpfile") == 1;
		c.close();
		if (created)
			return;
		int[] names = { R.string.help_file1, R.string.help_file2 };
		for (int i = 1; i <= 2; i++) {
			// Help file i is copied to invoice id -i, so -1 and -2. The negative ids keep them out
			// of processlog, because every log call checks for InvoiceID > 0.
			copyAsset("help_file" + i + ".txt", getFilePath(CurAccount.ID, -i, "txt"));
			// Deleting first means a repeated run replaces the row instead of duplicating it.
			db().delete("filelist", "accountid=? and invoiceid=?", args(CurAccount.ID, -i));
			ContentValues cv = new ContentValues();
			cv.put("accountid", CurAccount.ID);
			cv.put("invoiceid", -i);
			cv.put("name", ctx.getString(names[i - 1]));
			cv.put("extention", "txt");
			cv.put("isdown", 1);
			cv.put("parentid", 0);
			cv.put("orderid", 0f);
			cv.put("star", 0);
			cv.put("type", 0);
			cv.put("url_thumb", "");
			cv.put("modifydate", System.currentTimeMillis());
			db().insert("filelist", null, cv);
		}
		ContentValues cv = new ContentValues();
		// The flag is set even if an asset copy failed, because copyAsset's result is not checked.
		cv.put("createhelpfile", 1);
		db().update("account", cv, "id=?", args(CurAccount.ID));
		CurAccount.CreateHelpFile = true;
	}

	public static void CopyPageErrorFromAssets(String name) {
		copyAsset(name, BOOKSHELF_FOLDER + name);
	}

	private static boolean copyAsset(String name, String dest) {
		try {
			File f = new File(dest);
			// Creates the parent folders, such as the per-account directory, before writing. Any
			// error is logged and returns false.
			f.getParentFile().mkdirs();
			InputStream in = SharpParam.mContext.getAssets().open(name);
			OutputStream out = new FileOutputStream(f);
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			out.close();
			in.close();
			return true;
		} catch (Exception e) {
			L.l("copyAsset " + name + " error: " + e);
			return false;
		}
	}

	// ---------------------------------------------------------------- 标签

	public static void getTagList() {
		LIST_TAG.clear();
		int[] ids = { R.string.Tag_All, R.string.Tag_Star, R.string.Tag_Uncategorized };
		String[] names = { "全部", "星标", "未分类" };
		for (int i = 0; i < 3; i++) {
			BookshelfTag t = new BookshelfTag();
			// The built-ins get InvoiceID 0, -1 and -2, the same codes queryFiles and
			// TAG_FILTER_INVOICEID use.
			t.InvoiceID = -i;
			t.setName(text(ids[i], names[i]));
			LIST_TAG.add(t);
		}
		if (CurAccount != null && CurAccount.ID != null) {
			// Rows are ordered by orderid, with id breaking ties.
			Cursor c = db().query("bookshelftag", null, "accountid=?", args(CurAccount.ID), null, null, "orderid, id");
			while (c.moveToNext()) {
				BookshelfTag t = new BookshelfTag();
				t.ID = getInt(c, "id");
				t.InvoiceID = getInt(c, "invoiceid");
				t.OrderID = getInt(c, "orderid");
				t.ModifyDate = new Date(getLong(c, "modifydate"));
				t.setName(getStr(c, "name"));
				LIST_TAG.add(t);
			}
			c.close();
		}
		boolean found = false;
		for (BookshelfTag t : LIST_TAG) {
			t.Filter = t.InvoiceID == TAG_FILTER_INVOICEID;
			found |= t.Filter;
			// Each tag's Total issues its own count query through TagTotal.
			t.Total = TagTotal(t.InvoiceID);
		}
		// 过滤的标签已不存在时回到“全部”
		if (!found) {
			TAG_FILTER_INVOICEID = 0;
			LIST_TAG.get(0).Filter = true;
		}
	}

	// 用服务器的标签替换本地已同步的标签（尚未上传的本地标签保留）
	public static void saveTagList() {
		if (CurAccount == null)
			return;
		// Only synced tags with a positive id are replaced. Offline tags with negative ids, and
		// their pending logs, remain.
		db().delete("bookshelftag", "accountid=? and invoiceid>?", args(CurAccount.ID, 0));
		for (BookshelfTag t : LIST_TAG_DOWNLOAD) {
			ContentValues cv = new ContentValues();
			cv.put("accountid", CurAccount.ID);
			cv.put("invoiceid", t.InvoiceID);
			cv.put("name", t.getName());
			cv.put("orderid", t.OrderID);
			cv.put("modifydate", t.ModifyDate == null ? 0 : t.ModifyDate.getTime());
			cv.put("isdelete", 0);
			db().insert("bookshelftag", null, cv);
		}
		// Rebuilds LIST_TAG so the screen reflects the new rows.
		getTagList();
	}

	// ---------------------------------------------------------------- 离线操作（写入本地并记入 processlog）

	private static void log(int action, String target, String invoiceid, String value) {
		// Requires a current account. Every caller checks CurAccount before reaching here.
		ContentValues cv = new ContentValues();
		cv.put("accountid", CurAccount.ID);
		cv.put("action", action);
		cv.put("target", target);
		cv.put("invoiceid", invoiceid);
		cv.put("actionvalue", value);
		cv.put("modifydate", System.currentTimeMillis());
		db().insert("processlog", null, cv);
	}

	// 在工作线程上运行：显示的 LIST_FILE 不动，返回去掉选中文档的新列表
	public static List<DocInFile> Process_DeleteSqliteFiles() {
		// The copy lets deletion run without changing the list currently shown.
		List<DocInFile> kept = new ArrayList<DocInFile>(LIST_FILE);
		if (CurAccount == null)
			return kept;
		int i = 0;
		for (Iterator<DocInFile> it = kept.iterator(); it.hasNext();) {
			DocInFile f = it.next();
			if (!f.Selected) {
				i++;
				continue;
			}
			it.remove();
			// i counts only the kept files, so it is the current position of the selected file in
			// the parallel state lists. With states [a,b,c] and the second file selected, i is 1
			// and the lists become [a,c], still aligned with the kept list.
			if (i < STAR_STATE.size())
				STAR_STATE.remove(i);
			if (i < PARENTID_STATE.size())
				PARENTID_STATE.remove(i);
			deleteFile(f.InvoiceID, f.Extention);
			// Local-only documents are removed without a log entry, because the server has nothing
			// to delete.
			if (f.InvoiceID > 0)
				log(0, "file", f.InvoiceID.toString(), "file");
		}
		return kept;
	}

	public static void Process_UpdateStar() {
		if (CurAccount == null)
			return;
		// The index is bounded by both lists, so files beyond the snapshot are not compared.
		for (int i = 0; i < LIST_FILE.size() && i < STAR_STATE.size(); i++) {
			DocInFile f = LIST_FILE.get(i);
			if (f.Star.equals(STAR_STATE.get(i)))
				continue;
			ContentValues cv = new ContentValues();
			cv.put("star", f.Star ? 1 : 0);
			db().update("filelist", cv, "accountid=? and invoiceid=?", args(CurAccount.ID, f.InvoiceID));
			if (f.InvoiceID > 0)
				log(5, "file", f.InvoiceID.toString(), f.Star ? "1" : "0");
		}
		// Re-snapshots after writing, so the next call logs only newer changes.
		STAR_STATE.clear();
		for (DocInFile f : LIST_FILE)
			STAR_STATE.add(f.Star);
	}

	public static void Process_UpdateParentID() {
		if (CurAccount == null)
			return;
		// Works the same way as Process_UpdateStar, comparing against PARENTID_STATE and logging
		// action 4.
		for (int i = 0; i < LIST_FILE.size() && i < PARENTID_STATE.size(); i++) {
			DocInFile f = LIST_FILE.get(i);
			if (f.ParentID.equals(PARENTID_STATE.get(i)))
				continue;
			ContentValues cv = new ContentValues();
			cv.put("parentid", f.ParentID);
			db().update("filelist", cv, "accountid=? and invoiceid=?", args(CurAccount.ID, f.InvoiceID));
			if (f.InvoiceID > 0) {
				// 只留最近一次移动：发送时按目标标签分组，先后次序会丢失
				db().delete("processlog", "accountid=? and action=? and invoiceid=?", args(CurAccount.ID, 4, f.InvoiceID));
				log(4, "file", f.InvoiceID.toString(), f.ParentID.toString());
			}
		}
		PARENTID_STATE.clear();
		for (DocInFile f : LIST_FILE)
			PARENTID_STATE.add(f.ParentID);
	}

	public static void Process_SortFiles(ContentValues values) {
		if (CurAccount == null)
			return;
		// Both keys must be present. The orderid float is logged as its string form.
		Integer invoiceid = values.getAsInteger("invoiceid");
		Float orderid = values.getAsFloat("orderid");
		ContentValues cv = new ContentValues();
		cv.put("orderid", orderid);
		db().update("filelist", cv, "accountid=? and invoiceid=?", args(CurAccount.ID, invoiceid));
		if (invoiceid > 0)
			log(6, "file", invoiceid.toString(), orderid.toString());
	}

	// 用户标签（LIST_TAG 第 3 项起）按当前位置排序，orderid 从 1 开始
	public static void Process_SortTag() {
		if (CurAccount == null)
			return;
		String ids = "", orders = "";
		for (int i = 3; i < LIST_TAG.size(); i++) {
			BookshelfTag t = LIST_TAG.get(i);
			// The first user tag, at index 3, gets order 1, the next gets 2, and so on.
			t.OrderID = i - 2;
			ContentValues cv = new ContentValues();
			cv.put("orderid", t.OrderID);
			db().update("bookshelftag", cv, "accountid=? and invoiceid=?", args(CurAccount.ID, t.InvoiceID));
			ids += t.InvoiceID + ",";
			// A single sort entry stores parallel lists, each ending in a comma, such as ids
			// "5,-101," with orders "1,2,". fixSortLog depends on this layout.
			orders += t.OrderID + ",";
		}
		if (ids.length() > 0)
			log(3, "tag", ids, orders);
	}

	public static BookshelfTag Process_InsertTag(String name) {
		if (CurAccount == null || nameUsed(name, null))
			return null;
		Cursor c = db().query("bookshelftag", new String[] { "max(orderid)" }, "accountid=?", args(CurAccount.ID), null, null, null);
		// max(orderid) is NULL when the account has no tags, so the first new tag gets order 1.
		int order = (c.moveToFirst() && !c.isNull(0) ? c.getInt(0) : 0) + 1;
		c.close();
		BookshelfTag t = new BookshelfTag();
		t.setName(name);
		t.OrderID = order;
		ContentValues cv = new ContentValues();
		cv.put("accountid", CurAccount.ID);
		cv.put("invoiceid", 0);
		cv.put("name", name);
		cv.put("orderid", order);
		cv.put("modifydate", t.ModifyDate.getTime());
		cv.put("isdelete", 0);
		t.ID = (int) db().insert("bookshelftag", null, cv);
		// The id is known only after the insert, so the row is written with 0 first and then
		// updated. Row id 5 becomes -105, which cannot collide with server ids or the built-in 0,
		// -1 and -2.
		t.InvoiceID = -100 - t.ID;
		cv = new ContentValues();
		cv.put("invoiceid", t.InvoiceID);
		db().update("bookshelftag", cv, "id=?", args(t.ID));
		log(2, "tag", t.InvoiceID.toString(), name);
		return t;
	}

	public static BookshelfTag Process_EditTag(String name, BookshelfTag tag) {
		// Returns null when the name is taken or no account is current, and leaves the tag
		// unchanged.
		if (CurAccount == null || nameUsed(name, tag))
			return null;
		ContentValues cv = new ContentValues();
		cv.put("name", name);
		db().update("bookshelftag", cv, "accountid=? and invoiceid=?", args(CurAccount.ID, tag.InvoiceID));
		tag.setName(name);
		log(1, "tag", tag.InvoiceID.toString(), name);
		return tag;
	}

	private static boolean nameUsed(String name, BookshelfTag except) {
		for (BookshelfTag t : LIST_TAG)
			if (t != except && (except == null || !t.InvoiceID.equals(except.InvoiceID)) && t.getName().equalsIgnoreCase(name))
				return true;
		return false;
	}

	public static void Process_DeleteTag(Integer invoiceid) {
		if (CurAccount == null)
			return;
		db().delete("bookshelftag", "accountid=? and invoiceid=?", args(CurAccount.ID, invoiceid));
		ContentValues cv = new ContentValues();
		// Files under the deleted tag become uncategorized on disk and in memory.
		cv.put("parentid", 0);
		db().update("filelist", cv, "accountid=? and parentid=?", args(CurAccount.ID, invoiceid));
		for (int i = 0; i < LIST_FILE.size(); i++)
			if (LIST_FILE.get(i).ParentID.equals(invoiceid))
				LIST_FILE.get(i).ParentID = 0;
		// PARENTID_STATE is updated in step with LIST_FILE, so the next Process_UpdateParentID
		// sees no difference and logs no move for these files.
		for (int i = 0; i < PARENTID_STATE.size(); i++)
			if (invoiceid.equals(PARENTID_STATE.get(i)))
				PARENTID_STATE.set(i, 0);
		// A filter left on the deleted tag falls back to "all".
		if (TAG_FILTER_INVOICEID == invoiceid)
			TAG_FILTER_INVOICEID = 0;
		// 待上传的移入它的文档改为移到未分类
		cv = new ContentValues();
		cv.put("actionvalue", "0");
		db().update("processlog", cv, "accountid=? and action=? and actionvalue=?", args(CurAccount.ID, 4, invoiceid));
		// Only server tags need a delete entry sent.
		if (invoiceid > 0) {
			log(0, "tag", invoiceid.toString(), "");
			return;
		}
		// 尚未上传的本地标签：撤销它的新建/改名记录，排序中去掉它
		db().delete("processlog", "accountid=? and target=? and invoiceid=? and action in (?,?)", args(CurAccount.ID, "tag", invoiceid, 1, 2));
		fixSortLog(invoiceid, null);
	}

	// 服务器建好本地标签后，用新的 id 替换旧 id
	public static void Process_InsertTag_CallBack(Integer oldId, String name, Integer newId, Integer orderid) {
		if (CurAccount == null)
			return;
		L.l("Process_InsertTag_CallBack " + oldId + " " + name + " -> " + newId);
		ContentValues cv = new ContentValues();
		cv.put("invoiceid", newId);
		if (orderid != null)
			cv.put("orderid", orderid);
		// Every reference to oldId, in the tables, the in-memory lists, the snapshots, the filter
		// and pending logs, is moved to newId so later uploads use the server id.
		db().update("bookshelftag", cv, "accountid=? and invoiceid=?", args(CurAccount.ID, oldId));
		cv = new ContentValues();
		cv.put("parentid", newId);
		db().update("filelist", cv, "accountid=? and parentid=?", args(CurAccount.ID, oldId));
		for (BookshelfTag t : LIST_TAG)
			if (t.InvoiceID.equals(oldId)) {
				t.InvoiceID = newId;
				if (orderid != null)
					t.OrderID = orderid;
			}
		for (DocInFile f : LIST_FILE)
			if (f.ParentID.equals(oldId))
				f.ParentID = newId;
		for (int i = 0; i < PARENTID_STATE.size(); i++)
			if (oldId.equals(PARENTID_STATE.get(i)))
				PARENTID_STATE.set(i, newId);
		if (TAG_FILTER_INVOICEID == oldId)
			TAG_FILTER_INVOICEID = newId;
		cv = new ContentValues();
		cv.put("actionvalue", newId.toString());
		db().update("processlog", cv, "accountid=? and action=? and actionvalue=?", args(CurAccount.ID, 4, oldId));
		cv = new ContentValues();
		cv.put("invoiceid", newId.toString());
		// Pending delete (0) and rename (1) entries on this tag are retargeted. Create (2) entries
		// are not changed here.
		db().update("processlog", cv, "accountid=? and target=? and invoiceid=? and action in (?,?)", args(CurAccount.ID, "tag", oldId, 0, 1));
		fixSortLog(oldId, newId);
	}

	// 改写待上传的标签排序记录：把 oldId 换成 newId（newId 为 null 时连同其 orderid 一起去掉）
	private static void fixSortLog(Integer oldId, Integer newId) {
		// Only tag sort entries, action 3, are rewritten.
		Cursor c = db().query("processlog", new String[] { "id", "invoiceid", "actionvalue" }, "accountid=? and action=? and target=?", args(CurAccount.ID, 3, "tag"), null, null, null);
		while (c.moveToNext()) {
			// A trailing comma leaves no empty last element after split. Missing values pair with
			// "".
			String[] ids = getStr(c, "invoiceid").split(","), values = getStr(c, "actionvalue").split(",");
			String idList = "", valueList = "";
			for (int i = 0; i < ids.length; i++) {
				if (ids[i].length() == 0 || (newId == null && ids[i].equals(oldId.toString())))
					continue;
				// With oldId -101 and newId 12, ids "5,-101,7," become "5,12,7,". With newId null
				// they become "5,7," and the matching order values are dropped with them.
				idList += (ids[i].equals(oldId.toString()) ? newId.toString() : ids[i]) + ",";
				valueList += (i < values.length ? values[i] : "") + ",";
			}
			// An entry whose id list ends up empty is deleted.
			if (idList.length() == 0) {
				db().delete("processlog", "id=?", args(getInt(c, "id")));
				continue;
			}
			ContentValues cv = new ContentValues();
			cv.put("invoiceid", idList);
			cv.put("actionvalue", valueList);
			db().update("processlog", cv, "id=?", args(getInt(c, "id")));
		}
		c.close();
	}

	// ---------------------------------------------------------------- 操作记录

	public static void getProcessLog() {
		LIST_PROCESS_LOG.clear();
		if (CurAccount == null || CurAccount.ID == null)
			return;
		// Entries load in insertion order, which is the order the operations happened.
		Cursor c = db().query("processlog", null, "accountid=?", args(CurAccount.ID), null, null, "id");
		while (c.moveToNext()) {
			ProcessLog p = new ProcessLog();
			p.ID = getInt(c, "id");
			p.mAction = getInt(c, "action");
			p.Target = getStr(c, "target");
			p.InvoiceID = getStr(c, "invoiceid");
			p.Value = getStr(c, "actionvalue");
			LIST_PROCESS_LOG.add(p);
		}
		c.close();
	}

	public static void deleteProcessLog(String ids) {
		List<String> args = new ArrayList<String>();
		String marks = "";
		// Takes comma-separated ids, trims them and skips blanks. "3, 5," becomes "id in (?,?)"
		// with arguments 3 and 5. An empty list deletes nothing.
		for (String id : ids.split(","))
			if (id.trim().length() > 0) {
				args.add(id.trim());
				marks += (marks.length() > 0 ? ",?" : "?");
			}
		if (args.size() > 0)
			db().delete("processlog", "id in (" + marks + ")", args.toArray(new String[args.size()]));
	}

	// ---------------------------------------------------------------- 工具

	private static synchronized SharpSqlite db() {
		// Every call goes through OpenDatabase on the shared helper. The lock covers only this
		// step, not the query that follows.
		mSqlite.OpenDatabase();
		return mSqlite;
	}

	/**
	 * Binding arguments must be strings. String.valueOf turns a null into the text "null".
	 */
	private static String[] args(Object... values) {
		String[] s = new String[values.length];
		for (int i = 0; i < values.length; i++)
			s[i] = String.valueOf(values[i]);
		return s;
	}

	private static int getInt(Cursor c, String column) {
		int i = c.getColumnIndex(column);
		// A missing column or a NULL value reads as 0. getLong and getStr follow the same rule,
		// with "" for strings.
		return i < 0 || c.isNull(i) ? 0 : c.getInt(i);
	}

	private static long getLong(Cursor c, String column) {
		int i = c.getColumnIndex(column);
		return i < 0 || c.isNull(i) ? 0 : c.getLong(i);
	}

	private static String getStr(Cursor c, String column) {
		int i = c.getColumnIndex(column);
		return i < 0 || c.isNull(i) ? "" : c.getString(i);
	}

	private static String text(int id, String def) {
		// Uses the built-in Chinese default when no context is available.
		return SharpParam.mContext == null ? def : SharpParam.mContext.getString(id);
	}

	private static boolean wpsInstalled(Context ctx) {
		// Scans every installed package for a name containing the substring, so related packages
		// also count.
		for (PackageInfo p : ctx.getPackageManager().getInstalledPackages(0))
			if (p.packageName.contains("cn.wps.moffice"))
				return true;
		return false;
	}
}
