/*
 * Makes the app's HTTP calls over HttpURLConnection. Get and Post return the decoded body, while
 * downloadFile and downloadApp stream a file to disk through fetch and report progress to an async
 * task. Every public call checks isOffline first and returns a sentinel instead of connecting.
 * fetch owns the connection and the output file and closes both in every case. It deletes the file
 * whenever the result is not 200, so callers only see complete files.
 */
package com.welrirel.library;

import com.pelvetor.library.DocIn;
import com.pelvetor.mobile.ActivityBookshelf;
import com.pelvetor.mobile.ActivitySplash;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

/**
 * HTTP 请求与下载
 */
public class SharpCon {

	/**
	 * Timeouts in milliseconds, 15 s to connect and 30 s per read, applied by open to every
	 * connection.
	 */
	private static final int CONNECT_TIMEOUT = 15000;

	private static final int READ_TIMEOUT = 30000;

	/** 下载进度的接收者 */
	private interface Progress {
		/**
		 * Called with a new ProcessInfo each time the whole percent changes.
		 */
		void publish(DocIn.ProcessInfo info);
	}

	/**
	 * GET 请求，返回应答内容；无网络时返回 "offline"
	 */
	public static String Get(String url, String encoding) throws IOException {
		if (isOffline())
			return "offline";
		// An error status makes getInputStream throw IOException, which reaches the caller; the
		// connection is disconnected either way.
		HttpURLConnection con = open(url);
		try {
			return read(con, encoding);
		} finally {
			con.disconnect();
		}
	}

