/*
 * Lets the user download and open an office-viewer plugin APK. onResume scans installed packages
 * and labels the install button as installed or as a download button. Clicking install deletes any
 * earlier file at a fixed external-storage path and starts a FileDownloader thread. That thread
 * streams the URL into the file, posts percent progress to the button, and on completion fires an
 * install intent for the file. flagLoading and isLoadingSuccess are shared between the worker
 * thread and the UI thread.
 */
package com.pelvetor.mobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.NumberFormat;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

@SuppressLint("WorldWriteableFiles")
public class CallWps extends Activity implements OnClickListener {
	public static final String WPS_URL = "http://kad.www.wps.cn/wps/download/android/kingsoftoffice_2052/moffice_2052_douding.apk";
	public static final int WPS_STATE = 0;
	/** 是否正在下载 */
	public boolean flagLoading = false;
	// 返回按钮
	public Button mBackBtn;
	// 安装按钮
	public Button mInstallBtn;
	// 合作信息
	public TextView mTeamInfoTv;
	/**
	 * The failure runnable sets this to false before the completion runnable reads it. Both are
	 * posted in that order to the UI thread, so completion sees the failure. Completion then
	 * resets it to true for the next download.
	 */
	private boolean isLoadingSuccess = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.call_wps);
		initControl();
	}


	/**
	 * 初始化
	 */
	private void initControl() {
		mBackBtn = (Button) findViewById(R.id.wps_back);
		mBackBtn.setOnClickListener(this);

		mInstallBtn = (Button) findViewById(R.id.wps_install);
		mInstallBtn.setOnClickListener(this);
		
		mTeamInfoTv = (TextView) findViewById(R.id.teamwork_info);
		String teamInfo = 
				"书页阅读与金山wps手机office合作推"
						+ "\n出此插件，安装后可以打开阅读Word、"
						+ "\nExcel、PowerPoint文档，支持doc、"
						+ "\ndocx、xls、xlsx、ppt、pptx格"
						+ "\n式，功能在不断优化中，如有体验"
						+ "\n问题请解谅。";
		mTeamInfoTv.setText(teamInfo);
	}

	@Override
	public void onClick(View v) {
		if (mBackBtn == v) {
			finish();
		} else if (mInstallBtn == v) {
			// The same path is written by FileDownloader and passed to the install intent.
			String apath = Environment.getExternalStorageDirectory().getPath() + "/wps.apk";
			File file = new File(apath);
			if (file.exists()) {
				file.delete();
			}
			new FileDownloader(WPS_URL).start();
			// The "下载中..." label also acts as a marker. onResume leaves the button alone while it
			// reads this text, which covers the gap before the thread sets flagLoading.
			mInstallBtn.setText("下载中...");
			mInstallBtn.setClickable(false);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		boolean wpsInstalled = false;
		PackageManager pManager = getPackageManager();
		List<PackageInfo> paklist = pManager.getInstalledPackages(0);
		for (PackageInfo pi : paklist) {
			// This is a substring match, so any installed package whose name contains the fragment
			// counts as installed.
			if(pi.packageName.contains("cn.wps.moffice"))
			{
				wpsInstalled = true;
				break;
			}
		}
		
		// Both guards are needed. Once progress replaces the label with a percentage, only
		// flagLoading stops onResume from resetting the button.
		if(!flagLoading && !"下载中...".equals(mInstallBtn.getText())) {
			if(wpsInstalled) {
				mInstallBtn.setText("已安装");
				mInstallBtn.setClickable(false);
			} else {
				mInstallBtn.setText("下载");
				mInstallBtn.setClickable(true);
			}
		}
	}
	
	/**
	 * This is called from the download thread, so the UI update is posted to the UI thread. For
	 * example, progress 0.25 formats as a percentage such as "25%".
	 */
	private void setProgress(final double progress) {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				NumberFormat format = NumberFormat.getPercentInstance();
				mInstallBtn.setText(format.format(progress));
				mInstallBtn.setClickable(false);
			}
		});
	}

	class FileDownloader extends Thread {
		String urlStr;

		public FileDownloader(String urlStr) {
			this.urlStr = urlStr;
		}

		@Override
		public void run() {
			try {
				flagLoading = true;
				URL fileUrl = new URL(urlStr);
				HttpURLConnection conn = null;
				// Only https URLs get the explicit hostname verifier. WPS_URL is http, so the
				// plain branch is taken.
				if (fileUrl.getProtocol().toLowerCase().equals("https")) {
					HttpsURLConnection https = (HttpsURLConnection) fileUrl.openConnection();
					https.setHostnameVerifier(DEFAULT_VERIFIER);
					conn = https;
				} else {
					conn = (HttpURLConnection) fileUrl.openConnection();
				}
				conn.setConnectTimeout(20000);
				conn.setReadTimeout(30000);
				InputStream is = conn.getInputStream();

				// getContentLength returns -1 when the length is unknown. In that case the check
				// at the progress call skips updates. A double keeps the division fractional:
				// 1048576 / 4194304 = 0.25.
				double contentLength = conn.getContentLength();
				double downLoaderLen = 0;
				// read may fill only part of the 2 MiB buffer, so only len bytes are counted and
				// written.
				byte[] bytes = new byte[1024 * 1024 * 2];

				int len;
				
				OutputStream os = new FileOutputStream(Environment.getExternalStorageDirectory().getPath() + "/wps.apk");
				while ((len = is.read(bytes)) != -1) {
					downLoaderLen += len;
					double progress = downLoaderLen / contentLength;
					if (contentLength > 0) setProgress(progress);
					os.write(bytes, 0 , len);
				}
				os.close();
				is.close();
				isLoadingSuccess = true;
			} catch (final Exception e) {
				
				runOnUiThread(new Runnable() {	
					@Override
					public void run() {
						isLoadingSuccess = false;
						flagLoading = false;
						Toast.makeText(CallWps.this, " 下载失败，请检查网络后重新下载。", Toast.LENGTH_LONG).show();
						mInstallBtn.setText("下载");
						mInstallBtn.setClickable(true);
					}
				});
				e.printStackTrace();
			}
			// This is posted after both success and failure. It acts only when isLoadingSuccess is
			// still true, then clears flagLoading and opens the APK with the package-archive MIME
			// type.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (isLoadingSuccess) {
						flagLoading = false;
						mInstallBtn.setText("已安装");
						mInstallBtn.setClickable(true);
						
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.parse("file://" + Environment.getExternalStorageDirectory().getPath() + "/wps.apk"), "application/vnd.android.package-archive");
						startActivity(intent);
					}				
					isLoadingSuccess = true;
				}
			});
		}
	}

	// verifies the host name with the platform's default verifier
	final static HostnameVerifier DEFAULT_VERIFIER = new HostnameVerifier() {
		@Override
		public boolean verify(String hostname, SSLSession session) {
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
		}
	};
}
