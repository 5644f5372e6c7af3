/*
 * Downloads an APK update on a background thread while a notification shows progress, then opens
 * the system package installer on the finished file. onStartCommand reads the URL and file name
 * from the intent extras and starts HttpThread. HttpThread streams the response into external
 * storage and reports to downloadHandler with the FILE_DOWNLOADING, DOWNLOAD_OVER and
 * DOWNLOAD_ERROR codes. downloadHandler updates or cancels the notification on the main thread.
 * The static isDownLoad flag allows one download at a time: it is set on start and cleared on
 * completion, error or onDestroy, which also ends the read loop.
 */
package com.welrirel.library;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.pelvetor.mobile.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.NumberFormat;

public class UpdateNewAPKService extends Service {
	private NotificationManager manager = null;
	private Notification notification = null;
	/**
	 * Id of the progress notification; passing this id to startDownloadProgressNotification is
	 * what makes the notification ongoing, so the user cannot dismiss it.
	 */
	private final int NF_ID = 1111;
	/**
	 * Any id other than NF_ID, such as this one, gets an auto-cancel notification instead.
	 */
	private final int OVER_ID = 1000;
	private String install_apk_url = "";
	private String install_apk_name = "";
	private String fileName = "";
	/**
	 * Static so every start command and the worker thread see one shared value; it both rejects a
	 * second start and keeps the read loop running.
	 */
	public static boolean isDownLoad = false;
	public static boolean isExitApp = false;
	/**
	 * Byte length from the server, written by HttpThread and read by downloadHandler;
	 * getContentLength gives -1 when the length is unknown.
	 */
	private int fileSize;
	private int progressBarValue = 0;

	/**
	 * Values for Message.what sent from HttpThread to downloadHandler.
	 */
	private final int FILE_DOWNLOADING = 0;
	private final int DOWNLOAD_OVER = 1;
	private final int DOWNLOAD_ERROR = 2;
	private final int NOTIFICATION_ID = 3;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// 创建一个NotificationManager的引用
		L.l("==============apk==============onCreate ---isDownLoad: ");

