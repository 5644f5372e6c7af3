/*
 * Wraps the HTTP calls to a remote document library service and turns each reply into state held
 * on the static fields of DocIn. The calls cover channel login, item edits, detail and download
 * lookups, registration, tag and file list sync, read statistics, trace reports and an update
 * check. Most methods return a numeric retcode, or the retcode as text. 10 means a failed
 * connection or unreadable JSON, 11 means a reply of "offline", and any other value comes from the
 * server. SyncTAGList stores the device ID that GetList then sends as "did", so a tag sync should
 * come before calls that rely on DEVICE_ID.
 */
package com.pelvetor.library;

import static com.pelvetor.library.DocIn.CurAccount;
import static com.pelvetor.library.DocIn.DES;
import static com.pelvetor.library.DocIn.LIST_FILE;
import static com.pelvetor.library.DocIn.LIST_FILE_DOWNLOAD;
import static com.pelvetor.library.DocIn.LIST_TAG_DOWNLOAD;
import static com.pelvetor.library.DocIn.RETURN_TOTAL;
import static com.pelvetor.library.DocIn.ShowHelpFile;
import static com.pelvetor.library.DocIn.URL_GET_INFO;
import static com.pelvetor.library.DocIn.URL_GET_LIST;
import static com.pelvetor.library.DocIn.URL_READ_STAT;
import static com.pelvetor.library.DocIn.URL_REG;
import static com.pelvetor.library.DocIn.URL_VERSION_CHECK;
import static com.pelvetor.library.DocIn.dateFormat;
import static com.pelvetor.library.DocIn.saveCurAccount;
import static com.pelvetor.library.DocIn.saveFileList;
import static com.pelvetor.library.DocIn.saveTagList;
import static com.pelvetor.library.DocIn.syncAccount;

import android.util.Xml.Encoding;

import com.pelvetor.library.DocIn.BookshelfTag;
import com.pelvetor.library.DocIn.DocInFile;
import com.pelvetor.library.DocIn.ProcessInfo;
import com.pelvetor.library.DocIn.Result;
import com.pelvetor.mobile.ActivityBookshelf;
import com.pelvetor.mobile.ActivitySplash;
import com.welrirel.library.L;
import com.welrirel.library.SharpCon;
import com.welrirel.library.SharpParam;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A holder of static methods only, with no instance state; everything shared lives in DocIn,
 * mostly CurAccount and the static lists.
 */
public class DocInSync {

	// 重新从渠道获取帐号信息
	public static Boolean requestNewAccountForChannel() {
		// Stays empty for a channel other than 1, 2 or 3, so the method then returns false without
		// any network call.
		String requestString = "";
		switch (CurAccount.Channel) {
		case 3: // QQ
			requestString = requestAccountForQQZoneChannel(CurAccount.Channel_ID, CurAccount.Access_Token,
					CurAccount.Veri_Code, CurAccount.Token_Secret);
			break;
		case 2: // SINA
			requestString = requestAccountForSinaWeiboChannel(CurAccount.Channel_ID, CurAccount.Access_Token,
					CurAccount.Token_Secret);
			break;
		case 1: // renren
			requestString = requestAccountForRenRenChannel(CurAccount.Channel_ID, CurAccount.Session_Key);
			break;
		default:
			break;
		}
		L.l("---------------------requestString-------------------"+requestString);
		// Only the literal "success" from requestAccountForChannel counts; "offline",
		// "connecterror" and any other reply all give false.
		return requestString.equalsIgnoreCase("success");
	}

	// get account from SinaWeibo Channel
	public static String requestAccountForSinaWeiboChannel(String channelId, String token, String tokenSecret) {
		// For channel 2 the request body is the token alone; tokenSecret is not sent and is only
		// passed on for saving.
		return requestAccountForChannel(2, channelId, token, tokenSecret, null, null);
	}

	// get account from QQZone Channel
	public static String requestAccountForQQZoneChannel(String channelId, String token, String verCode, String tokenSecret) {
		// verCode is sent as the oauth_openid parameter, not as a verification code field.
		return requestAccountForChannel(3, channelId, token, tokenSecret, verCode, null);
	}

