/*
 * Runs a one-off update check on a background thread. When DocInSync.CheckUpdate returns true, it
 * starts UpdateNewAPKService with the download URL and the file name after the URL's last slash.
 * The service stops itself afterwards, whether or not an update was found.
 */
package com.welrirel.library;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.pelvetor.library.DocIn;
import com.pelvetor.library.DocInSync;

/**
 * 后台检查新版本，有新版本时启动 UpdateNewAPKService 下载
 */
public class CheckUpdateService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The network check stays off the main thread; START_NOT_STICKY keeps the system from
		// restarting the service after it is killed.
		new Thread() {
			@Override
			public void run() {
				try {
					if (DocInSync.CheckUpdate()) {
						String url = DocIn.URL_DOWN_APP;
						L.l("CheckUpdateService new version: " + url);
						Intent update = new Intent(CheckUpdateService.this, UpdateNewAPKService.class);
						update.putExtra("updateurl", url);
						update.putExtra("updatename", url.substring(url.lastIndexOf("/") + 1));
						startService(update);
					}
				} finally {
					stopSelf();
				}
			}
		}.start();
		return START_NOT_STICKY;
	}
}