		// The progress notification is shown at 0% as soon as the service is created, before any
		// start command arrives.
		manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notification = startDownloadProgressNotification("下载更新包", 0, NF_ID);
		manager.notify(NF_ID, notification);

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		L.l("=============apk===============onStartCommand---isDownLoad: "
				+ isDownLoad);
		// A download already running is not restarted or replaced; the new request is only
		// answered with a toast.
		if (isDownLoad) {
			Toast.makeText(getApplicationContext(), "更新包已经在下载,请稍等",
					Toast.LENGTH_LONG).show();
			return super.onStartCommand(intent, flags, startId);
		} else {
			Toast.makeText(getApplicationContext(), "最新包将被下载,请进入提示窗口查看下载进度！",
					Toast.LENGTH_SHORT).show();
		}
		// A null intent carries no URL, so no thread starts and isDownLoad stays false.
		if (intent != null) {
			install_apk_url = intent.getStringExtra("updateurl");
			install_apk_name = intent.getStringExtra("updatename");
			isDownLoad = true;
			HttpThread httpThread = new HttpThread(downloadHandler);
			// Minimum priority keeps the network copy from competing with the UI thread.
			httpThread.setPriority(Thread.MIN_PRIORITY);
			httpThread.start();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private Notification startDownloadProgressNotification(String title,
			int progress, int id) {
		RemoteViews views = new RemoteViews(getPackageName(), R.layout.notification_update);
		// A negative progress gives an indeterminate bar with empty text; 0 to 100 gives a fixed
		// bar out of 100 with the percentage as text.
		if (progress < 0) {
			views.setTextViewText(R.id.downloadinfo, "");
			views.setProgressBar(R.id.progressbar, 100, 0, true);
		} else {
			views.setTextViewText(R.id.downloadinfo, "" + progress + "%");
			views.setProgressBar(R.id.progressbar, 100, progress, false);
		}
		// 隐藏通知相关信息
		PendingIntent pIntent = PendingIntent.getActivity(this, 0, new Intent(
				), 0);
		Notification notification = new Notification();
		notification.icon = android.R.drawable.stat_sys_download;
		if (id == NF_ID) {
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
		} else {
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
		}
		notification.defaults = Notification.DEFAULT_LIGHTS;
		notification.contentView = views;
		notification.contentIntent = pIntent;
		notification.when = 1000;
		return notification;
	}

	/**
	 * Built with the no-argument constructor while the service is constructed on the main thread,
	 * so handleMessage runs there and may touch notifications and toasts.
	 */
	private Handler downloadHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			super.handleMessage(msg);
			// Holds the number of bytes written so far, not a percentage.
			int progress = msg.getData().getInt("progress");
			progressBarValue = progress;
			switch (msg.what) {
			case FILE_DOWNLOADING:
				if (progress == -1) {
					L.l("progress == -1: " + fileName);
					notification = new Notification(
							android.R.drawable.stat_sys_download_done, "",
							System.currentTimeMillis());
					Uri uri = Uri.parse(fileName);

					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					L.l("&&&&&&&&&&& uri : " + (null == uri) + "   it: "
							+ (null == it));
					it.setData(uri);
					it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					it.setClassName("com.android.packageinstaller",
							"com.android.packageinstaller.PackageInstallerActivity");
				}else{
					NumberFormat nf = NumberFormat.getInstance();
					nf.setMaximumFractionDigits(0);
					// Converts bytes to a whole percentage, e.g. 512000 of 2048000 bytes gives 25.
					String number = nf.format((float) progress / (float) fileSize * 100);
					notification.contentView.setTextViewText(R.id.downloadinfo,
							number + "%");
					notification.contentView.setTextViewText(
							R.id.download_notification_title, install_apk_name);
					// The bar's maximum is the file size in bytes, so the raw byte count is its
					// value.
					notification.contentView.setProgressBar(R.id.progressbar,
							fileSize, progressBarValue, false);
					notification.contentView.setTextViewText(R.id.downloadinfo,
							"进度" + number + "%");
					manager.notify(NF_ID, notification);

				}
				break;
			case DOWNLOAD_OVER:

				L.l("-------------------!!_OVER---isDownLoad: " + isDownLoad);
				// Clearing the flag ends HttpThread's loop and lets the next start command begin a
				// new download.
				isDownLoad = false;
				manager.cancel(NF_ID);
				notification = startDownloadProgressNotification("下载完毕", 0,
						OVER_ID);
				notification = new Notification(
						android.R.drawable.stat_sys_download_done, "下载完毕",
						System.currentTimeMillis());
				Uri uri = Uri.fromFile(new File(fileName));
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.setDataAndType(uri, "application/vnd.android.package-archive");
				// A service is not an activity, so the installer must be started in a new task.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.setClassName("com.android.packageinstaller",
						"com.android.packageinstaller.PackageInstallerActivity");
				startActivity(intent);
				break;
			case DOWNLOAD_ERROR:

				L.l("-------------------DOWNLOAD_ERROR---isDownLoad: "
						+ isDownLoad);
				// Clearing the flag stops the read loop before the toast is shown.
				isDownLoad = false;
				manager.cancel(NF_ID);
				Toast.makeText(getApplicationContext(), "下载出错 ,请稍后再试",
						Toast.LENGTH_LONG).show();
				break;
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		this.stopSelf();
		// Resets the shared flag so that a later start of the service can download again.
		isDownLoad = false;
		L.l("============apk================onDestroy---isDownLoad: "
				+ isDownLoad);
		this.manager.cancel(NF_ID);
	}

