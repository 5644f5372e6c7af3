/*
 * Scans an XML stream for the first result element whose text is not "false" in any case, and then
 * returns true. For example, <result>true</result> or an empty <result></result> gives true, while
 * <result>False</result> gives false.
 */
package com.welrirel.library;

import android.util.Xml;

import java.io.Reader;

import org.xmlpull.v1.XmlPullParser;

/**
 * 自定义的各种XML解析方法
 *
 */

public class SharpXML {


	/**
	 * 登录是否成功：存在 result 标签且其内容不为 false 时返回 true
	 */
	public static boolean loginResult(Reader instream) {
		boolean ret = false;
		XmlPullParser pullParser = Xml.newPullParser();
		try{

			pullParser.setInput(instream); // 为该解析器设置输入流
			int event = pullParser.getEventType(); // 获得当前事件类型
			
			while (event != XmlPullParser.END_DOCUMENT) { // 当整个xml文档没有结束之前
				
				switch (event) {
				
				case XmlPullParser.START_TAG: // result 标签内容不为 false 时立即返回 true
					if (pullParser.getName().equalsIgnoreCase("result"))
						if(!(pullParser.nextText().equalsIgnoreCase("false"))) {
							ret = true;
							return ret;
						}
					
					break;
					
				default:
					break;
				}
				
				event = pullParser.next(); 
			}
			
			instream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
			

		return ret;
	}
}
