/*
 * Runs the splash screen on every resume. It waits for external storage, blocks while an old
 * package is installed, may offer an extra reader download, and then routes to the welcome, login
 * or bookshelf screen. onResume calls init, which reads preferences and either shows a dialog
 * whose buttons later call Login or calls Login directly. Login starts a DocInAsyncTask whose
 * background code is mapped in onPostExecute to a redirect, a dialog or another init. init, Login
 * and the task share old_package_Flag: while it is set, Login does nothing. Redirect leaves after
 * a delay on a background thread.
 */
package com.pelvetor.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvetor.library.DocIn;
import com.pelvetor.library.DocInSync;
import com.mobclick.android.MobclickAgent;
import com.welrirel.library.CheckUpdateService;
import com.welrirel.library.L;
import com.welrirel.library.SharpCon;
import com.welrirel.library.SharpParam;
import com.welrirel.library.UpdateNewAPKService;

import java.io.File;
import java.io.FileFilter;

import org.json.JSONObject;

public class ActivitySplash extends Activity {

	/**
	 * Dialog ids and task modes share one int space and are switched on in onCreateDialog,
	 * doInBackground and onPostExecute, so they must stay distinct from each other and from the
	 * result codes 0, 1, 3, 10 and 11.
	 */
	private static final int DIALOG_WAITING = 100;
	private static final int MSG_NO_SDCARD = 101;
	private static final int MSG_SYNC_TAG = 102;
	private static final int MSG_CHECK_VERSION = 103;
	private static final int MSG_NEW_VERSION = 104;
	private static final int MSG_NONEED_UPDATE = 105;
	private static final int MSG_FOUND_OLD_PACKAGE = 106;
	private static final int MSG_DOWNLOAD_APP = 110;
	private static final int DIALOG_DOWNLOAD_OR_NOT = 111;
	private static final int DIALOG_DOCINREADER_OR_NOT = 112;
	private static final int MSG_DOWNLOAD_FAIL = 500;

	private static final int MSG_DOWNLOAD_SUCCESS = 600;

	private ProgressDialog mDownloadProgressDialog;
 
	private TextView mProcessInfo;
	private TextView mAppVersion;
	private Context mContext;
	/**
	 * Delay in milliseconds that Redirect waits before leaving the splash screen.
	 */
	private Integer Waiting = 2000;
	
	/**
	 * Package probed at startup; while it stays installed the user is held at the uninstall
	 * prompt.
	 */
	private String old_packageString="com.pelvetor.bookshelf";
	/**
	 * While true, Login returns without acting; only onPostExecute clears it, once the polling
	 * task sees the package gone.
	 */
	private Boolean old_package_Flag=false;
	/**
	 * Never reset, so after an old package is seen, later onResume calls skip init and only the
	 * polling task moves on.
	 */
	private boolean old_package_Found=false;
	
	//检测是否安装了开放阅读器
	private static int DocIn_Reader_Version = 0;
	/**
	 * Static, so fetched values persist for the process; the reader dialog needs a version above
	 * 1000 and a non-empty url.
	 */
	private static String DocIn_Reader_Url = "";
	private SharedPreferences MY_SHARE_PREFS;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		L.l("---------------------------------------------DocInBookshelf-------------------------------------------");
		super.onCreate(savedInstanceState);
		// Error reporting is registered only when DocIn.catchExceptionFlag is set.
		if ( DocIn.catchExceptionFlag ) MobclickAgent.onError(this);
		setContentView(R.layout.activitysplash);
		mContext = this;