	/**
	 * 网络下载异常提示
	 */
	private Handler showToastHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Toast.makeText(getApplicationContext(), "网络异常！中断下载！",
					Toast.LENGTH_LONG).show();
		}
	};

	class HttpThread extends Thread {

		private Handler mHandler;

		public HttpThread(Handler handler) {
			mHandler = handler;
		}

		public void run() {
			HttpURLConnection conn = null;
			FileOutputStream fos = null;
			InputStream is = null;
			try {
				Bundle bundle = new Bundle();

				URL url = new URL(install_apk_url);
				// Saves under DocIn/cache in external storage, using the name passed in the intent
				// as the file name.
				fileName = getSDPath() + "/DocIn/cache/" + install_apk_name;
				fos = new FileOutputStream(fileName);
				conn = (HttpURLConnection) url.openConnection();
				conn.setDoInput(true);
				// Waits up to 300000 ms, five minutes, for the connection.
				conn.setConnectTimeout(300000);
				conn.connect();
				fileSize = conn.getContentLength();
				byte[] buffer = new byte[1024];
				is = conn.getInputStream();
				int numread;
				int lastProgress = 0;
				int progress = 0;
				long nowTime = System.currentTimeMillis();
				int stalledReads = 0;
				// Progress messages are sent at most once per this many milliseconds; completion
				// and error messages are not limited.
				int sendMsgTime = 1000;
				do {
					numread = is.read(buffer);
					if (numread < 0) {
						// 读到末尾：长度已知时结束，未知时以已读的字节数为长度（随后发出完毕消息）
						if (fileSize >= 0) break;
						// With an unknown length, the byte count at end of stream becomes the
						// length, e.g. 3000 bytes read gives fileSize 3000. A zero-byte write then
						// makes progress equal fileSize, which sends DOWNLOAD_OVER.
						fileSize = progress;
						numread = 0;
					}
					progress += numread;
					fos.write(buffer, 0, numread);
					L.l("------progress: " + progress);
					// 获得Bundle对象，此对象用于传递数据
					bundle.putInt("progress", progress);
					Message msg = new Message();

					msg.setData(bundle);
					// Completion is detected only when the byte count exactly equals the reported
					// length.
					if (progress == fileSize) {
						msg.what = DOWNLOAD_OVER;
						mHandler.sendMessage(msg);
					} else {
						// Counts reads in a row that add no bytes; after more than 10 of them an
						// error message is sent.
						if (progress == lastProgress) {
							stalledReads++;
						} else {
							stalledReads = 0;
						}
						if (stalledReads > 10) {
							msg.what = DOWNLOAD_ERROR;
							mHandler.sendMessage(msg);
						}
						msg.what = FILE_DOWNLOADING;
						long tempNow = System.currentTimeMillis();
						// Sends a progress update only once a full interval has passed since the
						// last one sent.
						if (tempNow - nowTime >= sendMsgTime) {
							mHandler.sendMessage(msg);
							nowTime = tempNow;
						}
					}
					lastProgress = progress;
				} while (isDownLoad);
				if(fos != null){
					fos.close();
				}
				if(is != null){
					is.close();
				}
				if(conn != null){
					conn.disconnect();
				}
				L.l("------------------------EveryThing is close");

			} catch (Exception e) {
				e.printStackTrace();
			} finally {  
				L.l("-----------------------finally-------------!!!!");
				try {
					fos.close();
					is.close();
					conn.disconnect();
					
				} catch (Exception e) {
					showToastHandler.sendEmptyMessage(0);
					manager.cancel(OVER_ID);
					e.printStackTrace();
				}
				// Stops the service on every outcome, which runs onDestroy to clear the flag and
				// cancel the progress notification.
				UpdateNewAPKService.this.stopSelf();
			}
		}

	}

	/**
	 * Returns the external storage root only while it is mounted, otherwise null.
	 */
	public static String getSDPath() {
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
		if (sdCardExist) {
			return Environment.getExternalStorageDirectory().toString();// 获取跟目录
		}
		return null;
	}
}