	// get account from RENREN Channel
	public static String requestAccountForRenRenChannel(String channelId, String sessionkey) {
		// Channel 1 sends only channelId and sessionkey; token, tokenSecret and verCode are passed
		// as null.
		return requestAccountForChannel(1, channelId, null, null, null, sessionkey);
	}

	/**
	 * Builds a channel-specific URL and body, posts it, logs the exchange and, if the reply
	 * parses, saves the DES-decrypted username and password with the channel tokens. It returns
	 * "success", "offline" on an IOException or an "offline" reply, or "connecterror" when the
	 * JSON or its fields are missing.
	 */
	private static String requestAccountForChannel(Integer Channel, String channelId, String token, String tokenSecret, String verCode, String sessionkey) {
		String urlString = "", contentString = "";
		String returnString = "";
		switch (Channel) {
		case 3:// QQzone
			urlString = DocIn.URL_OAUTH_QQZONE;
			contentString = String.format("oauth_token=%s&oauth_openid=%s&platform=android&fromflag=1", token, verCode);
			break;
		case 2: // SINA
			urlString = DocIn.URL_OAUTH_SINA_WEIBO;
			contentString = token;
			break;
		case 1: // renren
			urlString = DocIn.URL_OAUTH_RENREN;
			// Unlike the other bodies, this one starts with "?".
			contentString = String.format("?a=1&userid=%s&sessionkey=%s&platform=android&fromflag=1", channelId, sessionkey);
			break;
		default:
			// An unknown channel leaves both url and body empty, and the post is still attempted.
			break;
		}
		try {
			returnString = SharpCon.Post(urlString, contentString, Encoding.UTF_8.toString());
			L.l("urlString:"+urlString+"  contentString:"+contentString + "  resultString:"+returnString);
			
			SharpParam.Savetolog(urlString + "\n[" + contentString + "]\n[" + returnString + "]", "docin.login");
			// An "offline" reply skips parsing and is returned unchanged, which
			// requestNewAccountForChannel reads as failure.
			if (!returnString.equals("offline")) {
				try {
					JSONObject jsonObj = new JSONObject(returnString);
					// The retcode value is discarded. The call only makes a missing or non-numeric
					// retcode throw JSONException, so a nonzero retcode still goes on to read the
					// credentials.
					jsonObj.getInt("retcode");
					L.l("username:"+jsonObj.getString("username"));
					// The service sends the credentials DES-encrypted; they are decrypted here so
					// saveOAuthAccount stores plain values.
					String DES_UserName = DES.decrypt(jsonObj.getString("username"));
					String DES_Password = DES.decrypt(jsonObj.getString("password"));
					L.l("username:"+DES_UserName);
					DocIn.saveOAuthAccount(Channel, channelId, token, tokenSecret, verCode, sessionkey, DES_UserName, DES_Password);
					returnString = "success";
				} catch (JSONException e) {
					returnString = "connecterror"; 
					e.printStackTrace();
				}
			}

		} catch (IOException e) {
			L.l("connecterror");
			returnString = "offline";
			e.printStackTrace();
		}
		return returnString;
	}

	/**
	 * Action 0. Any non-null Ext adds "ext=file"; the value of Ext is never sent.
	 */
	public static Result Sync_Delete(String Invoiceid, String Ext) {
		return Sync_update(Invoiceid, 0, Ext, null, null, null, null);
	}

	/**
	 * Action 4; only Pid is read by Update for this action.
	 */
	public static Result Sync_Move(String Invoiceid, String Pid) {
		return Sync_update(Invoiceid, 4, null, Pid, null, null, null);
	}

	/**
	 * Action 5; Star is passed through as the star parameter.
	 */
	public static Result Sync_Star(String Invoiceid, String Star) {
		return Sync_update(Invoiceid, 5, null, null, null, null, Star);
	}

	/**
	 * Actions 3 and 6 both send Orderid; they differ only in the action name, "sort" versus
	 * "docsort".
	 */
	public static Result Sync_Sort(String Invoiceid, String Orderid) {
		return Sync_update(Invoiceid, 3, null, null, null, Orderid, null);
	}
	
