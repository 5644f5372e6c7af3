/*
 * Holds process-wide settings as static fields and fills them once through InitParam, which needs
 * a Context and Window: screen size, the DocIn folder paths on external storage, the database
 * path, device identifiers, network addresses and the app version. The other helpers read the
 * stored mContext, so InitParam must run before them. SharpSqlite reads DATABASE_PATH and
 * DATABASE_VERSION from here, and SharpTelManager reads mContext when it is first loaded. The rest
 * are stand-alone helpers: log writing with credential redaction, network checks, Build field
 * lookups, input pattern checks and HTML entity decoding.
 */
package com.welrirel.library;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Window;
import android.widget.TextView;

import com.pelvetor.library.DocIn;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 参数初始化
 *
 */

public class SharpParam {
	
	/**
	 * SharpSqlite.needUpgrade compares the stored database version with this value; raising it
	 * makes StartOpenDatabase drop and recreate all four tables, so their rows are lost.
	 */
	public static final int DATABASE_VERSION = 7;
	
	public static final int NEED_NETWORK = 1;
	
	/**
	 * InitParam replaces this with the last segment of the package name.
	 */
	public static String LOG_TAG = "DocInBookshelf";
	
	/**
	 * Replaced by the package versionCode in InitParam; it keeps 1 if the package lookup fails.
	 */
	public static Integer APP_VERSION = 1;
	
	public static String APP_VERSION_NAME = "";
	
	/**
	 * Read only at the end of InitParam, so changing it later has no effect until InitParam runs
	 * again.
	 */
	public static boolean ERROR_TRACE_ENABLE = false;  //是否启动收集日志
	
	/**
	 * Empty until InitParam sets it to the cache folder, which ends in "/", so SharpSqlite can
	 * append DATABASE_NAME directly.
	 */
	public static String DATABASE_PATH = "";
	
	public static String DATABASE_NAME = "DocInBookshelf.db";
	
	/**
	 * Whatever getLocalMacAddress returns, including null.
	 */
	public static String MAC_ADDRESS = "";
	
	public static String FROM = "";

	/**
	 * Null when getLocalIpAddress finds no non-loopback address.
	 */
	public static String IP_ADDRESS = "";
	
	/**
	 * Written only by RequestNetworkInfo when an active network exists; otherwise it keeps its
	 * last value.
	 */
	public static String NET_STATE = "";
	
	public static boolean IS_ONLINE = false;
	
	/**
	 * Both network checks reset this to false and then set it for any active non-wifi network, but
	 * only while NEED_NOTIFY_3G_MODE is true.
	 */
	public static boolean IS_3G_MODE = false;
	
	/**
	 * Setting this to false keeps IS_3G_MODE false even on a mobile network.
	 */
	public static boolean NEED_NOTIFY_3G_MODE = true;
	
	// 屏幕宽、高、密度
	public static int SCREEN_WIDTH = 0;
	public static int SCREEN_HEIGHT = 0;
	public static float SCREEN_DENSITY = 0;
	
	/**
	 * Full screen width, and the height less a fixed 50 pixels with no density scaling: a
	 * 1280-pixel-high screen gives 1230.
	 */
	public static int CONTENT_WIDTH = 0;
	public static int CONTENT_HEIGHT = 0;
	
	public static int HEIGHT_PIXELS = 0;
	public static int WIDTH_PIXELS = 0;
	
	/**
	 * Kept from the first InitParam call only; later calls reuse it even if they pass a different
	 * context.
	 */
	public static Context mContext = null;
	
	public static int CACHE_MAX_CAPACITY = 60;
	
	/**
	 * Static fields are set in text order, so the cache is built with capacity 60; changing
	 * CACHE_MAX_CAPACITY later does not resize it.
	 */
	public static SharpCache CACHE_FILE_THUMB = new SharpCache(CACHE_MAX_CAPACITY);
	