	/**
	 * POST 表单请求，返回应答内容；无网络时返回 "offline"
	 */
	public static String Post(String url, String body, String encoding) throws IOException {
		if (isOffline())
			return "offline";
		// One charset names the body in Content-Type, encodes the request body and decodes the
		// reply; a null body sends zero bytes.
		Charset charset = charset(encoding);
		HttpURLConnection con = open(url);
		try {
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + charset.name());
			OutputStream out = con.getOutputStream();
			try {
				out.write((body == null ? "" : body).getBytes(charset));
			} finally {
				out.close();
			}
			return read(con, encoding);
		} finally {
			con.disconnect();
		}
	}

	/**
	 * 下载书籍到 DocIn.getFilePath(...)
	 * @return 200 成功；500 无网络；501 下载出错；502 用户中断
	 */
	public static Integer downloadFile(final ActivityBookshelf.DocInAsyncTask task, String url, Integer accountId, Integer invoiceId, String name, String ext, Integer index) {
		// Returns 500 before any file is touched.
		if (isOffline())
			return 500;
		File file = new File(DocIn.getFilePath(accountId, invoiceId, ext));
		// The label prefix is the file name and extension followed by "|", e.g. "book.pdf|". The
		// index lets fetch notice the user cancelling this list item.
		return fetch(url, file, name + "." + ext + "|", index, new Progress() {
			public void publish(DocIn.ProcessInfo info) {
				task.publishInfo(info);
			}
		});
	}

	/**
	 * 下载新版本安装包到缓存目录
	 * @return 600 成功；500 失败
	 */
	public static Integer downloadApp(final ActivitySplash.DocInAsyncTask task) {
		if (isOffline() || DocIn.URL_DOWN_APP == null)
			return 500;
		String url = DocIn.URL_DOWN_APP;
		// Saved under the last path segment of the URL; fetch's 200 is reported as 600 and every
		// other result as 500.
		String name = url.substring(url.lastIndexOf("/") + 1);
		File file = new File(DocIn.BOOKSHELF_CACHE_FOLDER, name);
		int code = fetch(url, file, name + " ", null, new Progress() {
			public void publish(DocIn.ProcessInfo info) {
				task.publishInfo(info);
			}
		});
		return code == 200 ? 600 : 500;
	}

	private static boolean isOffline() {
		// Offline only when a context is set and there is no network state; without a context the
		// request goes ahead.
		return SharpParam.mContext != null && SharpParam.getNetState() == null;
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setConnectTimeout(CONNECT_TIMEOUT);
		con.setReadTimeout(READ_TIMEOUT);
		con.setInstanceFollowRedirects(true);
		con.setUseCaches(false);
		return con;
	}

	private static String read(HttpURLConnection con, String encoding) throws IOException {
		InputStream in = con.getInputStream();
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] bytes = new byte[4096];
			int n;
			while ((n = in.read(bytes)) != -1)
				buffer.write(bytes, 0, n);
			// The whole body is buffered in memory before it is decoded.
			return new String(buffer.toByteArray(), charset(encoding));
		} finally {
			in.close();
		}
	}

	/** 编码名，接受 "UTF-8" 与 Xml.Encoding 的 "UTF_8" 两种写法 */
	private static Charset charset(String encoding) {
		if (encoding != null) {
			// Tries the name as given, then with underscores as hyphens, so "UTF_8" fails and
			// "UTF-8" succeeds; null or unknown names fall back to UTF-8.
			for (String name : new String[] { encoding, encoding.replace('_', '-') }) {
				try {
					return Charset.forName(name);
				} catch (Exception e) {
				}
			}
		}
		return Charset.forName("UTF-8");
	}

	/** 书籍下载时列表项的 isDownloading 被清除即为用户中断 */
	private static boolean interrupted(Integer index) {
		if (index == null)
			return false;
		// An index past the end of the list, e.g. after the item was removed, also counts as
		// interrupted.
		return index >= DocIn.LIST_FILE.size() || !DocIn.LIST_FILE.get(index).isDownloading;
	}

	private static int fetch(String url, File file, String label, Integer index, Progress progress) {
		if (file.getParentFile() != null)
			file.getParentFile().mkdirs();
		int result = 200;
		HttpURLConnection con = null;
		OutputStream out = null;
		try {
			con = open(url);
			// Any status outside 200 to 299, such as 404, becomes an IOException and result 501.
			if (con.getResponseCode() / 100 != 2)
				throw new IOException("HTTP " + con.getResponseCode() + " " + url);
			// getContentLength returns -1 when the length is unknown; the percent then stays 0 and
			// the total shows as "?".
			long total = con.getContentLength();
			long done = 0;
			int last = -1;
			InputStream in = con.getInputStream();
			out = new FileOutputStream(file);
			try {
				byte[] bytes = new byte[8192];
				int n;
				while (true) {
					// Checked before every read, so a cancel stops within one 8 KB buffer and
					// returns 502.
					if (interrupted(index)) {
						result = 502;
						break;
					}
					if ((n = in.read(bytes)) == -1)
						break;
					out.write(bytes, 0, n);
					done += n;
					// E.g. done 512000 of total 1048576 gives 48; publishing only on a change
					// keeps updates to at most 101 per download.
					int percent = total > 0 ? (int) (done * 100 / total) : 0;
					if (percent != last) {
						last = percent;
						DocIn.ProcessInfo info = new DocIn.ProcessInfo();
						// E.g. "book.pdf|500.0KB/1.00MB" for the numbers above.
						info.LogInfo = label + sizeText(done) + "/" + (total > 0 ? sizeText(total) : "?");
						info.ProcessBarValue = percent;
						progress.publish(info);
					}
				}
			} finally {
				in.close();
			}
			// A stream that ends before Content-Length is reached counts as a failed download.
			if (result == 200 && total > 0 && done < total)
				throw new IOException("incomplete download " + done + "/" + total);
		} catch (IOException e) {
			L.l("download error: " + e);
			result = 501;
		} finally {
			try {
				if (out != null)
					out.close();
			} catch (IOException e) {
				result = 501;
			}
			if (con != null)
				con.disconnect();
		}
		// Every result other than 200, including a user cancel, deletes the partial file.
		if (result != 200)
			file.delete();
		return result;
	}

	private static String sizeText(long size) {
		// One MB and up shows two decimals in MB, anything smaller one decimal in KB; e.g. 1536
		// gives "1.5KB".
		if (size >= 1024 * 1024)
			return String.format("%.2fMB", size / 1048576f);
		return String.format("%.1fKB", size / 1024f);
	}
}