	public static Result Sync_SortDocs(String Invoiceid, String Orderid) {
		return Sync_update(Invoiceid, 6, null, null, null, Orderid, null);
	}

	/**
	 * Actions 2 and 1 share the name field; Invoiceid is sent in both cases.
	 */
	public static Result Sync_CreatFolder(String Invoiceid, String Name) {
		return Sync_update(Invoiceid, 2, null, null, Name, null, null);
	}

	public static Result Sync_ReName(String Invoiceid, String Name) {
		return Sync_update(Invoiceid, 1, null, null, Name, null, null);
	}

	/**
	 * Turns the raw reply of Update into a Result. An "offline" reply gives Retcode 11, unreadable
	 * JSON gives 10, and otherwise Retcode is the server's retcode along with any operatetime,
	 * orderid and invoiceid.
	 */
	private static Result Sync_update(String Invoiceid, Integer Action, String Ext, String Pid, String Name, String OrderId, String star) {
		Result r = new Result();
		r.Retcode = 0;
		String resultString = Update(Invoiceid, Action, Ext, Pid, Name, OrderId, star);
		L.l("--------<><><>????? resultString: " + resultString);
		if (resultString.equals("offline")) {
			r.Retcode = 11;
		} else {
			// Retcode was set to 0 above, so this branch always runs whenever the reply is not
			// "offline".
			if (r.Retcode == 0) {
				try {
					JSONObject jsonObj = new JSONObject(resultString);
					JSONObject jsonObj1 = jsonObj.getJSONObject("result");

					r.Retcode = jsonObj1.getInt("retcode");
					try {
						// A date that fails to parse leaves Operatetime unset but keeps the server
						// retcode.
						r.Operatetime = dateFormat.parse(jsonObj1.getString("operatetime"));
					} catch (ParseException e) {
						e.printStackTrace();
					}
					// An empty orderid or invoiceid string leaves the matching Result field at its
					// default.
					String tString = jsonObj1.getString("orderid");
					if (tString.length() > 0) {
						r.Orderid = Integer.parseInt(tString);
					}
					tString = jsonObj1.getString("invoiceid");
					if (tString.length() > 0) {
						r.Invoiceid = Integer.parseInt(tString);
					}
				} catch (JSONException e) {
					r.Retcode = 10;
					e.printStackTrace();
				}
			}
		}
		return r;
	}

	/**
	 * The common body carries CurAccount's DES user name and password plus invoiceid, and each
	 * action adds its own parameters. An Act outside 0 to 6 posts the body with no action
	 * parameter. On IOException it returns "offline", the same text a server reply might carry, so
	 * callers handle both the same way.
	 */
	private static String Update(String Invoiceid, int Act, String Ext, String Pid, String Name, String OrderId, String star) {
		String returnString = "";
		String urlString = DocIn.URL_UPDATE;
		String contentString = String.format("un=%s&pwd=%s&invoiceid=%s", CurAccount.getDesUserName(), CurAccount.getDesPassword(), Invoiceid);

		switch (Act) {
		case 2:// createFolder
			// Folder names are URL-encoded; Pid, OrderId and star are inserted as given.
			contentString += String.format("&action=createfolder&name=%s", URLEncoder.encode(Name));
			break;
		case 1:// rename
			contentString += String.format("&action=rename&name=%s", URLEncoder.encode(Name));
			break;
		case 0:
			contentString += String.format("&action=delete");
			if (Ext != null) {
				contentString += String.format("&ext=file");
			}
			break;
		case 3: // sort
			contentString += String.format("&action=sort&orderid=%s", OrderId);
			break;
		case 4: // Move
			contentString += String.format("&action=move&pid=%s", Pid);
			break;
		case 5: // Star
			contentString += String.format("&action=star&star=%s", star);
			break;
		case 6: //SortDoc
			contentString += String.format("&action=docsort&orderid=%s", OrderId);
			break;
		}

		try {
			returnString = SharpCon.Post(urlString, contentString, Encoding.UTF_8.toString());
			SharpParam.Savetolog(contentString + "\n" + returnString, "docin.update");
		} catch (IOException e) {
			L.l("connect error");
			returnString = "offline";
		}

		return returnString;
	}

