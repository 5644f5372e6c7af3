/*
 * Installs itself as the default uncaught exception handler. For each crash it writes app and
 * device details plus the stack trace to a file named from the current time in
 * DocIn.BOOKSHELF_CACHE_FOLDER. It then hands the exception to the handler that was installed
 * before it. init supplies the context used for the package name.
 */
package com.welrirel.library;

import android.content.Context;
import android.os.Build;

import com.pelvetor.library.DocIn;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 未捕获异常处理：收集错误信息，保存到缓存目录并发送到服务器
 */
public class SharpReportHandler implements Thread.UncaughtExceptionHandler {

	private static SharpReportHandler instance;

	private Context mContext;

	private Thread.UncaughtExceptionHandler mDefaultHandler;

	private SharpReportHandler() {
	}

	public static synchronized SharpReportHandler getInstance() {
		if (instance == null)
			instance = new SharpReportHandler();
		return instance;
	}

	public void init(Context context) {
		mContext = context;
		// Keeping the earlier handler, but not this one after a repeated init, lets prior handling
		// still run without the handler calling itself endlessly.
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		if (current != this)
			mDefaultHandler = current;
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		handleException(ex);
		// With no earlier handler, the crash is only saved and the thread ends here.
		if (mDefaultHandler != null)
			mDefaultHandler.uncaughtException(thread, ex);
	}

	/**
	 * 收集错误信息并保存、发送
	 * @return 是否已保存
	 */
	public boolean handleException(Throwable ex) {
		if (ex == null)
			return false;
		StringWriter trace = new StringWriter();
		PrintWriter printWriter = new PrintWriter(trace);
		ex.printStackTrace(printWriter);
		printWriter.close();

		SharpReportData data = new SharpReportData();
		put(data, SharpReportField.APP_VERSION_CODE, SharpParam.APP_VERSION);
		put(data, SharpReportField.APP_VERSION_NAME, SharpParam.APP_VERSION_NAME);
		// A missing context gives an empty package name; put turns any null value into "".
		put(data, SharpReportField.PACKAGE_NAME, mContext == null ? "" : mContext.getPackageName());
		put(data, SharpReportField.PHONE_MODEL, Build.MODEL);
		put(data, SharpReportField.ANDROID_VERSION, Build.VERSION.RELEASE);
		put(data, SharpReportField.BRAND, Build.BRAND);
		put(data, SharpReportField.PRODUCT, Build.PRODUCT);
		put(data, SharpReportField.USER_CRASH_DATE, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		put(data, SharpReportField.STACK_TRACE, trace.toString());

		try {
			File folder = new File(DocIn.BOOKSHELF_CACHE_FOLDER);
			if (!folder.exists())
				folder.mkdirs();
			// The file name carries the current milliseconds, so each crash gets its own file.
			FileOutputStream out = new FileOutputStream(new File(folder, "crash-" + System.currentTimeMillis() + ".txt"));
			try {
				data.store(out, "crash report");
			} finally {
				out.close();
			}
			// A failed write is logged and returns false; nothing is thrown from inside the
			// handler.
			return true;
		} catch (Exception e) {
			L.l("save crash report error: " + e);
			return false;
		}
	}

	private static void put(SharpReportData data, SharpReportField field, Object value) {
		data.put(field, value == null ? "" : value.toString());
	}
}
