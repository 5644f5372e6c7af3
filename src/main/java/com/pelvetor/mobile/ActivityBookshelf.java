/*
 * Shows the user's documents from the static DocIn.LIST_FILE, lets them open, download, star,
 * select, delete, drag to reorder and move files into tags, and keeps that list in step with the
 * local store and the server. Background work goes through DocInAsyncTask, started by Sync or, for
 * downloads, by DownloadFile. doInBackground usually fills LIST_FILE_CACHE and returns a mode
 * value or a status code. onPostExecute then restores the title-bar widgets, often swaps the cache
 * into DocIn.LIST_FILE, and calls RefreshUI. FileAdapter reads DocIn.LIST_FILE directly, so every
 * change to that list must be followed by notifyDataSetChanged. List-view position 0 holds no
 * file, so handlers map position n to index n-1.
 */
package com.pelvetor.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvetor.library.DocIn;
import com.pelvetor.library.DocInExecutor;
import com.pelvetor.library.DocInProcess;
import com.pelvetor.library.DocInSync;
import com.mobclick.android.MobclickAgent;
import com.welrirel.library.CustomListView;
import com.welrirel.library.L;
import com.welrirel.library.ScreenManager;
import com.welrirel.library.SharpListView4Main;
import com.welrirel.library.SharpParam;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Also serves as the DocIn.ViewListener for FileAdapter, which reports checkbox changes back
 * through onSelected.
 */