		mProcessInfo = (TextView) findViewById(R.id.mProcessInfo1);
		mAppVersion = (TextView) findViewById(R.id.txtVersion);

	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// init runs on every resume, including returns from the uninstall screen, and not only
		// after onCreate; without storage a task polls once a second and calls init again when it
		// is mounted.
		if (SharpParam.isSDMounted()) {
			init();
		} else {
			Toast.makeText(this, "未检测到 SDCard", Toast.LENGTH_LONG).show();
			task(MSG_NO_SDCARD);
		}
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	public void init() {
		// 发现旧版后只由等待卸载的任务继续
		if (old_package_Found) return;
		SharpParam.InitParam(this, getWindow());
		
		//判断是否卸载老的版本
		L.l("------^^^^^^----11111111-------");
		// Shows the non-cancelable uninstall prompt and starts a task that polls until the package
		// is removed; init goes on, but its Login calls do nothing until the flag clears.
		if( SharpParam.checkApkExist(old_packageString) ){
			old_package_Flag = old_package_Found = true;
			showDialog(MSG_FOUND_OLD_PACKAGE);
			task(MSG_FOUND_OLD_PACKAGE);
		}
		
		mAppVersion.setText(SharpParam.APP_VERSION_NAME);
		MY_SHARE_PREFS = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Missing preferences default to true, and the writes below store these values explicitly.
		boolean autoupdate = MY_SHARE_PREFS.getBoolean("autoupdate", true);
		MY_SHARE_PREFS.getBoolean("account", true);
		boolean installDocinReader = MY_SHARE_PREFS.getBoolean("installDocinReader", true);
		DocIn.FILE_SHOW_THUMB = MY_SHARE_PREFS.getBoolean("fileshowthumb", false);
		MY_SHARE_PREFS.edit().putBoolean("account", true).commit() ;
		
		// A NameNotFoundException means the reader package is absent; only then, and only if the
		// user has not declined before, is the version info fetched.
		try {
			getPackageManager().getPackageInfo("com.pelvetor.zlibrary.ui.android", 0);
		}catch (PackageManager.NameNotFoundException e){
			if (installDocinReader) {
				MY_SHARE_PREFS.edit().putBoolean("installDocinReader", true).commit() ;
				String url = DocIn.URL_VERSION_CHECK + "?platform=android&desktype=" + "1" + "&ssl=1";
				try {
					// Any failure in the fetch or JSON parse is printed and leaves the previous
					// static values, which skips the dialog on a first run.
					String jString = SharpCon.Get(url, "UTF-8");
					JSONObject jsonObject = new JSONObject(jString);
					DocIn_Reader_Version = jsonObject.getInt("version");
					DocIn_Reader_Url = jsonObject.getString("fileurl");
				} catch (Exception ee) {
					ee.printStackTrace();
				}
				
				// Returning skips the autoupdate branch; every dialog button calls Login, so the
				// flow continues from there. Example: version 1200 with a url shows the dialog,
				// while version 1000 does not.
				if (DocIn_Reader_Version>1000 && DocIn_Reader_Url.length()>0) {
					showDialog(DIALOG_DOCINREADER_OR_NOT);
					return;
				}
			}
		}

		
		// With autoupdate on, Login runs and CheckUpdateService is started; with it off, Login is
		// called only when no old package was found.
		if (autoupdate) {
			Login();
			MY_SHARE_PREFS.edit().putBoolean("autoupdate", true).commit() ;
			Intent checkupdateservice = new Intent();
			checkupdateservice.setClass(mContext, CheckUpdateService.class);
			mContext.startService(checkupdateservice);
		} else {
			L.l("===========11111===old_package_Flag:" + old_package_Flag );
			
			if( !old_package_Flag ) Login();
		}
		
		L.l( "sample1234 加密：" + DocIn.DES.encrypt("sample1234")
				+ "  解密：" + DocIn.DES.decrypt(DocIn.DES.encrypt("sample1234")));
	}
	

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_WAITING:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setTitle(R.string.app_name);
			progressDialog.setIcon(R.drawable.icon);
			progressDialog.setMessage(getText(R.string.msg_sync_waiting));
			dialog = progressDialog;
			break;
		case MSG_NEW_VERSION:
			// Kept in a field so the dialog can be reached after creation; horizontal determinate
			// style for percent progress.
			mDownloadProgressDialog = new ProgressDialog(this);
			mDownloadProgressDialog.setTitle(R.string.app_name);
			mDownloadProgressDialog.setIcon(R.drawable.icon);
			mDownloadProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mDownloadProgressDialog.setMessage(getText(R.string.msg_sync_waiting));
			mDownloadProgressDialog.setIndeterminate(false);
			dialog = mDownloadProgressDialog;
			break;
		case MSG_FOUND_OLD_PACKAGE:
			AlertDialog.Builder uninstallBuilder = new AlertDialog.Builder(this);
			uninstallBuilder.setTitle("卸载旧版" ).setMessage(getText(R.string.msg_found_old_version))
				.setCancelable(false)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Opens the system uninstall screen; the prompt has no other button and
						// cannot be canceled, so the flow moves on only when the polling task
						// finishes.
						Uri packageURI = Uri.parse("package:"+old_packageString );
			            Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
			            startActivity(uninstallIntent);
				}
			});
			dialog = uninstallBuilder.create();
			break;
		case DIALOG_DOWNLOAD_OR_NOT:
			AlertDialog.Builder updateBuilder = new AlertDialog.Builder(this);
			updateBuilder.setTitle("系统更新" ).setMessage(getText(R.string.msg_found_new_version))
				.setCancelable(false)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// The code returned by DocInSync.DownloadApp is handled in onPostExecute,
						// where MSG_DOWNLOAD_SUCCESS leads to install.
						task(MSG_DOWNLOAD_APP);
				}
			}
			)
			.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Login() ;
				}
			 }
			);
			dialog = updateBuilder.create();
			break;
		case DIALOG_DOCINREADER_OR_NOT:
			AlertDialog.Builder readerBuilder = new AlertDialog.Builder(this);
			readerBuilder.setTitle( "开放阅读")
			.setMessage("是否体验开放阅读器？")
			.setCancelable(false)
			.setPositiveButton("是", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// The file name is the url part after the last slash, e.g.
					// ".../files/reader.apk" gives "reader.apk"; Login runs without waiting for
					// the download.
					Intent i = new Intent ( getBaseContext() , UpdateNewAPKService.class) ;						
					i.putExtra("updateurl", DocIn_Reader_Url) ;
					i.putExtra("updatename", DocIn_Reader_Url.substring(DocIn_Reader_Url.lastIndexOf("/") + 1)) ;
					startService(i) ;
					L.l("===========startService==") ;
					Login() ;
				}
				}
			)
			.setNeutralButton("否", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Storing false makes later init calls skip the reader check, while "later"
					// leaves it true so the prompt can return.
					SharedPreferences.Editor editor=MY_SHARE_PREFS.edit();
					editor.putBoolean("installDocinReader", false);
					editor.commit();	
					Login() ;
				}
			}
			)
			.setNegativeButton("稍后再说", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Login() ;
				}
			}
			);
			dialog = readerBuilder.create();
			break;				
		}
		return dialog;
	}

	public void Login() {
		// No account goes to the welcome screen; otherwise the MSG_SYNC_TAG task returns 0, which
		// redirects to the bookshelf.
		if ( !old_package_Flag ) {
			if (DocIn.CurAccount == null) {
				Redirect(ActivityWelcome.class);
			} else {
				task(MSG_SYNC_TAG);
			} 
		}
	}

	/**
	 * The Runnable waits on itself, so wait(Waiting) acts as a timed sleep; an interrupt only
	 * shortens it and the redirect still happens.
	 */
	public void Redirect(final Class to) {
		final Activity activity = this;
		new Thread(new Runnable() {
			public void run() {
				try {
					synchronized (this) {
						wait(Waiting);
					}
				} catch (InterruptedException e) {
				}

				Intent intent = new Intent();
				intent.setClass(SharpParam.mContext, to);
				activity.startActivity(intent);
				activity.finish();
			}
		}).start();
	}

	/**
	 * A new AsyncTask per call, since one instance can execute only once; the mode picks both the
	 * background work and the UI text.
	 */
	public void task(Integer mode) {
		DocInAsyncTask task = new DocInAsyncTask(mode);
		task.execute();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back finishes and ends the process, so pending tasks and Redirect threads stop with it.
	    if (keyCode == KeyEvent.KEYCODE_BACK)
	    {
	        finish();
	        System.exit(0) ;
	        return true;
	    } 
	    else 
	    {
	        return super.onKeyDown(keyCode, event);
	    }
	}
	
	public class DocInAsyncTask extends AsyncTask<Integer, DocIn.ProcessInfo, Integer> {

		/**
		 * Fixed at construction; the execute parameters are ignored.
		 */
		private int AsyncMode = 0;

		public DocInAsyncTask(Integer mode) {
			AsyncMode = mode;
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			Integer result = 0;
			int no_sdcard_flag = 0;
			switch (AsyncMode) {
			case MSG_NO_SDCARD:
				result = MSG_NO_SDCARD;
				// The flag never changes, so the loop ends only by break once storage is mounted;
				// onPostExecute then calls init.
				while (no_sdcard_flag == 0) {
					if (SharpParam.isSDMounted()) {
						result = MSG_NO_SDCARD;
						break;
					} else {
						SystemClock.sleep(1000);
					}
				}
				break;
				
			case MSG_CHECK_VERSION:
				if( DocInSync.CheckUpdate() ){
					result = MSG_NEW_VERSION ;				
				}else{
					result = MSG_NONEED_UPDATE;					
				}
				L.l("------^^^^^^----444444444-------:" + result);
				break;	
				
			case MSG_FOUND_OLD_PACKAGE:
				L.l("===========222222===old_package_Flag:" + String.valueOf(old_package_Flag) );
				// Polls once a second while the package exists; in every case it returns
				// MSG_FOUND_OLD_PACKAGE, which clears the flag and calls Login.
				while( old_package_Flag ){
					if( SharpParam.checkApkExist(old_packageString) ){
						SystemClock.sleep(1000);
					}else{
						break;
					}
				}
				L.l("===========33333===old_package_Flag:" + String.valueOf(old_package_Flag) );
				result = MSG_FOUND_OLD_PACKAGE;
				break;					
				
			case MSG_DOWNLOAD_APP:
				// The task is passed in so DownloadApp can report progress through publishInfo.
				result = DocInSync.DownloadApp(this) ;
				break;
			case MSG_SYNC_TAG:
				result = 0;
				break;
			default:
				break;
			}
			return result;
		}

		@Override
		protected void onPreExecute() {
			switch (AsyncMode) {
			case MSG_NO_SDCARD:
				mProcessInfo.setText("未检测到 SDCard ...");
				break;
			case MSG_FOUND_OLD_PACKAGE:
				mProcessInfo.setText("请手动删除旧版程序 ...");
				break;
			case MSG_SYNC_TAG:
				String loginInfo = DocIn.CurAccount.getChannelUserName() + " " + getString(R.string.msg_login_waiting_forsplash);
				break;
			default:
				break;
			}
			super.onPreExecute();
		}

		/**
		 * publishProgress is protected, and this public wrapper lets outside code push progress
		 * while the task runs.
		 */
		public void publishInfo(DocIn.ProcessInfo... values) {
			publishProgress(values);
		}

		@Override
		protected void onProgressUpdate(DocIn.ProcessInfo... values) {
			super.onProgressUpdate(values);			
			// Only the first value is shown, e.g. LogInfo "Downloading" with ProcessBarValue 40
			// gives "Downloading   40%".
			mProcessInfo.setText(values[0].LogInfo + "   " + values[0].ProcessBarValue + "%" );
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Small codes come from sync work and constants above 100 route to follow-up steps;
			// any other code leaves the splash screen shown.
			switch (result) {
			case 0://进入书籍列表
				Redirect(ActivityBookshelf.class);
				break;
			case 10://服务器离线
				Toast.makeText(SharpParam.mContext, R.string.err_msg_fail_server_offline, Toast.LENGTH_SHORT).show();
				Redirect(ActivityBookshelf.class);
				break;
			case 3://站点失败
				Toast.makeText(SharpParam.mContext, R.string.err_msg_fail_server_error, Toast.LENGTH_SHORT).show();
				Redirect(ActivityBookshelf.class);
				break;
			case 1:
			{
				//获取渠道帐户，如果获取成功，进入书籍列表
				if ( DocInSync.requestNewAccountForChannel() ) Redirect(ActivityBookshelf.class);
				else Redirect(ActivityLogin.class);
			}			
				break;
			case 11://网络失败
				Toast.makeText(SharpParam.mContext, R.string.err_msg_fail_network, Toast.LENGTH_SHORT).show();
				Redirect(ActivityBookshelf.class);
				break;
			case MSG_NO_SDCARD:
				init();
				break;				
			case MSG_NEW_VERSION:
				showDialog(DIALOG_DOWNLOAD_OR_NOT);
				break;
			case MSG_NONEED_UPDATE:
				Login() ;
				break ;					
			case MSG_DOWNLOAD_SUCCESS:
				L.l("---------MSG_DOWNLOAD_SUCCESS-------");
				// The apk name is the last url segment, e.g. ".../app/shelf.apk" gives
				// "shelf.apk", looked up in the cache folder.
				String newAPK = DocIn.URL_DOWN_APP.substring( DocIn.URL_DOWN_APP.lastIndexOf("/") + 1 );
				final File cacheFolder = new File(DocIn.BOOKSHELF_CACHE_FOLDER);
				File apkFile = new File( DocIn.BOOKSHELF_CACHE_FOLDER, newAPK) ;
				if ( cacheFolder.isDirectory() ){
					// 删除缓存目录中除新安装包外的其它 apk 文件
					FileFilter fileFilter = new FileFilter(){
						@Override
						public boolean accept(File pathname) {
							// Deletes as a side effect and returns false, so listFiles yields
							// nothing; the match ignores case, so "Shelf.APK" is kept when the new
							// name is "shelf.apk".
							String newAPK = DocIn.URL_DOWN_APP.substring( DocIn.URL_DOWN_APP.lastIndexOf("/") + 1 ).toLowerCase();
							String oldNameString = pathname.getName().toLowerCase();
							if ( pathname.isFile() && !oldNameString.equals(newAPK) && oldNameString.endsWith(".apk") ){
								pathname.delete();
							}
							return false;
						}}; 
					cacheFolder.listFiles(fileFilter);
				}
				// Hands the apk to the package installer, then finishes and ends the process.
				Intent update = new Intent(Intent.ACTION_VIEW);  
				update.setDataAndType( Uri.fromFile(apkFile),"application/vnd.android.package-archive");  
				startActivity(update);
				finish();
				System.exit(0) ;
				break;
			case MSG_FOUND_OLD_PACKAGE:
				L.l("===========444444===old_package_Flag:" + String.valueOf(old_package_Flag) );
				// Cleared before Login, since Login does nothing while the flag is set.
				old_package_Flag = false;
				Login() ;
				break;	
			default:
				break;

			}
			super.onPostExecute(result);
		}

	}

}