	/** 
	 * 初始化参数
	 *    
	 */
	public static void InitParam(Context pContext, Window window)
	{
        if(mContext == null)
        	mContext = pContext;
		
        DisplayMetrics dm = new DisplayMetrics();  
        // Metrics come from the window's default display, in physical pixels.
        Display display = window.getWindowManager().getDefaultDisplay();
        display.getMetrics(dm); 
		WIDTH_PIXELS = dm.widthPixels;  
		HEIGHT_PIXELS = dm.heightPixels;  
		SCREEN_DENSITY = dm.density;

		// 屏幕宽、高、密度
		SCREEN_WIDTH = WIDTH_PIXELS;
		SCREEN_HEIGHT = HEIGHT_PIXELS;
		
		CONTENT_WIDTH = WIDTH_PIXELS;
		CONTENT_HEIGHT = HEIGHT_PIXELS-50;

		// 图片缓存路径等
		DocIn.SDCARD_FOLDER = Environment.getExternalStorageDirectory().toString() + "/" + "DocIn/";
		// Every folder derives from SDCARD_FOLDER and ends in "/", so file names can be appended
		// directly.
		DocIn.BOOKSHELF_FOLDER = DocIn.SDCARD_FOLDER + "Bookshelf/";
		DocIn.BOOKSHELF_CACHE_FOLDER = DocIn.SDCARD_FOLDER + "cache/";
		
		// mkdirs also creates missing parent folders; its result is not checked.
		File fs = new File(DocIn.BOOKSHELF_CACHE_FOLDER);
		if(!fs.exists())
			fs.mkdirs();
		
		fs = new File(DocIn.BOOKSHELF_FOLDER);
		if(!fs.exists())
			fs.mkdirs();
		
		// Ensures an empty .deviceid file exists in the cache folder before DocIn.getDeviceID
		// runs.
		fs = new File(DocIn.BOOKSHELF_CACHE_FOLDER + ".deviceid");
		if(!fs.exists())
		{
			try {
				fs.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		DocIn.getDeviceID();
		
		DATABASE_PATH = DocIn.BOOKSHELF_CACHE_FOLDER;
		
		LOG_TAG = mContext.getPackageName();
		// "x.y.z" becomes "z"; a name with no dot gives lastIndexOf -1, so substring(0) keeps the
		// whole name.
		LOG_TAG = LOG_TAG.substring(LOG_TAG.lastIndexOf(".") + 1);
		
		OrientationChanged(mContext.getResources().getConfiguration().orientation);
		
		MAC_ADDRESS = getLocalMacAddress();
		
		// A null MAC becomes the text "Android_null" through string concatenation.
		FROM = "Android_" + MAC_ADDRESS;
		
		IP_ADDRESS = getLocalIpAddress();
		
		PackageManager manager = mContext.getPackageManager();
		// If the package is not found, APP_VERSION_NAME and APP_VERSION keep their defaults "" and
		// 1.
		try {
			PackageInfo info = manager.getPackageInfo(mContext.getPackageName(), 0);
			APP_VERSION_NAME = info.versionName;
			APP_VERSION = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			
			e.printStackTrace();
		}
		
		DocIn.getCurAccount();
		
		L.l("width:" + SCREEN_WIDTH + "  height:" + SCREEN_HEIGHT);

		if(ERROR_TRACE_ENABLE) {
			SharpReportHandler crashHandler = SharpReportHandler.getInstance();
			crashHandler.init(mContext);
		}
	}
	
	/**
	 * 写日志
	 * @param log 日志内容
	 * @param fileName 日志文件名
	 */
	public static void Savetolog(String log, String fileName)
	{
		DocIn.BOOKSHELF_CACHE_FOLDER = DocIn.SDCARD_FOLDER + "cache/";
		
		File fs = new File(DocIn.BOOKSHELF_CACHE_FOLDER);
		if(!fs.exists())
			fs.mkdirs();
		
		File saveFile = new File(DocIn.BOOKSHELF_CACHE_FOLDER, fileName + ".txt");
		
		// 帐号、密码与令牌不写入日志
		log = log.replaceAll("(\\b(un|pwd|oauth_token|sessionkey|accessTokenStr)=|\"(username|password)\":\")[^&\"\\s]*", "$1");
		
		// The redaction above keeps each key and empties only its value: "un=abc&pwd=123" becomes
		// "un=&pwd=", and "password":"123" becomes "password":"". The text is then appended as one
		// line, encoded by getBytes with the platform default charset.
		try {

			// Append mode: each call adds to the end of the file instead of overwriting it.
			FileOutputStream outStream = new FileOutputStream(saveFile, true);
			try {
				outStream.write(log.getBytes());
				outStream.write("\n".getBytes());
			} finally {
				// The stream is closed in finally, even if a write fails; errors are only printed,
				// never rethrown.
				outStream.close();
			}

		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 请求网络状态
	 * @return 是否取得网络信息
	 */
	public static  boolean  RequestNetworkInfo() {
		// Returns true for any active network, whatever its type, and false only when none is
		// active; in that case NET_STATE and NEED_NOTIFY_3G_MODE stay unchanged.
		boolean bResult = false;
		
		String netWorkState = getNetState();

		IS_3G_MODE = false;
		
		if (null != netWorkState){
			// Any type name other than "WIFI" in any case, for example "MOBILE", counts as mobile
			// mode.
			if (!netWorkState.equalsIgnoreCase("wifi")){
				if(NEED_NOTIFY_3G_MODE){
					IS_3G_MODE = true;
					NEED_NOTIFY_3G_MODE = true;
				}
			}

			NET_STATE = netWorkState;
			L.l("netWorkState=" + netWorkState);

			bResult = true;
		}
		
		return  bResult;

	}
	
	/**
	 * 是否为3G或GPRS网络
	 */
	public static  boolean  is3GorGPRS(){
		
		// Same test as RequestNetworkInfo, but the result depends only on the network type, not on
		// NEED_NOTIFY_3G_MODE, and NET_STATE is not updated: "MOBILE" gives true, while "WIFI" or
		// no network gives false.
		boolean bResult = false;
		
		String netWorkState = getNetState();

		IS_3G_MODE = false;
		if(null != netWorkState && !netWorkState.equalsIgnoreCase("wifi")){
			if(NEED_NOTIFY_3G_MODE){
				IS_3G_MODE = true;
				NEED_NOTIFY_3G_MODE = true;
			}
			
			bResult = true;
			
		}
		
		return bResult;
		
	}
	
	/**
	 * 显示设置网络窗口
	 *
	 */
	public static void ShowNetWorkSetting(){
		// Opens the system wireless settings screen through the context stored by InitParam.
		mContext.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
	}
	
	/**
	 * 3G state
	 */
	public static  NetworkInfo.State get3GState() {
		return NetWorkState(ConnectivityManager.TYPE_MOBILE);
		}
	/** 
	 * get WiMAX state
	 */
	public static  NetworkInfo.State getWimaxState() {
		return NetWorkState(ConnectivityManager.TYPE_WIMAX);
	}
	
	/** 
	 * WiFi state 
	 */
	public static  NetworkInfo.State getWifiState() {
		return NetWorkState(ConnectivityManager.TYPE_WIFI);
	}
	
	/**
	 * Returns the active network's type name, such as "WIFI" or "MOBILE", or null when no network
	 * is active.
	 */
	public static  String getNetState() {
		 String NetState = null;
		 ConnectivityManager conMan = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		 NetworkInfo activeNetInfo = conMan.getActiveNetworkInfo();
		
		 if (null != activeNetInfo)
			 NetState = activeNetInfo.getTypeName();
		 
		 return NetState;
   }
	
	
	public static NetworkInfo.State NetWorkState(Integer type) {
		 ConnectivityManager conMan = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		 // Requires a network type the device reports, because getNetworkInfo's result is used
		 // directly.
		 return conMan.getNetworkInfo(type).getState();
	}
	
	/**
	  * method description:get Mac address, or the device id when no Mac address is available
	  * @return macAddress
	  */
        public static  String getUniqueID() {
        
             // Fallback chain: the wifi MAC, then the SharpTelManager device id if the MAC is null
             // or empty, then "N/A". The first use of SharpTelManager loads it, and it reads
             // mContext at that moment.
             WifiManager wifi = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
             
             WifiInfo info = wifi.getConnectionInfo();
             
             String resultString = info.getMacAddress(); 
             
             if(resultString == null || resultString.length() == 0){
            	 resultString = SharpTelManager.tmManager.getDeviceId(); 	 
             }
             
             if(resultString == null || resultString.length() == 0)
            	 resultString = "N/A";
             
             return resultString;  
        
        }
	
        public static  String getLocalMacAddress() {
        
             WifiManager wifi = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
             
             WifiInfo info = wifi.getConnectionInfo();
             
             // Raw MAC from the current wifi connection info, with no fallback; it may be null.
             return info.getMacAddress();  
        
        }
        
        public static  String getLocalIpAddress() {
        	
        	try {
        		// Walks the interfaces and their addresses in enumeration order and returns the
        		// first non-loopback address, IPv4 or IPv6, whichever comes first.
        		Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
        		while (en.hasMoreElements()) {
        			NetworkInterface intf = en.nextElement();
        			Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
        			while (enumIpAddr.hasMoreElements()) {
        				InetAddress inetAddress = enumIpAddr.nextElement();
        				if (!inetAddress.isLoopbackAddress()) {
        					return inetAddress.getHostAddress().toString();
        					}
        				}
        			}
        		}
        		catch (SocketException ex){
        			L.l(ex.toString());
        		}
        	
        		return null;
        	}
        
        
        /**
         * method description:get OS version
         * @return resultString
         */
        public static  String getSDKVersion(){
                 String resultString="";           
                 try {
                      // Reads Build.VERSION.SDK_INT by reflection and returns it as text, for
                      // example "19"; any reflection failure leaves "".
                      Field field=Build.VERSION.class.getField("SDK_INT");
                      
                      int version=(Integer)field.get(new Build.VERSION());
                      
                      resultString=String.valueOf(version);
                      
                 } catch (Exception e) {        
                 }
                 
                 if(resultString == null)
            		 resultString = "N/A";
                 
                 return resultString;
        }
         
        public static  String getManufacturer(){       
                 String resultString="";
                 try {
                      // Reads the static Build field by reflection; any failure returns "".
                      // getPhoneModel and getDevice follow the same pattern for MODEL and DEVICE.
                      Field manu_field=Build.class.getField("MANUFACTURER");
                      resultString=(String)manu_field.get(new Build());                  
                 } catch (Exception e) {
                 }
                 return resultString;
        }
      
      
        public static  String getPhoneModel() {
        	
              	  String resultString = "";
              	  
                  try {
                	
                	  Field model_field = Build.class.getField("MODEL");
                	  resultString = (String)model_field.get(new Build());
                	  
                  } catch (Exception e) { 
                  }
                  
                  return resultString;
       } 
        
      public static  String getDevice() {
        	
    	  	  String resultString = "";
          	  
              try {
            	
            	  Field device_field = Build.class.getField("DEVICE");
            	  resultString = (String)device_field.get(new Build());
            	  
              } catch (Exception e) { 
              }
              
              return resultString;
   } 
      
      public static  boolean isEmail(String strEmail) {   
          String strPattern = "^([a-zA-Z0-9_\\-\\.\\+]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";   
          Pattern p = Pattern.compile(strPattern);   
          Matcher m = p.matcher(strEmail);   
        return m.matches();   
      } 
      
      public static  boolean isUsername(String Username) {   
          // At least one ASCII letter, digit, underscore or hyphen and nothing else: "ab_c-1"
          // passes, while "a b" and "" fail; isPassword uses the same rule.
          String strPattern = "^[A-Za-z0-9_-]+$";   
          Pattern p = Pattern.compile(strPattern);   
          Matcher m = p.matcher(Username);   
        return m.matches();   
      } 
      
      public static  boolean isPassword(String password) {   
          String strPattern = "^[A-Za-z0-9_-]+$";   
          Pattern p = Pattern.compile(strPattern);   
          Matcher m = p.matcher(password);   
        return m.matches();   
      } 
      
      public static TextView getTextView(TextView txtView,String txtDisplay1,String txtDisplay2,float fontSizeNormal,Integer limitWidth){
		  
		Paint p = new Paint();
		p.setTextSize(fontSizeNormal);
		
		// Shows the two strings joined, sets the size with setTextSize(float), which is in scaled
		// pixels, and returns the same view it was given.
		txtView.setText(txtDisplay1 + txtDisplay2);
		
		txtView.setTextSize(fontSizeNormal);
		
		return  txtView;
	  }
      
  	/**
  	 * 判断SDCard是否可用
  	 */
  	public static boolean isSDMounted() {
  		String status = Environment.getExternalStorageState();
  		// Only MEDIA_MOUNTED counts; a read-only mount returns false.
  		return status == null ? false : status.equals(Environment.MEDIA_MOUNTED);
  	}
  	
	/**
	 *检查应用程序是否安装 
	 */
  	public static boolean checkApkExist(String packageName) {
        // Null or empty names return false without a lookup.
        if (packageName == null || "".equals(packageName))
            return false;
        try {
            // GET_UNINSTALLED_PACKAGES also matches packages that were uninstalled but kept their
            // data; any exception counts as not installed.
            mContext.getPackageManager().getApplicationInfo(packageName,
                    PackageManager.GET_UNINSTALLED_PACKAGES);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
	  

	public static String UnParseHtml(String html) {

		html = html.replace("&lt;", "<");
		
		html = html.replace("&gt;", ">");
		
		html = html.replace("    ", "\t");
		
		html = html.replace("&nbsp;", " ");
		
		html = html.replace("&acute;", "'");
		
		html = html.replace("&quot;", "\"");
		
		html = html.replace("&#46;", ".");
		
		// "&amp;" is decoded last, so "&amp;lt;" ends as the literal text "&lt;" instead of "<".
		html = html.replace("&amp;", "&");
		
		// Only lowercase "<br>" is matched; encoded "&lt;br&gt;" has already become "<br>" above,
		// so it also turns into CRLF.
		html = html.replace("<br>", "\r\n");
		
		html = html.replace("&cedil;", ".");

		return html;
		
	}
	
	public static void OrientationChanged(int Orientation) {
	}
	

}