public class ActivityBookshelf extends Activity implements DocIn.ViewListener,
		Handler.Callback {
	/**
	 * Set only by the exit dialog's confirm button, just before the process ends.
	 */
	private Boolean ExitMode = false;
	/**
	 * Changed only through EditStateTo. Item clicks, the adapter's row layout and the delete and
	 * move buttons all check it.
	 */
	private Boolean EditMode = false;
	/**
	 * True means the next press of the select button selects every file. The handler flips it
	 * after each press.
	 */
	private Boolean SelectAll = true;
	/**
	 * Set by both Sync overloads and cleared as the last step of onPostExecute. While it is true,
	 * the refresh button and pull-to-refresh do nothing. DownloadFile does not set it.
	 */
	private Boolean isSyncing = false;// 判断是否正在进行同步操作

	/**
	 * Makes the first onStart do a full load from the store; later starts skip that load.
	 */
	private Boolean firstFlag = true;
	/**
	 * Set when a star is toggled in a row. Leaving edit mode while it is set runs
	 * OFFLINE_STAR_MOVE to save the changes.
	 */
	private Boolean starFlag = false;

	private final Integer Waiting = 4000;
	/**
	 * Recounted from the files' Selected flags by onSelected and reset to 0 by Selected(false).
	 * Delete and move act only while it is above 0.
	 */
	private Integer SelectedCount = 0;
	private Integer QuitCount = 0;
	/**
	 * Index into DocIn.LIST_FILE of the file being opened or downloaded. The download task, the
	 * download dialog listeners and the missing-file dialog all read it, so it must be set before
	 * DownloadFile is called.
	 */
	private Integer CurrentDownloadIndex = 0;

	/**
	 * Ids passed to showDialog and handled by onCreateDialog. ASYNC_MODE_DOWNLOAD, 200, also
	 * serves as the id of the download progress dialog.
	 */
	static final int DIALOG_WAITING = 0;
	static final int DIALOG_REQUIRE_NETWORK = 1;
	static final int DIALOG_FILE_NOT_EXIST = 2;
	static final int DIALOG_IS_3G_OR_GPRS = 3;// 设置提醒框为3G网路的显示
	static final int DIALOG_DELETE_FILES = 4;
	static final int DIALOG_EXIT_ALL = 5;

	public ScreenManager smManager = ScreenManager.getScreenManager();

	/**
	 * Filled by onResume from a VIEW intent and consumed by AutoDownload after a sync result of 0.
	 * The id stays pending until a matching file appears in the list.
	 */
	public Boolean AUTO_DOWNLOAD_FLAG = false;
	public int AUTO_DOWNLOAD_INVOICEID = 0;

	private int screenWidth = 0;
	private int screenHeight = 0;

	private CustomListView mListView;
	/**
	 * Written in the background by several task modes and assigned to DocIn.LIST_FILE on the UI
	 * thread in onPostExecute. After that assignment both names refer to the same list object.
	 */
	static List<DocIn.DocInFile> LIST_FILE_CACHE = new ArrayList<DocIn.DocInFile>();

	private FileAdapter adapter;

	// 定义各种按钮
	private Button btnBookStore;
	private Button tagButton;
	private Button editButton;
	private Button deleteButton;
	private Button moveButton;
	private Button refreshButton;
	private Button settingButton;
	private Button selectNoneButton;
	private TextView downLoadFileFileName;
	private TextView downLoadFileFileSize;
	private TextView downLoadFileProgress;
	private ProgressBar downLoadFileProgressBar;

	private ProgressBar mProgressBar;
	private ProgressDialog mDownloadProgressDialog;

	/**
	 * Values of DocInAsyncTask.AsyncMode. Each one selects both the background work and the UI
	 * steps before and after it. Values 500 to 502 never start a task; they appear only as
	 * download results.
	 */
	static final int ASYNC_MODE_SQLITE_ONLY = 100;
	static final int ASYNC_MODE_SYNC_COMPARE_SQLITE = 101;
	static final int ASYNC_MODE_PROCESS_ONLY = 103;
	static final int ASYNC_MODE_SQLITE_PROCESS_SYNC_COMPARE_SQLITE = 104;
	static final int ASYNC_MODE_PROCESS_SYNC_COMPARE_SQLITE = 105;
	static final int ASYNC_MODE_DOWNLOAD = 200;
	static final int ASYNC_MODE_DOWNLOAD_NO_NETWORK = 500;
	static final int ASYNC_MODE_DOWNLOAD_ERROR = 501;
	static final int ASYNC_MODE_DOWNLOAD_USER_INTERRUPT = 502;
	static final int OFFLINE_DELETE = 300;
	static final int OFFLINE_STAR = 301;
	static final int OFFLINE_MOVE = 302;
	static final int OFFLINE_SORT = 303;
	static final int OFFLINE_STAR_MOVE = 304;
	static final int OFFLINE_SORT_FILES = 333;
	/**
	 * Request codes for ActivityTags. onActivityResult uses them to tell tag filtering from moving
	 * the selected files.
	 */
	static final int TAG_FILTER_MODE = 2;
	static final int TAG_MOVE_TO_MODE = 3;

	private AlertDialog downloadAlertDialog = null;

	/**
	 * Handles the end of a drag. from and to are list positions, so each drops by 1 to become a
	 * LIST_FILE index. For example, a drag from position 3 to position 1 moves index 2 to index 0.
	 * After the move, sortCacheFile gives the file a new OrderID, and OFFLINE_SORT_FILES saves it.
	 */
	private final SharpListView4Main.DropListener mDropListener = new SharpListView4Main.DropListener() {
		@Override
		public void drop(int from, int to) {
			int fromIndex = from - 1;
			int toIndex = to - 1;
			// Dropping a row where it started changes nothing, so no OrderID is recomputed and
			// nothing is saved.
			if (fromIndex == toIndex) {
				return;
			}

			// A toIndex of -1 or -2 comes from positions 0 and -1, which hold no file, so the drop
			// is ignored.
			if (toIndex == -1 || toIndex == -2) {
				return;
			}

			if (fromIndex < DocIn.LIST_FILE.size()) {
				// The snapshot lists are filled when edit mode is entered, in list order. They
				// move only when both lists reach fromIndex, so that their entries stay aligned
				// with the file they were taken from.
				DocIn.DocInFile movedFile = DocIn.LIST_FILE.remove(fromIndex);
				// 编辑模式的星标、标签快照与列表同序移动
				boolean snapshot = fromIndex < DocIn.STAR_STATE.size() && fromIndex < DocIn.PARENTID_STATE.size();
				Boolean movedStar = snapshot ? DocIn.STAR_STATE.remove(fromIndex) : null;
				Integer movedParentID = snapshot ? DocIn.PARENTID_STATE.remove(fromIndex) : null;

				// List.add accepts an index up to the list's size, so after the removal a file can
				// be dropped at the very end.
				if (toIndex <= DocIn.LIST_FILE.size()) {
					DocIn.LIST_FILE.add(toIndex, movedFile);
					if (snapshot) {
						DocIn.STAR_STATE.add(toIndex, movedStar);
						DocIn.PARENTID_STATE.add(toIndex, movedParentID);
					}
					// Runs only after the insert, because sortCacheFile reads the OrderIDs of the
					// entries beside toIndex.
					sortCacheFile(DocIn.LIST_FILE, toIndex);
					// 异步，执行sql语句
					ContentValues cValues = new ContentValues();
					cValues.put("invoiceid",
							DocIn.LIST_FILE.get(toIndex).InvoiceID);
					cValues.put("orderid",
							DocIn.LIST_FILE.get(toIndex).OrderID);
					// Passes the moved file's invoiceid and new orderid to Process_SortFiles in
					// the background. The result OFFLINE_SORT_FILES has no case in onPostExecute's
					// result switch, so the in-memory order set here stands.
					Sync(OFFLINE_SORT_FILES, cValues);
					// notify data set changed => refresh view
					adapter.notifyDataSetChanged();
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		L.l("----------onCreate----------" + "firstFlag : " + firstFlag);
		// Registers with ScreenManager so that popAllActivity in the exit dialog reaches this
		// activity.
		smManager.pushActivity(this);

		// super.onCreate receives null, so no saved instance state is restored into the views.
		super.onCreate(null);

		screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		screenHeight = getWindowManager().getDefaultDisplay().getHeight();

		// Android requires requestWindowFeature before setContentView. The custom title layout can
		// only be set after the content view exists, because init looks up its buttons.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activitybookshelf);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_bookshelf);

		init();
	}

	@Override
	protected void onStart() {
		L.l("----------OnStart----------");
		super.onStart();
		// On the first start, ASYNC_MODE_SQLITE_PROCESS_SYNC_COMPARE_SQLITE reads files and tags
		// from the store. Later starts use ASYNC_MODE_PROCESS_SYNC_COMPARE_SQLITE, which reads
		// nothing in the background. Both end in the same result case, which assigns
		// LIST_FILE_CACHE and calls Process.
		if (firstFlag == true) {
			firstFlag = false;
			Sync(ASYNC_MODE_SQLITE_PROCESS_SYNC_COMPARE_SQLITE);
		} else {
			Sync(ASYNC_MODE_PROCESS_SYNC_COMPARE_SQLITE);
		}
	}

	@Override
	public void onPause() {
		L.l("----------onPause----------");
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onResume() {
		L.l("----------onResume----------");
		// 根据不同状态设置导航栏按钮是否显示
		if (EditMode) {
			if (mListView != null)
				mListView.setFastScrollEnabled(false);
			// DocIn.FILE_EDIT_MODE is static, so each resume sets it again from this activity's
			// own EditMode.
			DocIn.FILE_EDIT_MODE = true;
		} else {
			if (mListView != null)
				mListView.setFastScrollEnabled(true);
			DocIn.FILE_EDIT_MODE = false;
		}
		MobclickAgent.onResume(this);
		SharpParam.InitParam(this, getWindow());

		// 从打开的链接中取出要自动下载的文档
		Intent intent = getIntent();
		// A VIEW intent carries the id of a document to download automatically. For example, data
		// "doc?id=42&src=x" contains '&', so getQueryValues gives ["42","x"] and invoiceid becomes
		// "42". Data without '&' is parsed whole.
		String actionString = intent.getAction();
		if (actionString != null
				&& actionString.equals(Intent.ACTION_VIEW)) {
			String contentString = intent.getDataString();
			L.l("--------------------contentString--------" + contentString);
			String invoiceid = "0";
			// An exception from getQueryValues leaves invoiceid at "0".
			if (contentString.indexOf("&") >= 0) {
				try {
					String storeString[] = getQueryValues(contentString);
					invoiceid = storeString[0];
				} catch (Exception e) {
				}
			} else {
				invoiceid = contentString;
			}
			L.l("=============invoiceId=" + invoiceid);
			try {
				// A string that is not a number falls into the catch, which clears the flag, so no
				// auto-download happens.
				AUTO_DOWNLOAD_INVOICEID = Integer.parseInt(invoiceid);
				AUTO_DOWNLOAD_FLAG = true;
			} catch (Exception e) {
				AUTO_DOWNLOAD_INVOICEID = 0;
				AUTO_DOWNLOAD_FLAG = false;
			}
			// Clearing the action keeps a later resume with the same intent from scheduling the
			// download again.
			intent.setAction(null); // 链接只处理一次
		}

		// Recomputes tag totals and the title on every resume, because other screens may have
		// opened in between.
		RefreshUI();
		super.onResume();
	}

	/**
	 * Returns, for each '&'-separated piece, the text after its first '='. For example, "a=1&b=2"
	 * gives ["1","2"]. A piece without '=' has indexOf -1, so substring(0) keeps the whole piece.
	 * Values stay in order, and callers take element 0.
	 */
	public static String[] getQueryValues(String allString) {
		String s[] = allString.split("&");
		int len = s.length;
		for (int i = 0; i < len; i++) {
			int posi = s[i].indexOf("=");
			s[i] = s[i].substring(posi + 1, s[i].length());
		}
		return s;
	}

	@Override
	public void onStop() {
		L.l("---------ActivityBookshelf onStop---------");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		L.l("----------onDestroy----------");
		super.onDestroy();
	}

	/**
	 * Binds the title and list views, creates the adapter and attaches every click handler. It
	 * ends with ShowList.
	 */
	public void init() {
		btnBookStore = (Button) this.findViewById(R.id.btnBookStore);
		tagButton = (Button) this.findViewById(R.id.btnTag);
		editButton = (Button) this.findViewById(R.id.btnEdit);
		selectNoneButton = (Button) this.findViewById(R.id.btnSelectNone);
		settingButton = (Button) this.findViewById(R.id.btnSettings);
		refreshButton = (Button) this.findViewById(R.id.btnRefresh);
		moveButton = (Button) this.findViewById(R.id.titlebtnMove);
		deleteButton = (Button) this.findViewById(R.id.titlebtnDelete);

		mListView = (CustomListView) this.findViewById(R.id.pulllist);
		mListView.setFastScrollEnabled(true);
		mProgressBar = (ProgressBar) this.findViewById(R.id.mProgressBar);

		adapter = new FileAdapter(this);
		adapter.setViewListener(this);

		// SelectAll starts as true, so the button first offers to select all.
		if (SelectAll == true) {
			selectNoneButton.setText(R.string.Bookshelf_select_all);
		}

		// 添加图书商城按钮事件
		btnBookStore.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!SharpParam.RequestNetworkInfo()) {
					showDialog(DIALOG_REQUIRE_NETWORK);
				} else {
					// When ActivityBookStore.BookStore is set, REORDER_TO_FRONT brings the running
					// store screen forward instead of stacking a new one.
					if (ActivityBookStore.BookStore == null) {
						Intent intent = new Intent();
						intent.setClass(SharpParam.mContext,
								ActivityBookStore.class);
						startActivity(intent);
					} else {
						L.l("========= BookStore is not null!");
						Intent intent = new Intent(SharpParam.mContext,
								ActivityBookStore.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						SharpParam.mContext.startActivity(intent);
					}
				}
			}
		});

		// 添加查看tag按钮事件
		tagButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(SharpParam.mContext, ActivityTags.class);
				i.putExtra("MODE", "TAG_FILTER_MODE");
				startActivityForResult(i, TAG_FILTER_MODE);
			}
		});

		// 添加编辑按钮事件
		editButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Entering edit mode resets the selection count and snapshots each file's Star and
				// ParentID in list order. The drop listener keeps these snapshots aligned when
				// rows are dragged.
				EditStateTo(!EditMode);
				if (EditMode) {
					selectNoneButton.setText(R.string.Bookshelf_select_all);
					SelectAll = true;

					// Cleared before refilling, so each snapshot has exactly one entry per file at
					// the moment edit mode starts.
					DocIn.STAR_STATE.clear();
					DocIn.PARENTID_STATE.clear();
					for (int i = 0; i < DocIn.LIST_FILE.size(); i++) {
						DocIn.STAR_STATE.add(DocIn.LIST_FILE.get(i).Star);
						DocIn.PARENTID_STATE
								.add(DocIn.LIST_FILE.get(i).ParentID);
						DocIn.LIST_FILE.get(i).Selected = false;
					}
				} else {
					// Leaving edit mode saves star and tag changes only if a star was toggled.
					// Moves made through the tag picker are saved in onActivityResult.
					if (starFlag == true) {
						Sync(OFFLINE_STAR_MOVE);
						starFlag = false;
					}
				}
			}
		});
		// 添加选择按钮事件
		selectNoneButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The order matters. DoSelect sets every flag first, then onSelected recounts
				// them, so the button labels show the new count. The index argument to onSelected
				// is ignored.
				if (SelectAll == false) {
					selectNoneButton.setText(R.string.Bookshelf_select_all);
					Selected(false);
				} else {
					selectNoneButton.setText(R.string.Bookshelf_select_none);
					if (DocIn.LIST_FILE.size() > 0) {
						Selected(true);
					}
				}
				// After a select-none, DoSelect(false) clears every flag. After a select-all,
				// DoSelect(true) sets every flag. SelectAll flips last, so the next press does the
				// opposite.
				adapter.DoSelect(SelectAll);
				onSelected(0);
				SelectAll = !SelectAll;
			}
		});

		// 添加删除按钮事件
		deleteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Both conditions are evaluated, because & does not short-circuit. The delete only
				// runs after confirmation in DIALOG_DELETE_FILES.
				if (SelectedCount > 0 & EditMode == true) {
					showDialog(DIALOG_DELETE_FILES);
				}
			}
		});

		// 添加设置按钮事件
		settingButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(SharpParam.mContext, ActivitySetting.class);
				startActivity(i);
			}
		});

		// 添加移动按钮事件
		moveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Opens the tag picker in move mode. onActivityResult then sets the chosen tag as
				// ParentID on every selected file and saves the change.
				if (SelectedCount > 0 & EditMode == true) {
					Intent i = new Intent();
					i.setClass(SharpParam.mContext, ActivityTags.class);
					i.putExtra("MoveToMode", true);
					startActivityForResult(i, TAG_MOVE_TO_MODE);
				}
			}
		});

		// 添加刷新按钮事件
		refreshButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Ignored while a task started by Sync is still running. Without a network, a
				// dialog offers the network settings instead.
				if (!isSyncing) {
					if (!SharpParam.RequestNetworkInfo()) {
						showDialog(DIALOG_REQUIRE_NETWORK);
					} else {
						mListView.onRefresh();
						Sync(ASYNC_MODE_PROCESS_SYNC_COMPARE_SQLITE);
					}
				}
			}
		});
		mListView.setAdapter(adapter);
		mListView.setItemsCanFocus(false);
		mListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
		mListView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					public boolean onItemLongClick(AdapterView<?> parent,
												   View v, int position,
												   long id) {

							// Position 0 holds no file, so the row index is one lower than the
							// list position.
							int mPosition = position - 1;
							if (DocIn.LIST_FILE.get(mPosition).InvoiceID >= 0
									&& EditMode == false
									&& DocIn.LIST_FILE.get(mPosition).isDownloading == false) {
								if (DocIn.LIST_FILE.get(mPosition).isDownloaded) {
									DocIn.LIST_FILE.get(mPosition).isDownloaded = false;
									DocIn.saveFileDownloadState(
											DocIn.LIST_FILE.get(mPosition).InvoiceID,
											false);
									String message = ActivityBookshelf.this
											.getText(
													R.string.msg_redownload_file)
											.toString()
											+ DocIn.LIST_FILE.get(mPosition)
											.getName();
									Toast.makeText(SharpParam.mContext,
											message, Toast.LENGTH_SHORT).show();
								}
								CurrentDownloadIndex = mPosition;
								DownloadFile();
							}
							return false;

					}
				});

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
									int position, long id) {
				if (position > 0) {
					int mPosition = position - 1;
					if (!EditMode) {
						// ===========================判断书籍是否下载=======================
						CurrentDownloadIndex = mPosition;

							if (DocIn.LIST_FILE.get(CurrentDownloadIndex).isDownloaded &&
									DocIn.LIST_FILE.get(CurrentDownloadIndex).FileExist()) {
								DocIn.LIST_FILE.get(CurrentDownloadIndex)
										.openFile();
							} else {
								if (DocIn.LIST_FILE.get(CurrentDownloadIndex).isDownloaded) {
									DocIn.LIST_FILE.get(mPosition).isDownloaded = false;
									DocIn.saveFileDownloadState(
											DocIn.LIST_FILE.get(mPosition).InvoiceID, false);
								}
								DownloadFile();
							}
					} else {
						// long select
						if (mPosition < DocIn.LIST_FILE.size()) {
							DocIn.LIST_FILE.get(mPosition).Selected = !DocIn.LIST_FILE
									.get(mPosition).Selected;
							onSelected(mPosition);
						}
						adapter.notifyDataSetChanged();
						// end long seleted
					}
				}

			}
		});
		mListView
				.setOnScrollListener(new AbsListView.OnScrollListener() {

					@Override
					public void onScrollStateChanged(AbsListView view,
												 int scrollState) {
						// DocIn.BOOKSHELF_ON_SCROLL is true while the list moves. When the list
						// settles, rows are redrawn.
						if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
							DocIn.BOOKSHELF_ON_SCROLL = false;
							adapter.notifyDataSetChanged();
						} else {
							DocIn.BOOKSHELF_ON_SCROLL = true;
						}
					}

					@Override
					public void onScroll(AbsListView view,
										 int firstVisibleItem, int visibleItemCount,
										 int totalItemCount) {
					}
				});

		// 添加更新数据
		mListView.setonRefreshListener(new CustomListView.OnRefreshListener() {
			public void onRefresh() {
				if (!isSyncing) {
					// Without a network, onRefreshComplete is called at once, so the pull header
					// does not stay in its loading state.
					if (!SharpParam.RequestNetworkInfo()) {
						showDialog(DIALOG_REQUIRE_NETWORK);
						mListView.onRefreshComplete();
					} else {
						Sync(ASYNC_MODE_PROCESS_SYNC_COMPARE_SQLITE);
					}
				}
			}
		});

		ShowList();
	}

	/**
	 * Starts a download of the file at CurrentDownloadIndex, or first asks for consent on a mobile
	 * network.
	 */
	public void DownloadFile() {
		// is3GorGPRS is called before SharpParam.IS_3G_MODE is read.
		SharpParam.is3GorGPRS();
		// The consent dialog's confirm button clears NEED_NOTIFY_3G_MODE and calls this method
		// again, so the second call goes straight to the task.
		if (SharpParam.IS_3G_MODE && SharpParam.NEED_NOTIFY_3G_MODE) {
			showDialog(DIALOG_IS_3G_OR_GPRS);
		} else {
			DocInAsyncTask mDownloadAsyncTask = new DocInAsyncTask(
					ASYNC_MODE_DOWNLOAD);
			// doInBackground reads only params[0], the file index; the other two arguments are not
			// used.
			mDownloadAsyncTask.execute(CurrentDownloadIndex, null,
					ASYNC_MODE_DOWNLOAD);
		}
	}

	/**
	 * 自动下载
	 */
	public void AutoDownload() {
		// Opens or downloads the file whose InvoiceID matches AUTO_DOWNLOAD_INVOICEID. Only a sync
		// result of 0 calls it.
		L.l("--------------------------AutoDownload");
		if (AUTO_DOWNLOAD_FLAG) {
			// The first matching file is used. If none matches, the flag stays set and the next
			// successful sync tries again.
			for (int i = 0; i < DocIn.LIST_FILE.size(); i++) {
				if (DocIn.LIST_FILE.get(i).InvoiceID.intValue() == AUTO_DOWNLOAD_INVOICEID) {
					mListView.smoothScrollToPosition(i);
					mListView.setSelection(i);// 使之置于屏幕最上方
					CurrentDownloadIndex = i;
					if (DocIn.LIST_FILE.get(CurrentDownloadIndex).isDownloaded == false
							|| DocIn.LIST_FILE.get(CurrentDownloadIndex)
							.FileExist() == false) {// 没有下载或下载后被删除
						if (DocIn.LIST_FILE.get(CurrentDownloadIndex).isDownloaded) {
							DocIn.LIST_FILE.get(CurrentDownloadIndex).isDownloaded = false;
							DocIn.saveFileDownloadState(
									DocIn.LIST_FILE
											.get(CurrentDownloadIndex).InvoiceID,
									false);
						}
						DownloadFile();
					}

					// The request is cleared once a match is found, even when the file was already
					// downloaded and nothing was started.
					AUTO_DOWNLOAD_FLAG = false;
					AUTO_DOWNLOAD_INVOICEID = 0;
					break;
				}
			}
		}
	}

	// 根据情况刷新页面
	public void RefreshUI() {
		// Recomputes every tag's file count, then shows the current tag's name and count on the
		// tag button.
		Integer AllTotal = 0;
		Integer CurrentIndex = 0;
		try {
			// CurrentIndex ends at the last tag whose InvoiceID equals DocIn.TAG_FILTER_INVOICEID,
			// or stays 0 if none matches.
			for (int i = 0; i < DocIn.LIST_TAG.size(); i++) {
				if (DocIn.LIST_TAG.get(i).InvoiceID.intValue() == DocIn.TAG_FILTER_INVOICEID) {
					CurrentIndex = i;
				}

				DocIn.LIST_TAG.get(i).Total = DocIn
						.TagTotal(DocIn.LIST_TAG.get(i).InvoiceID);
			}

			// If LIST_TAG is empty, get(0) throws, and the catch ends the method before the
			// adapter is notified.
			AllTotal = DocIn.LIST_TAG.get(CurrentIndex).Total;
			String title = DocIn.LIST_TAG.get(CurrentIndex).getName();
			// The tag at index 0 is shown under the bookshelf title instead of its own name.
			if (CurrentIndex == 0) {
				title = getString(R.string.Bookshelf_title);
			}
			String suffix = "(" + AllTotal.toString() + ")";
			// With no files, the edit button is hidden and edit mode is left, so the user cannot
			// stay in edit mode on an empty list.
			if (AllTotal <= 0) {
				editButton.setVisibility(View.GONE);
				btnBookStore.setVisibility(View.VISIBLE);
				tagButton.setVisibility(View.VISIBLE);
				EditStateTo(false);
			} else {
				editButton.setVisibility(View.VISIBLE);
			}
			// 标题过长时截短名称部分
			float max_length = 130;
			Paint paint = new Paint();
			float text_length = paint.measureText(title + suffix);
			// Each pass drops the title's last two characters and appends ".", one character
			// shorter overall, until name plus count measure under 130 pixels with a default
			// Paint. For example, "Reading" becomes "Readi.", then "Read..", and so on. The count
			// suffix is never cut.
			while (text_length >= max_length) {
				title = title.substring(0, title.length() - 2) + ".";
				text_length = paint.measureText(title + suffix);
			}
			tagButton.setText(title + suffix);

			// 在listview中更新数据
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
		}
	}

	/**
	 * Every task except the download, which DownloadFile starts directly, goes through here.
	 * Refresh stays disabled until the task's onPostExecute ends.
	 */
	public void Sync(Integer mode) {
		// isSyncing and the disabled refresh button take effect before the task starts, so a
		// second tap cannot start another sync. Each call builds a new task, because an AsyncTask
		// can execute only once.
		isSyncing = true;
		refreshButton.setEnabled(false);
		DocInAsyncTask task = new DocInAsyncTask(mode);
		task.execute();
	}

	public void Sync(Integer mode, ContentValues cValues) {
		isSyncing = true;
		refreshButton.setEnabled(false);
		DocInAsyncTask task = new DocInAsyncTask(mode, cValues);
		task.execute();
	}

	/**
	 * One instance runs one mode. doInBackground does the work for AsyncMode and returns a code.
	 * onPostExecute first restores title-bar widgets by AsyncMode, then acts on the returned code.
	 */
	public class DocInAsyncTask extends AsyncTask<Integer, DocIn.ProcessInfo, Integer> {
		private int AsyncMode = 0;
		private ContentValues asyncValues;

		public DocInAsyncTask(Integer mode) {
			AsyncMode = mode;
		}

		public DocInAsyncTask(Integer mode, ContentValues cValues) {
			AsyncMode = mode;
			asyncValues = cValues;
		}

		/**
		 * publishProgress is protected. This method lets code that receives the task, such as
		 * DocInSync.DownloadFile, report progress, which onProgressUpdate then receives on the UI
		 * thread.
		 */
		public void publishInfo(DocIn.ProcessInfo... values) {
			publishProgress(values);
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			// No case in onPostExecute's result switch handles 2, so a mode without a case ends
			// with only the shared cleanup.
			Integer result = 2;
			switch (AsyncMode) {
				case ASYNC_MODE_SQLITE_ONLY:
					// Reads files and tags from the store only. The result case swaps the cache in
					// and redraws.
					LIST_FILE_CACHE = DocIn.getFileList();
					L.l("----------$$$$$$$$$$$$$$$------TAG_FILTER_MODE:");
					DocIn.getTagList();
					result = ASYNC_MODE_SQLITE_ONLY;
					break;
				// This mode returns a sync status (from SyncTAGList) rather than its own mode value,
				// and ASYNC_MODE_DOWNLOAD can return a server status from DownloadFile. The status
				// codes handled in onPostExecute, 0 to 11, lie below every mode value, so the two
				// never collide.
				case ASYNC_MODE_SYNC_COMPARE_SQLITE:
					DocInSync.SyncFileList(this);
					Integer syncTag = DocInSync.SyncTAGList(false);

					// The store is read again after both syncs. A status of 0 then makes
					// onPostExecute swap this list in.
					LIST_FILE_CACHE = DocIn.getFileList();
					result = syncTag;
					break;
				case ASYNC_MODE_SQLITE_PROCESS_SYNC_COMPARE_SQLITE:
					// The first load after onCreate. Its result case swaps the cache in and then
					// calls Process to start the server sync.
					LIST_FILE_CACHE = DocIn.getFileList();
					DocIn.getTagList();
					result = ASYNC_MODE_SQLITE_PROCESS_SYNC_COMPARE_SQLITE;
					break;
				case ASYNC_MODE_PROCESS_SYNC_COMPARE_SQLITE:
					// No background work. LIST_FILE_CACHE keeps its current contents, and the
					// shared result case swaps it in and calls Process.
					result = ASYNC_MODE_SQLITE_PROCESS_SYNC_COMPARE_SQLITE;
					break;
				case ASYNC_MODE_DOWNLOAD:
					// Marking the file as downloading here lets the long-click handlers, which
					// skip downloading files, ignore it until the dialog or the result clears the
					// flag.
					DocIn.LIST_FILE.get(CurrentDownloadIndex).isDownloading = true;
					L.l("CurrentDownloadIndex:"
							+ String.valueOf(CurrentDownloadIndex)
							+ " params[0]:" + params[0]);
					// params[0] is the index DownloadFile passed in. The result is either
					// ASYNC_MODE_DOWNLOAD, one of the 500-range outcomes, or a status code.
					result = DocInSync.DownloadFile(this, params[0]);
					break;
				case OFFLINE_DELETE:
					// 由显示的列表去掉删除的文档（同步失败时它不是 LIST_FILE_CACHE）
					LIST_FILE_CACHE = DocIn.Process_DeleteSqliteFiles();
					result = OFFLINE_DELETE;
					break;
				case OFFLINE_STAR:
					// OFFLINE_STAR and OFFLINE_MOVE do not refill LIST_FILE_CACHE, so their result
					// cases assign whatever the cache already holds.
					DocIn.Process_UpdateStar();
					result = OFFLINE_STAR;
					break;
				case OFFLINE_MOVE:
					DocIn.Process_UpdateParentID();
					result = OFFLINE_MOVE;
					break;
				case OFFLINE_SORT:
					DocIn.Process_SortTag();
					result = OFFLINE_SORT;
					break;
				// Stars are saved first, then tags, then the list is reread, so the new LIST_FILE
				// reflects both kinds of change.
				case OFFLINE_STAR_MOVE:
					DocIn.Process_UpdateStar();
					DocIn.Process_UpdateParentID();
					LIST_FILE_CACHE = DocIn.getFileList();
					result = OFFLINE_STAR_MOVE;
					break;
				case OFFLINE_SORT_FILES:
					L.l("==========111111111111=====OFFLINE_SORT_FILES:");
					// asyncValues is set only by the two-argument constructor. This is the only
					// mode that reads it.
					DocIn.Process_SortFiles(asyncValues);
					result = OFFLINE_SORT_FILES;
					break;
				default:
					break;
			}

			return result;
		}

		@Override
		protected void onPreExecute() {
			// The sync and download modes swap the refresh button for the spinner. Offline modes
			// leave the title bar unchanged.
			switch (AsyncMode) {
				case ASYNC_MODE_SYNC_COMPARE_SQLITE:
					refreshButton.setVisibility(View.GONE);
					mProgressBar.setVisibility(View.VISIBLE);
					break;
				case ASYNC_MODE_PROCESS_SYNC_COMPARE_SQLITE:
					refreshButton.setVisibility(View.GONE);
					mProgressBar.setVisibility(View.VISIBLE);
					break;
				case ASYNC_MODE_SQLITE_PROCESS_SYNC_COMPARE_SQLITE:
					refreshButton.setVisibility(View.GONE);
					mProgressBar.setVisibility(View.VISIBLE);
					break;
				// showDialog creates the download dialog on first use. That creation binds the
				// downLoadFile* views that onProgressUpdate writes to.
				case ASYNC_MODE_DOWNLOAD:
					refreshButton.setVisibility(View.GONE);
					mProgressBar.setVisibility(View.VISIBLE);
					showDialog(ASYNC_MODE_DOWNLOAD);
					break;
			}
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(DocIn.ProcessInfo... values) {
			super.onProgressUpdate(values);

			// Only the first ProcessInfo of each batch is shown. Modes other than download ignore
			// progress.
			DocIn.ProcessInfo param = values[0];
			switch (AsyncMode) {
				case ASYNC_MODE_DOWNLOAD:
					// Width limit for the file name: 240 pixels, or 410 on screens at least 720 by
					// 1184.
					int maxWidth = 240;
					// 判断是否是高分辨率
					if (screenWidth >= 720 && screenHeight >= 1184) {
						maxWidth = 410;
					}
					if (param != null && param.LogInfo != null) {
						// LogInfo has the form "name|size". The pipe is escaped because split
						// takes a regular expression.
						String[] contents = param.LogInfo.split("\\|");
						if (contents.length > 0) {
							String title = contents[0];
							Paint paint = new Paint();
							paint.setTextSize(15.0f);
							// Each pass removes five characters and appends "...", two characters
							// shorter overall, until the name fits at text size 15. For example, a
							// 20-character name becomes 18, then 16.
							while (paint.measureText(title) > maxWidth) {
								title = title.substring(0, title.length() - 5) + "...";
							}
							downLoadFileFileName.setText(title);
						}
						if (param != null) {
							downLoadFileProgressBar.setProgress(param.ProcessBarValue);
						}
						// ProcessBarValue is shown as a percentage and also drives the dialog's
						// progress bar.
						downLoadFileProgress.setText(param.ProcessBarValue + "%");
						if (contents.length > 1) {
							downLoadFileFileSize.setText(contents[1]);
						} else {
							downLoadFileFileSize.setText("");
						}
					}
					break;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// This first switch goes by AsyncMode, so the title bar is restored whatever the
			// result.
			switch (AsyncMode) {
				case ASYNC_MODE_SYNC_COMPARE_SQLITE:
					mProgressBar.setVisibility(View.GONE);
					refreshButton.setVisibility(View.VISIBLE);
					break;
				case ASYNC_MODE_SQLITE_ONLY:
					mProgressBar.setVisibility(View.GONE);
					refreshButton.setVisibility(View.VISIBLE);
					break;
				case OFFLINE_DELETE:
					mProgressBar.setVisibility(View.GONE);
					refreshButton.setVisibility(View.VISIBLE);
					break;
				case OFFLINE_STAR:
					mProgressBar.setVisibility(View.GONE);
					refreshButton.setVisibility(View.VISIBLE);
					break;
				case OFFLINE_MOVE:
					mProgressBar.setVisibility(View.GONE);
					refreshButton.setVisibility(View.VISIBLE);
					break;
				case OFFLINE_SORT:
					mProgressBar.setVisibility(View.GONE);
					refreshButton.setVisibility(View.VISIBLE);
					break;
				case OFFLINE_STAR_MOVE:
					mProgressBar.setVisibility(View.GONE);
					refreshButton.setVisibility(View.VISIBLE);
					break;
				case OFFLINE_SORT_FILES:
					mProgressBar.setVisibility(View.GONE);
					refreshButton.setVisibility(View.VISIBLE);
					break;
				case ASYNC_MODE_DOWNLOAD:
					mProgressBar.setVisibility(View.GONE);
					refreshButton.setVisibility(View.VISIBLE);
					// The dialog may not be showing, for example if the user cancelled it. The
					// exception is ignored.
					try {
						dismissDialog(ASYNC_MODE_DOWNLOAD);
					} catch (Exception e) {
					}
					break;

			}
			L.l("result========" + result);
			// Status codes 0 to 11 come from the sync and download calls. Larger values are the
			// modes' own results.
			switch (result) {
				// Status 0 means the sync succeeded. The freshly read list replaces LIST_FILE, and
				// any pending auto-download runs.
				case 0:
					DocIn.LIST_FILE = LIST_FILE_CACHE;
					RefreshUI();
					mListView.onRefreshComplete();
					AutoDownload();
					break;
				// When requestNewAccountForChannel returns false, the user is sent to the login
				// screen and this activity finishes.
				case 1:
					if (!DocInSync.requestNewAccountForChannel()) {
						mListView.onRefreshComplete();
						Intent i = new Intent();
						i.setClass(SharpParam.mContext, ActivityLogin.class);
						startActivity(i);
						finish();
					}
					break;
				// Statuses 3, 5, 10 and 11 each show their own message and switch the account to
				// offline mode.
				case 3:
					Toast.makeText(SharpParam.mContext, R.string.err_msg_fail_server_error, Toast.LENGTH_SHORT).show();
					DocIn.CurAccount.OfflineMode = true;
					RefreshUI();
					mListView.onRefreshComplete();
					break;
				// Status 4 asks whether to remove the missing file at CurrentDownloadIndex from
				// the shelf.
				case 4:
					showDialog(DIALOG_FILE_NOT_EXIST);
					RefreshUI();
					mListView.onRefreshComplete();
					break;
				case 5:
					Toast.makeText(SharpParam.mContext, R.string.err_msg_fail_server_IPban, Toast.LENGTH_SHORT).show();
					DocIn.CurAccount.OfflineMode = true;
					RefreshUI();
					mListView.onRefreshComplete();
					break;
				case 10:
					Toast.makeText(SharpParam.mContext, R.string.err_msg_fail_server_offline, Toast.LENGTH_SHORT).show();
					DocIn.CurAccount.OfflineMode = true;
					RefreshUI();
					mListView.onRefreshComplete();
					break;
				case 11:
					Toast.makeText(SharpParam.mContext, R.string.err_msg_fail_network, Toast.LENGTH_SHORT).show();
					DocIn.CurAccount.OfflineMode = true;
					RefreshUI();
					mListView.onRefreshComplete();
					break;
				case ASYNC_MODE_SQLITE_ONLY:
					DocIn.LIST_FILE = LIST_FILE_CACHE;
					RefreshUI();
					break;
				case ASYNC_MODE_SYNC_COMPARE_SQLITE:
					RefreshUI();
					L.l("-----------process2----------");
					break;
				case ASYNC_MODE_SQLITE_PROCESS_SYNC_COMPARE_SQLITE:
					DocIn.LIST_FILE = LIST_FILE_CACHE;
					RefreshUI();
					L.l("-----------process1----------");
					Process();
					break;
				// A finished download is marked downloaded, saved as such and opened at once.
				case ASYNC_MODE_DOWNLOAD:
					MobclickAgent.onEvent(ActivityBookshelf.this, "Event_Download", "下载次数");
					DocIn.LIST_FILE.get(CurrentDownloadIndex).isDownloaded = true;
					DocIn.LIST_FILE.get(CurrentDownloadIndex).isDownloading = false;
					DocIn.saveFileDownloadState(
							DocIn.LIST_FILE.get(CurrentDownloadIndex).InvoiceID,
							true);
					DocIn.LIST_FILE.get(CurrentDownloadIndex).openFile();
					RefreshUI();
					break;
				// The 500-range download outcomes clear isDownloading so the file can be tapped
				// again.
				case ASYNC_MODE_DOWNLOAD_NO_NETWORK:
					Toast.makeText(SharpParam.mContext, R.string.err_msg_fail_network, Toast.LENGTH_SHORT).show();
					DocIn.CurAccount.OfflineMode = true;
					DocIn.LIST_FILE.get(CurrentDownloadIndex).isDownloading = false;
					break;
				case ASYNC_MODE_DOWNLOAD_ERROR:
					Toast.makeText(SharpParam.mContext, R.string.err_msg_fail_network, Toast.LENGTH_SHORT).show();
					DocIn.CurAccount.OfflineMode = true;
					DocIn.LIST_FILE.get(CurrentDownloadIndex).isDownloading = false;
					break;
				case ASYNC_MODE_DOWNLOAD_USER_INTERRUPT:
					Toast.makeText(SharpParam.mContext, R.string.err_msg_download_interrupt, Toast.LENGTH_SHORT).show();
					DocIn.LIST_FILE.get(CurrentDownloadIndex).isDownloading = false;
					RefreshUI();
					break;
				case OFFLINE_DELETE:
					DocIn.LIST_FILE = LIST_FILE_CACHE;
					RefreshUI();
					break;
				case OFFLINE_STAR:
					DocIn.LIST_FILE = LIST_FILE_CACHE;
					RefreshUI();
					break;
				case OFFLINE_MOVE:
					DocIn.LIST_FILE = LIST_FILE_CACHE;
					RefreshUI();
					break;
				case OFFLINE_SORT:
					DocIn.LIST_FILE = LIST_FILE_CACHE;
					RefreshUI();
					break;
				case OFFLINE_STAR_MOVE:
					DocIn.LIST_FILE = LIST_FILE_CACHE;
					RefreshUI();
					break;
				default:
					break;
			}
			// Runs for every mode and result. Refresh is enabled again and isSyncing is cleared
			// only here.
			mListView.mMaxRange = DocIn.LIST_FILE.size();
			refreshButton.setEnabled(true);
			isSyncing = false;
		}
	}

	/**
	 * Switches the title bar and the rows between normal and edit layouts. The button sets are
	 * exclusive: edit shows move and delete, normal shows tag, settings, store and refresh.
	 */
	public void EditStateTo(Boolean mode) {// 判断编辑模式的状态
		EditMode = mode;
		if (EditMode) {
			if (mListView != null)
				mListView.setFastScrollEnabled(false);
			DocIn.FILE_EDIT_MODE = true;
			editButton.setText(R.string.Bookshelf_confirm);
			tagButton.setVisibility(View.GONE);
			moveButton.setVisibility(View.VISIBLE);
			deleteButton.setVisibility(View.VISIBLE);
			settingButton.setVisibility(View.GONE);
			refreshButton.setVisibility(View.GONE);
			btnBookStore.setVisibility(View.GONE);
			// Resets the selection count and button labels only. The files' Selected flags are
			// cleared by the edit button handler.
			Selected(false);
		} else {
			if (mListView != null)
				mListView.setFastScrollEnabled(true);
			DocIn.FILE_EDIT_MODE = false;
			editButton.setText(R.string.Bookshelf_edit);
			tagButton.setVisibility(View.VISIBLE);
			moveButton.setVisibility(View.GONE);
			deleteButton.setVisibility(View.GONE);
			settingButton.setVisibility(View.VISIBLE);
			btnBookStore.setVisibility(View.VISIBLE);
			// While a task runs, refresh stays hidden; onPostExecute shows it again for the modes
			// it lists.
			if (isSyncing == false) {
				refreshButton.setVisibility(View.VISIBLE);
			}
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * With true, the move and delete labels gain the count, for example "Move(3)". With false, the
	 * count is reset to 0 and plain labels are restored.
	 */
	public void Selected(Boolean mode) {// 已经选中的数据的显示
		if (mode) {
			moveButton.setText(getText(R.string.Bookshelf_move).toString()
					+ "(" + SelectedCount + ")");
			deleteButton.setText(getText(R.string.Bookshelf_delete).toString()
					+ "(" + SelectedCount + ")");
		} else {
			SelectedCount = 0;
			moveButton.setText(R.string.Bookshelf_move);
			deleteButton.setText(R.string.Bookshelf_delete);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		L.l("!!!!!!!!!!!!11111:" + resultCode);
		// Only non-negative result codes are used, and each is read as an index into
		// DocIn.LIST_TAG.
		if (resultCode >= 0) {
			// Every selected file gets the chosen tag's InvoiceID as ParentID.
			for (int i = 0; i < DocIn.LIST_FILE.size(); i++) {// 所有文件
				if (DocIn.LIST_FILE.get(i).Selected) {
					DocIn.LIST_FILE.get(i).ParentID = DocIn.LIST_TAG
							.get(resultCode).InvoiceID;
				}
			}
			L.l("!!!!!!!!!!!!");

			RefreshUI();
			// After a move, edit mode ends and OFFLINE_STAR_MOVE saves stars and tags and reloads
			// the list.
			if (requestCode == TAG_MOVE_TO_MODE) {
				EditStateTo(false);
				Sync(OFFLINE_STAR_MOVE);
			}
			// After a filter choice, files and tags are reread from the store for the chosen tag.
			if (requestCode == TAG_FILTER_MODE) {
				Sync(ASYNC_MODE_SQLITE_ONLY);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Called once per id by the framework's managed dialogs; later showDialog calls reuse the
		// same dialog.
		AlertDialog dialog = null;
		ProgressDialog pdialog;
		AlertDialog.Builder builder;
		switch (id) {
			// 当等待时的显示
			case DIALOG_WAITING:
				pdialog = new ProgressDialog(this);
				pdialog.setTitle(R.string.app_name);
				pdialog.setIcon(R.drawable.icon);
				pdialog.setMessage(getText(R.string.msg_sync_waiting));
				dialog = pdialog;
				break;
			// 设置网络连接未打开时的显示
			case DIALOG_REQUIRE_NETWORK:
				builder = new AlertDialog.Builder(this);
				builder.setMessage(getText(R.string.err_msg_no_network))
						.setCancelable(false).setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												 int id) {
								// Clears offline mode before opening the system network settings.
								DocIn.CurAccount.OfflineMode = false;
								SharpParam.ShowNetWorkSetting();
							}
						});
				builder.setNegativeButton("No",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
												int id) {
								dialog.cancel();
							}
						});
				dialog = builder.create();
				break;
			case DIALOG_FILE_NOT_EXIST:
				builder = new AlertDialog.Builder(this);
				builder.setMessage(getText(R.string.err_msg_fail_file_not_exist))
						.setCancelable(false)
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
														int id) {
										// A missing file is made the only selected one so the
										// OFFLINE_DELETE task, the same one the delete button runs on
										// the user's selection, removes it alone.
										adapter.DoSelect(false);
										DocIn.LIST_FILE
												.get(CurrentDownloadIndex).Selected = true;
										Sync(OFFLINE_DELETE);
										dismissDialog(DIALOG_FILE_NOT_EXIST);
									}
								})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
														int id) {
										dismissDialog(DIALOG_FILE_NOT_EXIST);
									}
								});
				dialog = builder.create();
				break;
			case DIALOG_IS_3G_OR_GPRS:
				builder = new AlertDialog.Builder(this);
				builder.setMessage(getText(R.string.msg_3g_Gprs_mode))
						.setCancelable(false)
						.setPositiveButton(
								getText(R.string.msg_3g_Gprs_mode_known),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
														int id) {
										// Clearing NEED_NOTIFY_3G_MODE means the repeated
										// DownloadFile call starts the download instead of asking
										// again.
										SharpParam.NEED_NOTIFY_3G_MODE = false;
										DownloadFile();
										dismissDialog(DIALOG_IS_3G_OR_GPRS);
									}
								})
						.setNegativeButton(
								getText(R.string.msg_3g_Gprs_mode_Cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
														int id) {
										dismissDialog(DIALOG_IS_3G_OR_GPRS);
									}
								});
				dialog = builder.create();
				break;
			case DIALOG_DELETE_FILES:
				builder = new AlertDialog.Builder(this);
				builder.setMessage(getText(R.string.msg_delete_files))
						.setCancelable(false)
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
														int id) {
										// The background delete runs on the files' Selected flags.
										// Selected(false) then resets only the count and the
										// labels.
										Sync(OFFLINE_DELETE);
										Selected(false);
										dismissDialog(DIALOG_DELETE_FILES);
									}
								})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
														int id) {
										dismissDialog(DIALOG_DELETE_FILES);
									}
								});
				dialog = builder.create();
				break;
			case DIALOG_EXIT_ALL:
				builder = new AlertDialog.Builder(this);
				builder.setMessage("确定退出豆丁书房吗？")
						.setCancelable(false)
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
														int id) {
										// Removes every activity registered with ScreenManager,
										// then ends the process with System.exit.
										ExitMode = true;
										dismissDialog(DIALOG_EXIT_ALL);
										smManager.popAllActivity();
										System.exit(0);
									}
								})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
														int id) {
										dismissDialog(DIALOG_EXIT_ALL);
									}
								});
				dialog = builder.create();
				break;
			// A dialog built from a layout that shows the file name, size, percentage and progress
			// bar, used while a download runs.
			case ASYNC_MODE_DOWNLOAD:
				// =======添加下载进度showDialog========
				builder = new AlertDialog.Builder(this);
				LayoutInflater inflater;
				View layout;

				// 判断是否是高分辨率
				if (screenWidth >= 720 && screenHeight >= 1184) {
					inflater = LayoutInflater.from(this);
					layout = inflater.inflate(R.layout.download_file_layout_4_big,
							(ViewGroup) findViewById(R.id.download_file_xml_4big));
					builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							DocIn.LIST_FILE.get(CurrentDownloadIndex).isDownloading = false;
							L.l("onCancel:----------" + DocIn.LIST_FILE.get(CurrentDownloadIndex).getName());
							downloadAlertDialog.cancel();
						}
					});
					builder.setView(layout);

					downLoadFileFileName = (TextView) layout.findViewById(R.id.download_bookname_4big);
					downLoadFileProgressBar = (ProgressBar) layout.findViewById(R.id.download_progressbar_4big);
					downLoadFileFileSize = (TextView) layout.findViewById(R.id.download_size_4big);
					downLoadFileProgress = (TextView) layout.findViewById(R.id.download_level_4big);

					downloadAlertDialog = builder.create();

					// Cancelling or dismissing the dialog clears isDownloading. onPostExecute
					// dismisses it after each download, so the flag is cleared on every path.
					downloadAlertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							DocIn.LIST_FILE.get(CurrentDownloadIndex).isDownloading = false;
							L.l("onCancel:----------" + DocIn.LIST_FILE.get(CurrentDownloadIndex).getName());
						}
					});

					// Checks that the list is not empty before reading the file at
					// CurrentDownloadIndex.
					downloadAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							if (DocIn.LIST_FILE.size() > 0) {
								DocIn.LIST_FILE.get(CurrentDownloadIndex).isDownloading = false;
								L.l("onDismiss:----------" + DocIn.LIST_FILE.get(CurrentDownloadIndex).getName());
							}
						}
					});
				} else {
					inflater = LayoutInflater.from(this);
					layout = inflater.inflate(R.layout.download_file_layout,
							(ViewGroup) findViewById(R.id.download_file_xml));
					builder.setView(layout);
					builder.setTitle(R.string.app_name);

					downLoadFileFileName = (TextView) layout.findViewById(R.id.download_bookname);
					downLoadFileProgressBar = (ProgressBar) layout.findViewById(R.id.download_progressbar);
					downLoadFileFileSize = (TextView) layout.findViewById(R.id.download_size);
					downLoadFileProgress = (TextView) layout.findViewById(R.id.download_level);

					// Cancels through downloadAlertDialog, which is assigned a few lines below.
					// The click can only happen after that assignment.
					Button button = (Button) layout.findViewById(R.id.download_cancel);
					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							DocIn.LIST_FILE.get(CurrentDownloadIndex).isDownloading = false;
							L.l("onCancel:----------" + DocIn.LIST_FILE.get(CurrentDownloadIndex).getName());
							downloadAlertDialog.cancel();
						}
					});

					downloadAlertDialog = builder.create();

					downloadAlertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							DocIn.LIST_FILE.get(CurrentDownloadIndex).isDownloading = false;
							L.l("onCancel:----------" + DocIn.LIST_FILE.get(CurrentDownloadIndex).getName());
						}
					});

					downloadAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							if (DocIn.LIST_FILE.size() > 0) {
								DocIn.LIST_FILE.get(CurrentDownloadIndex).isDownloading = false;
								L.l("onDismiss:----------" + DocIn.LIST_FILE.get(CurrentDownloadIndex).getName());
							}
						}
					});
				}

				// The dialog is built once, so the downLoadFile* fields keep pointing at the views
				// of this instance.
				dialog = downloadAlertDialog;
				// ==================end dialog====================
				break;
		}
		return dialog;
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Returning false hands every message on to the Handler's own handleMessage.
		return false;
	}

	public void Process() {
		// The server sync starts only when ProcessLog calls BackgroundProcess. That sync then
		// returns a status which onPostExecute handles.
		DocInProcess mExecutor = new DocInProcess();
		mExecutor
				.ProcessLog(new DocInProcess.BackgroundProcessCallback() {
					public void BackgroundProcess() {
						Sync(ASYNC_MODE_SYNC_COMPARE_SQLITE);
					}
				});
	}

	@Override
	public void onClick(int index) {
	}

	@Override
	public void onSelected(int index) {// 判断text的选中状态
		Boolean IsSelected = false;
		// SelectedCount is reset before the loop, so repeated calls never add to an old count.
		SelectedCount = 0;
		for (int i = 0; i < DocIn.LIST_FILE.size(); i++) {// 所有的选中的状态
			if (DocIn.LIST_FILE.get(i).Selected == true) {
				IsSelected = true;
				SelectedCount++;
			}
		}
		Selected(IsSelected);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens the exit dialog, and returning true consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showDialog(DIALOG_EXIT_ALL);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Attaches a new adapter, the drop listener and the list's click, long-click, scroll and
	 * refresh handlers.
	 */
	public void ShowList() {
		mListView = (CustomListView) findViewById(R.id.pulllist);
		adapter = new FileAdapter(this);
		adapter.setViewListener(this);
		mListView.setAdapter(adapter);
		// Drags end in mDropListener, which reorders LIST_FILE and saves the new OrderID.
		mListView.setDropListener(mDropListener);
		mListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		mListView.setItemsCanFocus(true);
		mListView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					public boolean onItemLongClick(AdapterView<?> parent,
												   View v, int position,
												   long id) {
						// Ignores an empty list and position 0, which holds no file.
						if (DocIn.LIST_FILE.size() > 0 && position > 0) {
							int mPosition = position - 1;
							if (DocIn.LIST_FILE.get(mPosition).InvoiceID >= 0
									&& EditMode == false
									&& DocIn.LIST_FILE.get(mPosition).isDownloading == false) {
								// A long press forces a download again. A file already marked
								// downloaded loses that mark, a toast names it, and DownloadFile
								// starts.
								if (DocIn.LIST_FILE.get(mPosition).isDownloaded) {
									DocIn.LIST_FILE.get(mPosition).isDownloaded = false;
									DocIn.saveFileDownloadState(
											DocIn.LIST_FILE.get(mPosition).InvoiceID,
											false);
									String message = ActivityBookshelf.this
											.getText(
													R.string.msg_redownload_file)
											.toString()
											+ DocIn.LIST_FILE.get(mPosition)
											.getName();
									Toast.makeText(SharpParam.mContext,
											message, Toast.LENGTH_SHORT).show();
								}

								CurrentDownloadIndex = mPosition;

								 DownloadFile();
								return true; // 已处理，松手时不再当作点击
							}
						}
						return false;
					}
				});

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
									int position, long id) {
				if (position > 0) {
					int mPosition = position - 1;
					if (!EditMode) {
						// 判断书籍是否下载
						CurrentDownloadIndex = mPosition;

						if (DocIn.LIST_FILE.get(CurrentDownloadIndex).isDownloaded &&
						DocIn.LIST_FILE.get(CurrentDownloadIndex).FileExist()) {
							DocIn.LIST_FILE.get(CurrentDownloadIndex).openFile();
						} else {
							if (DocIn.LIST_FILE.get(CurrentDownloadIndex).isDownloaded) {
								DocIn.LIST_FILE.get(mPosition).isDownloaded = false;
								DocIn.saveFileDownloadState(
										DocIn.LIST_FILE.get(mPosition).InvoiceID, false);
							}
							DownloadFile();
						}
					} else {
						// long select
						if (mPosition < DocIn.LIST_FILE.size()) {
							DocIn.LIST_FILE.get(mPosition).Selected = !DocIn.LIST_FILE.get(mPosition).Selected;
							onSelected(mPosition);
						}
						adapter.notifyDataSetChanged();
						// end long seleted
					}
				}

			}
		});

		mListView
				.setOnScrollListener(new AbsListView.OnScrollListener() {

					@Override
					public void onScrollStateChanged(AbsListView view,
												 int scrollState) {
						if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
							DocIn.BOOKSHELF_ON_SCROLL = false;
							adapter.notifyDataSetChanged();
						} else {
							DocIn.BOOKSHELF_ON_SCROLL = true;
						}
					}

					@Override
					public void onScroll(AbsListView view,
										 int firstVisibleItem, int visibleItemCount,
										 int totalItemCount) {
					}
				});

		// 添加更新数据
		mListView.setonRefreshListener(new CustomListView.OnRefreshListener() {
			public void onRefresh() {
				if (!isSyncing) {
					if (!SharpParam.RequestNetworkInfo()) {
						showDialog(DIALOG_REQUIRE_NETWORK);
						mListView.onRefreshComplete();
					} else {
						Sync(ASYNC_MODE_PROCESS_SYNC_COMPARE_SQLITE);
					}
				}
			}
		});
	}

	/**
	 * Renders DocIn.LIST_FILE live, without a copy, so the list may only change on the UI thread
	 * followed by notifyDataSetChanged.
	 */
	public class FileAdapter extends BaseAdapter {

		private DocIn.ViewListener mViewListener = null;

		/**
		 * Loads thumbnails and reports results through DocInExecutor.ImageCallback.
		 */
		private final DocInExecutor mExecutor = new DocInExecutor();

		private final LayoutInflater mInflater;

		public FileAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			// init clears every file's Selected flag, so creating an adapter resets the selection.
			init();
		}

		public void setViewListener(DocIn.ViewListener viewListener) {
			mViewListener = viewListener;
			L.l("------  !!!!----mViewListener: " + (mViewListener == null));
		}

		/**
		 * Sets or clears Selected on every file and redraws. SelectedCount is not updated here;
		 * callers follow up with onSelected.
		 */
		public void DoSelect(Boolean IsSelect) {
			for (int i = 0; i < DocIn.LIST_FILE.size(); i++) {
				DocIn.LIST_FILE.get(i).Selected=IsSelect;
			}
			this.notifyDataSetChanged();
		}

		private void init() {
			this.DoSelect(false);
		}

		@Override
		public int getCount() {
			return DocIn.LIST_FILE.size();
		}

		@Override
		public Object getItem(int position) {
			return DocIn.LIST_FILE.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are positions, so they change whenever the list is reordered.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Rows are inflated once and then reused. ViewHolder keeps their child views, so
			// findViewById runs only on inflation.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.file_adapter_item,
						null);

				holder.thumb = (ImageView) convertView.findViewById(R.id.thumb);
				holder.synced = (ImageView) convertView
						.findViewById(R.id.synced);
				holder.star = (Button) convertView.findViewById(R.id.btnstar);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.mdate = (TextView) convertView.findViewById(R.id.mdate);
				holder.select = (Button) convertView.findViewById(R.id.btncbx);
				holder.dragger = (ImageView) convertView.findViewById(R.id.main_grabber);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			convertView.setVisibility(View.VISIBLE);
			if (EditMode == true) {
				holder.dragger.setVisibility(View.VISIBLE);
			} else {
				holder.dragger.setVisibility(View.GONE);
			}
			if (position > DocIn.LIST_FILE.size()) {
				convertView = null;
			} else {
				try {
					// The thumb view's id becomes the file's InvoiceID. Thumbnail loads compare
					// against it, so a reused row never shows an image meant for another file.
					holder.thumb.setId(DocIn.LIST_FILE.get(position).InvoiceID);
					holder.mdate.setVisibility(View.VISIBLE);

					// Files with InvoiceID above 0 go through loadThumb (a thumbnail or an extension
					// icon, by the thumbnail setting). Others get a fixed icon from their extension
					// or name.
					if (DocIn.LIST_FILE.get(position).InvoiceID > 0) {
						loadThumb(position, DocIn.LIST_FILE.get(position).InvoiceID,
								holder.thumb);
					} else {
						// 显示本地文件的图标
						if (DocIn.LIST_FILE.get(position).Extention
								.equalsIgnoreCase("pdf")) {
							// The checks are independent, so a later match overrides an earlier
							// one. For example, the two names checked below replace any extension
							// icon.
							holder.thumb.setImageResource(R.drawable.ext_pdf);
						}

						if (DocIn.LIST_FILE.get(position).Extention
								.startsWith("doc")) {
							holder.thumb.setImageResource(R.drawable.ext_doc);
						}
						if (DocIn.LIST_FILE.get(position).Extention
								.equalsIgnoreCase("txt")) {
							holder.thumb.setImageResource(R.drawable.ext_txt);
						}
						if (DocIn.LIST_FILE.get(position).getName()
								.equals("30岁赚够一辈子的钱")) {
							holder.thumb.setImageResource(R.drawable.referral);
						}
						if (DocIn.LIST_FILE.get(position).getName()
								.equals("欢迎使用豆丁书房")) {
							holder.thumb.setImageResource(R.drawable.welcome);
						}
					}

					if (DocIn.LIST_FILE.get(position).isDownloaded) {
						holder.synced.setVisibility(View.VISIBLE);
					} else {
						holder.synced.setVisibility(View.GONE);
					}

					// The tag carries the row's position, and the click reads it back, because the
					// listener may be attached to a reused row.
					holder.star.setTag(position);
					holder.star.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							int position = Integer.parseInt(v.getTag()
									.toString());
							Button mstar = (Button) v;
							// The background is set from the old state, then Star flips.
							// notifyDataSetChanged then redraws the row from the new state.
							if (DocIn.LIST_FILE.get(position).Star) {
								mstar
										.setBackgroundResource(R.drawable.btn_star_selection2);
							} else {
								mstar
										.setBackgroundResource(R.drawable.btn_star_selection1);
							}
							DocIn.LIST_FILE.get(position).Star = !DocIn.LIST_FILE
									.get(position).Star;

							// Records that stars changed, so leaving edit mode saves them with
							// OFFLINE_STAR_MOVE.
							starFlag = true;
							notifyDataSetChanged();
						}
					});

					// ModifyDate values not later than this cutoff show "N/A" instead of a
					// formatted date.
					Date tDate = new GregorianCalendar(2000, 1, 1)
							.getTime();
					if (DocIn.LIST_FILE.get(position).ModifyDate.getTime() > tDate
							.getTime()) {
						SimpleDateFormat formatter = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss");
						String dateString = formatter
								.format(DocIn.LIST_FILE.get(position).ModifyDate);
						holder.mdate.setText(dateString);
					} else {
						holder.mdate.setText("N/A");
					}

					// In edit mode every row shows an enabled star and a checkbox. The name gets
					// 180 pixels instead of 250 to leave room.
					if (EditMode) {
						if (DocIn.LIST_FILE.get(position).Star) {
							holder.star
									.setBackgroundResource(R.drawable.btn_star_selection1);
						} else {
							holder.star
									.setBackgroundResource(R.drawable.btn_star_selection2);
						}

						holder.star.setEnabled(true);
						holder.star.setVisibility(View.VISIBLE);
						holder.select.setVisibility(View.VISIBLE);

						if (DocIn.LIST_FILE.get(position).Selected) {
							holder.select
									.setBackgroundResource(R.drawable.cbx_selection1);
						} else {
							holder.select
									.setBackgroundResource(R.drawable.cbx_selection2);
						}

						// Toggles the flag, then has the listener recount so the move and delete
						// labels stay right. It falls back to the activity when no listener was
						// set.
						holder.select.setTag(position);
						holder.select.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								int position = Integer.parseInt(v.getTag()
										.toString());
								Button mcbox = (Button) v;
								Boolean IsSelected = DocIn.LIST_FILE
										.get(position).Selected;
								if (IsSelected) {
									mcbox
											.setBackgroundResource(R.drawable.cbx_selection1);
								} else {
									mcbox
											.setBackgroundResource(R.drawable.cbx_selection2);
								}
								DocIn.LIST_FILE.get(position).Selected = !IsSelected;
								if(mViewListener == null){
									mViewListener = ActivityBookshelf.this;
								}
								mViewListener.onSelected(position);
								notifyDataSetChanged();
							}
						});
						holder.name = SharpParam.getTextView(
								holder.name,
								DocIn.LIST_FILE.get(position).getName(),
								"." + DocIn.LIST_FILE.get(position).Extention,
								14.0f, 180);
					} else {
						holder.name = SharpParam.getTextView(
								holder.name,
								DocIn.LIST_FILE.get(position).getName(),
								"." + DocIn.LIST_FILE.get(position).Extention,
								14.0f, 250);
						holder.select.setVisibility(View.GONE);
						// Outside edit mode only starred files show a star, and it cannot be
						// pressed.
						if (DocIn.LIST_FILE.get(position).Star) {
							holder.star
									.setBackgroundResource(R.drawable.btn_star_selection1);
							holder.star.setVisibility(View.VISIBLE);
							holder.star.setEnabled(false);
						} else {
							holder.star.setVisibility(View.GONE);
						}
					}
				} catch (Exception e) {
					// If a row fails to render, the error is printed and the row is returned as it
					// stands.
					e.printStackTrace();
				}
			}

			return convertView;
		}

		// 按扩展名显示图标
		private void showExtensionIcon(int position, int invoiceid, final ImageView thumb) {
			// Starts from the txt icon, so an unmatched extension keeps it. Each later match
			// replaces the icon, and at most one of these checks matches a given extension.
			String extString = DocIn.LIST_FILE.get(position).Extention;
			thumb.setImageResource(R.drawable.ext_txt);
			if (extString.equalsIgnoreCase("pdf")) {
				thumb.setImageResource(R.drawable.ext_pdf);
			}
			if (extString.equalsIgnoreCase("jpg")
					|| extString.equalsIgnoreCase("jpeg")
					|| extString.equalsIgnoreCase("tif")) {
				thumb.setImageResource(R.drawable.ext_jpg);
			}
			if (extString.equalsIgnoreCase("bmp")) {
				thumb.setImageResource(R.drawable.ext_bmp);
			}
			if (extString.equalsIgnoreCase("doc")
					|| extString.equalsIgnoreCase("docx")
					|| extString.equalsIgnoreCase("rtf")) {
				thumb.setImageResource(R.drawable.ext_doc);
			}
			if (extString.equalsIgnoreCase("epub")) {
				thumb.setImageResource(R.drawable.ext_epub);
			}
			if (extString.equalsIgnoreCase("gif")) {
				thumb.setImageResource(R.drawable.ext_gif);
			}
			if (extString.equalsIgnoreCase("ini")) {
				thumb.setImageResource(R.drawable.ext_ini);
			}
			if (extString.equalsIgnoreCase("mp3")) {
				thumb.setImageResource(R.drawable.ext_mp3);
			}
			if (extString.equalsIgnoreCase("pdf")) {
				thumb.setImageResource(R.drawable.ext_pdf);
			}
			if (extString.equalsIgnoreCase("png")) {
				thumb.setImageResource(R.drawable.ext_png);
			}
			if (extString.equalsIgnoreCase("ppt")
					|| extString.equalsIgnoreCase("pptx")) {
				thumb.setImageResource(R.drawable.ext_ppt);
			}
			if (extString.equalsIgnoreCase("rar")) {
				thumb.setImageResource(R.drawable.ext_rar);
			}
			if (extString.equalsIgnoreCase("txt")) {
				thumb.setImageResource(R.drawable.ext_txt);
			}
			if (extString.equalsIgnoreCase("url")) {
				thumb.setImageResource(R.drawable.ext_url);
			}
			if (extString.equalsIgnoreCase("xls")
					|| extString.equalsIgnoreCase("xlsx")) {
				thumb.setImageResource(R.drawable.ext_xls);
			}
			if (extString.equalsIgnoreCase("xml")) {
				thumb.setImageResource(R.drawable.ext_xml);
			}
			if (extString.equalsIgnoreCase("zip")) {
				thumb.setImageResource(R.drawable.ext_zip);
			}
		}

		// 加载缩略图，只在视图仍对应该文档时才设置图片
		private void loadThumbBitmap(int position, final int invoiceid, final ImageView thumb) {
			// The image can arrive as the return value or later through the callback, and both
			// routes are handled. Each checks that the view's id still equals invoiceid. A null
			// bitmap shows the default thumb.
			try {
				Bitmap mbitmap = mExecutor.loadBitmap(position, invoiceid, new DocInExecutor.ImageCallback() {
					public void imageLoaded(Bitmap imageBitmap) {
						if (imageBitmap != null) {
							if (thumb.getId() == invoiceid) {
								thumb.setImageBitmap(imageBitmap);
							}
						} else {
							if (thumb.getId() == invoiceid) {
								thumb.setImageResource(R.drawable.thumb);
							}

						}
					}
				});
				// A null return sets the default thumb now. A bitmap delivered later by the
				// callback replaces it.
				if (mbitmap != null) {
					if (thumb.getId() == invoiceid) {
						thumb.setImageBitmap(mbitmap);
					}
				} else {
					if (thumb.getId() == invoiceid) {
						thumb.setImageResource(R.drawable.thumb);
					}
				}
			} catch (Exception e) {
			}
		}

		// 根据设置选择缩略图的加载方式
		private void loadThumb(int position, int invoiceid, final ImageView thumb) {
			// DocIn.FILE_SHOW_THUMB chooses between loaded thumbnails and icons picked by
			// extension.
			if (DocIn.FILE_SHOW_THUMB) {
				loadThumbBitmap(position, invoiceid, thumb);
			} else {
				showExtensionIcon(position, invoiceid, thumb);
			}
		}

		/**
		 * Child views of one row, stored in the row's tag.
		 */
		public final class ViewHolder {
			public ImageView thumb;
			public ImageView synced;
			public TextView name;
			public TextView mdate;
			public Button star;
			public Button select;
			public ImageView dragger;
		}

	}

	/**
	 * @param fileList
	 *            传入的文件目录
	 * @param toPos
	 *            需要开始排序的位置
	 */
	public void sortCacheFile(List<DocIn.DocInFile> fileList, int toPos) {
		// Gives the file at toPos an OrderID derived from its neighbours. Each while loop runs at
		// most once and acts as an if.
		int changID;
		int tempLast, lastID;
		int tempNext, nextID;
		changID = toPos;
		tempLast = toPos - 1;
		// 当changeID为0，即第一个时候
		while (tempLast < 0) {
			// At the top of the list the file gets 100 more than the entry after it. For example,
			// 500 becomes 600. The list needs at least two entries here.
			changID = toPos;
			L.l("changID: " + changID + " ***********tempLast: " + fileList.get(1).OrderID);
			fileList.get(changID).OrderID = fileList.get(1).OrderID + 100.0f;
			break;
		}
		// A file dropped below the top uses the entry before it and, unless it is last, the entry
		// after it.
		while ((tempLast >= 0)) {
			lastID = toPos - 1;
			tempNext = toPos + 1;
			L.l("***********tempNext: " + tempNext + " >size: " + (fileList.size() - 1));
			// At the bottom the file gets half of the entry before it, which keeps it below that
			// entry while values are positive. For example, 40 gives 20.
			if (tempNext > fileList.size() - 1) {
				// 当到了整个表的最后一个位置时
				nextID = fileList.size() - 2;
				float tempOrder = fileList.get(nextID).OrderID;
				if (tempOrder == 0) {
					// Walks back over entries whose OrderID is 0. If all are 0, nextID drops below
					// 0 and the file also gets 0.
					while ((tempOrder == 0) && (--nextID >= 0)) {
						tempOrder = fileList.get(nextID).OrderID;
						L.l("-----一直在找： nextID: " + nextID + "  name: " + fileList.get(nextID).getName() + "  orderID: " + fileList.get(nextID).OrderID);
					}
				}
				fileList.get(changID).OrderID = tempOrder / 2;
				L.l("*********最后得到**final orderID: " + tempOrder + "  orderID/2: " + tempOrder / 2);
				break;
			}
			// 当既不是第一个，也不是最后一个
			Float lastOrderID, nextOrderID, changedOrderID;
			// Between two entries the file gets their average. For example, 300 and 200 give 250,
			// which keeps it between them.
			nextID = toPos + 1;
			lastOrderID = fileList.get(lastID).OrderID;
			nextOrderID = fileList.get(nextID).OrderID;
			changedOrderID = (lastOrderID + nextOrderID) / 2;
			L.l("  changID: " + changID + " *******lastOrderID: " + lastOrderID + "  nextOrderID: " + nextOrderID);
			fileList.get(changID).OrderID = changedOrderID;
			break;
		}
	}

}