	/**
	 * Posts the stack trace text URL-encoded, with a fixed priority of 1 and the numeric
	 * APP_VERSION. Returns the raw reply, or "offline" on IOException.
	 */
	public static String Report_Trace(StringBuilder buff) {
		String returnString = "";
		String urlString = DocIn.URL_REPORT_TRACE;

		String contentString = String.format("platform=%s&Priority=%s&StackTrace=%s&version=%s",
				"android", 1, URLEncoder.encode(buff.toString()), SharpParam.APP_VERSION);

		try {
			returnString = SharpCon.Post(urlString, contentString, Encoding.UTF_8.toString());
			SharpParam.Savetolog(contentString + "\n" + returnString, "docin.Report");
		} catch (IOException e) {
			L.l("connect error");
			returnString = "offline";
			return returnString;
		}
		L.l("resultString:" + returnString);
		return returnString;
	}

	/**
	 * Publishes a zero progress step, asks GetDetailInfo for the file's download URL, then
	 * downloads it. An all-digit answer is returned as a retcode, for example "11" when offline
	 * gives 11. Otherwise the URL is stored on the LIST_FILE entry and the result of
	 * SharpCon.downloadFile is returned.
	 */
	public static Integer DownloadFile(final ActivityBookshelf.DocInAsyncTask task, final Integer CurrentIndex) {
		Integer returnInt = 0;
		ProcessInfo PD = new ProcessInfo();
		PD.LogInfo = "准备下载 ...";
		PD.ProcessBarValue = 0;
		task.publishInfo(PD);
		// CurrentIndex must be a valid index into LIST_FILE; the same index is passed on to the
		// downloader.
		final DocInFile docFile = LIST_FILE.get(CurrentIndex);
		String url = GetDetailInfo(docFile.InvoiceID, false);
		if (url.equals("5") || url.equals("4")) {
			if (url.equals("4")) {
				returnInt = 4;
			} else {
				returnInt = 5;
			}
		} else if (url.matches("\\d+")) {
			returnInt = Integer.valueOf(url); // 其余出错的 retcode
		} else {
			docFile.URL_File = url;
			DocIn.LIST_FILE.get(CurrentIndex).URL_File = docFile.URL_File;
			L.l("DownloadFile:----------" + DocIn.LIST_FILE.get(CurrentIndex).getName() + " Position:" + CurrentIndex);
			// The entry's isDownloading flag is read after the URL lookup. If it has been cleared
			// meanwhile, 502 is returned and nothing is downloaded.
			if (LIST_FILE.get(CurrentIndex).isDownloading)
				returnInt = SharpCon.downloadFile(task, docFile.URL_File, CurAccount.ID, docFile.InvoiceID, docFile.getName(), docFile.Extention, CurrentIndex);
			else
				returnInt = 502;
		}
		return returnInt;
	}

	/**
	 * Publishes the same zero progress step as DownloadFile, then passes the task straight to
	 * SharpCon.downloadApp and returns its result.
	 */
	public static Integer DownloadApp(final ActivitySplash.DocInAsyncTask task) {
		ProcessInfo PD = new ProcessInfo();
		PD.LogInfo = "准备下载 ...";
		PD.ProcessBarValue = 0;
		task.publishInfo(PD);
		return SharpCon.downloadApp(task);
	}

