/*
 * Provides one shared TelephonyManager, created when the class is first loaded, and init logs the
 * telephony properties through L.l.
 */
package com.welrirel.library;

import android.content.Context;
import android.telephony.TelephonyManager;

public class SharpTelManager {
	/**
	 * Built in the static initializer from SharpParam.mContext, so the class must not be touched
	 * before SharpParam.InitParam has stored a context; otherwise the initializer throws.
	 */
	public static TelephonyManager tmManager = (TelephonyManager) SharpParam.mContext.getSystemService(Context.TELEPHONY_SERVICE);
	
	public static void init()
	{
				
		// Fetches a fresh manager instead of using tmManager; each getter's result is logged as
		// label and value.
		TelephonyManager tm = (TelephonyManager) SharpParam.mContext.getSystemService(Context.TELEPHONY_SERVICE);
		L.l("tm.getCallState():" + tm.getCallState());
		L.l("getCellLocation():" + tm.getCellLocation());
		L.l("getDeviceId():" + tm.getDeviceId());
		L.l("getDeviceSoftwareVersion():" + tm.getDeviceSoftwareVersion());
		L.l("getLine1Number():" + tm.getLine1Number());
		L.l("getNeighboringCellInfo():" + tm.getNeighboringCellInfo());
		L.l("getNetworkCountryIso():" + tm.getNetworkCountryIso());
		L.l("getNetworkOperator():" + tm.getNetworkOperator());
		L.l("getNetworkOperatorName():" + tm.getNetworkOperatorName());
		L.l("getNetworkType():" + tm.getNetworkType());
		L.l("getPhoneType():" + tm.getPhoneType());
		L.l("getSimCountryIso():" + tm.getSimCountryIso());
		L.l("getSimOperator():" + tm.getSimOperator());
		L.l("getSimOperatorName():" + tm.getSimOperatorName());
		L.l("getSimSerialNumber():" + tm.getSimSerialNumber());
		L.l("getSimState():" + tm.getSimState());
		L.l("getSubscriberId():" + tm.getSubscriberId());
		L.l("getVoiceMailAlphaTag():" + tm.getVoiceMailAlphaTag());
		L.l("getVoiceMailNumber():" + tm.getVoiceMailNumber());
		L.l("isNetworkRoaming():" + tm.isNetworkRoaming());

		
	}
}