	/**
	 * Fetches item details with a GET that carries DES-encrypted credentials, the isfolder flag
	 * and encrypt=2. With retcode 0 it returns the decrypted url; otherwise it returns the retcode
	 * as text. That text is "10" for an IOException or bad JSON, "11" for an "offline" reply, or
	 * the server's code such as "4" or "5".
	 */
	public static String GetDetailInfo(Integer Invoiceid, Boolean IsTag) {
		Integer retcode = 0;
		String returnString = "";
		String contentString = URL_GET_INFO + "?" + String.format("un=%s&pwd=%s&invoiceid=%s&isfolder=%s&encrypt=2", DES.encrypt(CurAccount.UserName), DES.encrypt(CurAccount.Password), Invoiceid, IsTag.toString());
		L.l("content: " + contentString);
		try {
			returnString = SharpCon.Get(contentString, Encoding.UTF_8.toString());
			SharpParam.Savetolog(contentString + "\n" + returnString, "docin.GetDetailInfo");
		} catch (IOException e) {
			// returnString stays empty here, and retcode 10 skips parsing, so the method returns
			// "10".
			retcode = 10;
		}
		if (returnString.equals("offline")) {
			retcode = 11;
		}
		L.l("resultString: " + returnString);
		if (retcode == 0) {
			try {
				JSONObject jsonObj = new JSONObject(returnString);
				JSONObject jsonObj1 = jsonObj.getJSONObject("result");
				retcode = jsonObj1.getInt("retcode");
				L.l("retcode:--------------- " + retcode);
				switch (retcode) {
				case 0:
					String tURL = jsonObj1.getString("url");
					// When retcode is 0 but url is empty, returnString still holds the whole reply
					// text, and that is what gets returned.
					if (tURL != null && tURL.length() > 0)
						returnString = DES.decrypt(tURL);
					break;
				case 4:
					returnString = "4";
					retcode = 4;
					break;
				case 5:
					returnString = "5";
					retcode = 5;
					break;
				}

			} catch (JSONException e) {
				retcode = 10;
				e.printStackTrace();
			}
		}
		return retcode == 0 ? returnString : retcode.toString();
	}

	/**
	 * Posts the account's email, user name and password URL-encoded, plus SharpParam.FROM and
	 * IP_ADDRESS. Only retcode 0 saves the account locally. It returns 10 on an IOException or bad
	 * JSON, 11 on an "offline" reply, or the server's code.
	 */
	public static Integer Register() {
		Integer retcode = 0;
		String returnString = "";
		String contentString = String.format("email=%s&un=%s&pwd=%s&from=%s&ip=%s&fromflag=1", URLEncoder.encode(CurAccount.Email), URLEncoder.encode(CurAccount.UserName), URLEncoder.encode(CurAccount.Password), URLEncoder.encode(SharpParam.FROM), URLEncoder.encode(String.valueOf(SharpParam.IP_ADDRESS)));
		try {
			returnString = SharpCon.Post(URL_REG, contentString, Encoding.UTF_8.toString());
			L.l(returnString);
		} catch (IOException e) {
			retcode = 10;
		}
		// After an IOException returnString is still "", so this check fails and retcode 10 stays
		// in place.
		if (returnString.equals("offline")) {
			retcode = 11;
		} else {
			if (retcode == 0) {
				try {
					JSONObject jsonObj = new JSONObject(returnString);
					JSONObject jsonObj1 = jsonObj.getJSONObject("result");
					retcode = jsonObj1.getInt("retcode");
					switch (retcode) {
					case 0:
						saveCurAccount(CurAccount.Email, CurAccount.UserName, CurAccount.Password);
						break;
					}
				} catch (JSONException e) {
					retcode = 10;
					e.printStackTrace();
				}
			}
		}
		return retcode;
	}

	/**
	 * Login is a tag-list request in login mode (start -2). It only checks the credentials and
	 * never fills LIST_TAG_DOWNLOAD; the account is saved only when the retcode is 0.
	 */
	public static Integer Login() {
		Integer retcode = SyncTAGList(true);
		L.l("---------------Login retcode :"+retcode);
		if (retcode == 0) {
			saveCurAccount(CurAccount.Email, CurAccount.UserName, CurAccount.Password);
		}
		return retcode;
	}

	/**
	 * A start of -1 is a normal tag sync and -2 is a login check. In both cases GetList sends
	 * device details or the device ID instead of a paging offset. On retcode 0 in sync mode, the
	 * tag list is rebuilt from listroot, DEVICE_ID is set from "did", and saveTagList persists the
	 * result.
	 */
	public static Integer SyncTAGList(Boolean isLogin) {
		Integer retcode = 0;
		String returnString = "";
		Integer start = -1;
		if (isLogin) {
			start = -2;
		}
		returnString = GetList(CurAccount.UserName, CurAccount.Password, start);
		L.l("-#$%^&--SyncTAGList:" + returnString);
		if (returnString.equals("offline")) {
			retcode = 11;
		}
		if (retcode == 0) {
			try {
				JSONObject jsonObj = new JSONObject(returnString);
				JSONObject jsonObj1 = jsonObj.getJSONObject("result");
				retcode = jsonObj1.getInt("retcode");
				switch (retcode) {
				case 0:
					if (isLogin) {
						// A login returns before the list, the device ID and saveTagList are
						// touched.
						return retcode;
					}
					JSONObject jsonObj2 = jsonObj1.getJSONObject("listroot");
					Integer total = jsonObj2.getInt("total");
					JSONArray j = jsonObj2.getJSONArray("node");
					LIST_TAG_DOWNLOAD.clear();
					// The loop runs to the server's total rather than the array length. For an
					// index past the end, opt gives null, getInt then throws, and the generic
					// catch skips that index.
					for (int i = 0; i < total; i++) {
						try {
							JSONObject jsonObj3 = (JSONObject) j.opt(i);
							BookshelfTag ftemp = new BookshelfTag();
							ftemp.InvoiceID = jsonObj3.getInt("invoiceid");
							if (jsonObj3.getString("mdate").trim().length() > 0) {
								try {
									ftemp.ModifyDate = dateFormat.parse(jsonObj3.getString("mdate"));
								} catch (ParseException e) {
									e.printStackTrace();
								}
							}
							ftemp.setName(jsonObj3.getString("name"));
							ftemp.OrderID = jsonObj3.getInt("orderid");
							LIST_TAG_DOWNLOAD.add(ftemp);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					DocIn.SetDeviceID(jsonObj1.getString("did"));
					break;
				}
			} catch (JSONException e) {
				// Bad JSON gives 10, and the later check then skips saveTagList, so stored tags
				// stay as they were.
				retcode = 10;
			}
		}
		if (retcode == 0) {
			saveTagList();
		}
		return retcode;
	}

	/**
	 * Pages through the file list, starting at offset 0 and advancing by each page's node count,
	 * into LIST_FILE_DOWNLOAD, publishing progress per file. Example: total 120 with pages of 50
	 * requests starts 0, 50 and 100, then 150 ends the loop. Any nonzero retcode returns at once,
	 * with no save and no sync-time update.
	 */
	public static int SyncFileList(ActivityBookshelf.DocInAsyncTask task) {
		int start = 0;
		int total = 0;
		// This date acts as a floor: syncAccount runs only if the first page gives a later
		// synctime.
		Date SyncTime = new GregorianCalendar(2000, 1, 1).getTime();
		int retcode = 0;
		String returnString = "";
		LIST_FILE_DOWNLOAD.clear();
		int p = 0;
		ProcessInfo PD = new ProcessInfo();
		int page = 1;
		do {
			PD.LogInfo = "Get Page " + page;
			task.publishInfo(PD);
			returnString = GetList(CurAccount.UserName, CurAccount.Password, start);
			L.l("22222222222 ---- ----- -------:"+page+" resultString="+ returnString);
			if (returnString.equals("offline")) {
				retcode = 11;
			}
			try {
				if (retcode == 0) {
					JSONObject jsonObj = new JSONObject(returnString);
					JSONObject jsonObj1 = jsonObj.getJSONObject("result");
					retcode = jsonObj1.getInt("retcode");
					switch (retcode) {
					case 0:
						JSONObject jsonObj2 = jsonObj1.getJSONObject("listroot");
						total = jsonObj2.getInt("total");
						if (total > 0) {
							// synctime is read from the first page only.
							if (start == 0) {
								try {
									SyncTime = dateFormat.parse(jsonObj2.getString("synctime"));
								} catch (ParseException e) {
									e.printStackTrace();
								}
							}
							JSONArray j = jsonObj2.getJSONArray("node");
							// RETURN_TOTAL is a shared DocIn static. It holds this page's node
							// count and drives the start offset below; it is not reset when a page
							// reports total 0.
							RETURN_TOTAL = j.length();
							L.l("========%%%%%%%%%%%====len==========: "+j.length());
							int percent = 0;
							for (int i = 0; i < j.length(); i++) {
								try {
									JSONObject jsonObj3 = (JSONObject) j.opt(i);
									DocInFile ftemp = new DocInFile();
									// Nodes with a blank name are skipped and are not counted in
									// p.
									if (jsonObj3.getString("name").trim().length() > 0) {
										ftemp.setName(jsonObj3.getString("name"));
										if (jsonObj3.getString("delete").equals("1"))
											ftemp.Delete = true;
										else
											ftemp.Delete = false;
										ftemp.Extention = jsonObj3.getString("ext");
										// Empty invoiceid and pid strings map to 0 instead of
										// failing getInt.
										if (jsonObj3.getString("invoiceid").length() == 0) {
											ftemp.InvoiceID = 0;
										} else {
											ftemp.InvoiceID = jsonObj3.getInt("invoiceid");
										}
										ftemp.key = jsonObj3.getString("key");
										try {
											if (jsonObj3.getString("mdate").length() > 0) {
												ftemp.ModifyDate = dateFormat.parse(jsonObj3.getString("mdate"));
											}
										} catch (ParseException e) {
											e.printStackTrace();
										}
										// orderid must arrive as a JSON string. Any other type
										// throws ClassCastException, and the catch below drops the
										// entry.
										ftemp.OrderID = Float.valueOf((String) jsonObj3.get("orderid"));
										if (jsonObj3.getString("pid").length() == 0)
											ftemp.ParentID = 0;
										else
											ftemp.ParentID = jsonObj3.getInt("pid");
										if (jsonObj3.getString("star").equals("1")) {
											ftemp.Star = true;
										} else {
											ftemp.Star = false;
										}
										ftemp.Type = jsonObj3.getInt("type");
										ftemp.URL_Thumb = jsonObj3.getString("thumb");
										// Every fetched entry starts with isDownloading set, which
										// DownloadFile checks before downloading.
										ftemp.isDownloading = true;
										LIST_FILE_DOWNLOAD.add(ftemp);
										p++;
										// p counts files across all pages against the server
										// total. For example, 30 files of 120 gives 25.
										percent = (int) (((double) p / (double) total) * 100);
										PD.ProcessBarSecondValue = percent;
										PD.LogInfo = ftemp.getName();
										task.publishInfo(PD);
									}
								} catch (Exception e) {
									L.l("3333333333 ---- ----- ------Exception:"+e.toString());
									e.printStackTrace();
								}
							}
							PD.LogInfo="Version compare for page " + page;
							task.publishInfo(PD);
						}
						break;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				retcode = 10;
			}
			// This includes 11 for offline and 10 for bad JSON; LIST_FILE_DOWNLOAD keeps whatever
			// earlier pages added.
			if (retcode > 0) {
				return retcode;
			}
			start += RETURN_TOTAL;
			page++;
			L.l("DocInSync.java:start: ---- "+start + "  total: ---- " + total);
		} while (start < total & RETURN_TOTAL > 0);
		// These run only after every page succeeds: save the list, then ShowHelpFile, then update
		// the account sync time if a real one was received.
		saveFileList();
		ShowHelpFile();
		PD.LogInfo="Update Sync Time" + SyncTime.toLocaleString();
		if (SyncTime.getTime() > new GregorianCalendar(2000, 1, 1).getTime().getTime()) {
			syncAccount(SyncTime);
		}
		task.publishInfo(PD);
		return retcode;
	}

	/**
	 * Reports a read of one item, sending DES credentials, invoiceid and the stored DEVICE_ID.
	 * Returns the raw reply, or "offline" on IOException.
	 */
	public static String ReadStat(String UserName, String Password, Integer invoiceid) {
		String returnString = "";

		String contentString = URL_READ_STAT + "?" + String.format("un=%s&pwd=%s", DES.encrypt(UserName), DES.encrypt(Password));
		contentString += String.format("&invoiceid=%s&did=%s", invoiceid, DocIn.DEVICE_ID);

		try {
			returnString = SharpCon.Get(contentString, Encoding.UTF_8.toString());
			SharpParam.Savetolog(contentString + "\n" + returnString, "docin.ReadStat");
		} catch (IOException e) {
			L.l("connect error");
			returnString = "offline";
		}
		return returnString;
	}

	/**
	 * A Start of zero or more requests a page of the file list, adding synctime when the account
	 * holds one later than the floor date so the server can answer with changes only. A negative
	 * Start is a tag or login request. With no DEVICE_ID it sends device details instead of an ID;
	 * -1 with a known ID sends did, and -2 with a known ID adds nothing.
	 */
	private static String GetList(String UserName, String Password, Integer Start) {
		String returnString = "";
		String contentString = URL_GET_LIST + "?" + String.format("un=%s&pwd=%s", DES.encrypt(UserName), DES.encrypt(Password));
		contentString += String.format("&version=%s", URLEncoder.encode(SharpParam.APP_VERSION_NAME));
		contentString += String.format("&platform=%s", "android");
		if (Start >= 0) {
			contentString += String.format("&start=%s", Start);
			Date tDate = new GregorianCalendar(2000, 1, 1).getTime();
			if (CurAccount.SyncTime != null && CurAccount.SyncTime.getTime() > tDate.getTime()) {
				contentString += String.format("&synctime=%s", URLEncoder.encode(dateFormat.format(CurAccount.SyncTime)));
			}
		} else if (DocIn.DEVICE_ID == null || DocIn.DEVICE_ID.length() == 0) {
			contentString += String.format("&devicekey=%s", URLEncoder.encode(SharpParam.getUniqueID()));
			contentString += String.format("&sdkversion=%s", URLEncoder.encode(SharpParam.getSDKVersion()));
			contentString += String.format("&devicemodel=%s", URLEncoder.encode(SharpParam.getPhoneModel() + ";" + SharpParam.getDevice()));
			contentString += String.format("&screenparams=%s", SharpParam.WIDTH_PIXELS + "X" + SharpParam.HEIGHT_PIXELS);
		} else {
			if (Start.equals(-1)) {
				contentString += String.format("&did=%s", DocIn.DEVICE_ID);
			}
		}

		try {
			returnString = SharpCon.Get(contentString, Encoding.UTF_8.toString());
			SharpParam.Savetolog(contentString + "\n" + returnString, "docin.getlist");
		} catch (IOException e) {
			L.l("connect error");
			returnString = "offline";
		}
		return returnString;
	}

	/**
	 * Gets the latest version number for the platform. If it is greater than APP_VERSION, it
	 * stores fileurl in DocIn.URL_DOWN_APP and returns true. An IOException, an "offline" reply or
	 * bad JSON all return false.
	 */
	public static Boolean CheckUpdate() {
		Integer newVersion = 0;
		String PLATFORM = "android";
		String returnString = "";

		String GET_URL = URL_VERSION_CHECK + "?" + String.format("platform=%s", PLATFORM);

		Boolean returnBoolean = false;
		try {
			returnString = SharpCon.Get(GET_URL, Encoding.UTF_8.toString());
		} catch (IOException e) {
			L.l("update error");
			returnBoolean = false;
			e.printStackTrace();
			return returnBoolean;
		}
		if (returnString.equals("offline")) {
			L.l(returnString);
			return returnBoolean;
		} else {
			try {
				// Both version and fileurl must be present; a missing fileurl throws and returns
				// false even when the version is newer.
				newVersion = new JSONObject(returnString).getInt("version");
				String urlString = new JSONObject(returnString).getString("fileurl");
				if (newVersion > SharpParam.APP_VERSION) {
					DocIn.URL_DOWN_APP = urlString;
					returnBoolean = true;
				} else {
					returnBoolean = false;
				}
			} catch (JSONException e) {
				returnBoolean = false;
				e.printStackTrace();
				return returnBoolean;
			}
		}

		return returnBoolean;

	}

	/**
	 * A single no-argument callback interface, nested here so callers can implement
	 * FileDownload().
	 */
	public static interface FileDownloadCallback {
		public void FileDownload();
	}
}
