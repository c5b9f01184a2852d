/*
 * Holds the role, server, device and activity state shared by the game's SDK bridge as static
 * fields, and hands results back to Lua on the GL thread. `setDeviceId` builds a hashed device
 * identifier from the phone id and Wi-Fi MAC address. The callback methods each invoke a fixed
 * global Lua function and swallow any error.
 */
package com.talritor.game.darkworld;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.security.MessageDigest;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

abstract class GameSDKAbstract extends Cocos2dxActivity {
	
	protected static String roleId = "";
	protected static String roleName = "";
	protected static String roleLevel = "";
	protected static String roleVipLevel = "";
	protected static int serverId = 0;
	protected static String serverName = "";
	protected static float roleBalance = 0;
	protected static String deviceId = "";
	/**
	 * Set by the subclass in `onCreate`, and read by every static entry point.
	 */
	protected static GameSDKAbstract instance = null;
	
	
	/**
	 * A lookup that fails leaves its part empty, so the hash below covers whatever parts were
	 * found.
	 */
	protected void setDeviceId()
	{
		String deviceId = "";
		try{
			TelephonyManager telephonyManager=(TelephonyManager) getSystemService(Cocos2dxActivity.TELEPHONY_SERVICE);
			deviceId = telephonyManager.getDeviceId();
		}catch(Exception e)
		{
			
		}
		String macAddress = "";
		try{
			WifiManager wifi = (WifiManager) getSystemService(Cocos2dxActivity.WIFI_SERVICE);
	        WifiInfo info = wifi.getConnectionInfo();
	        macAddress = info.getMacAddress();
		}catch(Exception e)
		{
			
		}
		
        deviceId=deviceId+macAddress;
    	try{
	       	MessageDigest md5 = MessageDigest.getInstance("MD5");
	       	md5.update(deviceId.getBytes());
	       	// 获得摘要
	       	byte[] md5Array = md5.digest();
	       	int nLen = md5Array.length;
	       	// An MD5 digest is 16 bytes, which gives 32 uppercase hex characters.
	       	char szTempArr[] = new char[nLen * 2];
	       	int k = 0;
	       	char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8',
	                       '9', 'A', 'B', 'C', 'D', 'E', 'F' };
	       	for (int i = 0; i < nLen; i++) {
	           byte byte0 = md5Array[i];
	           // Masking after the shift undoes sign extension: byte 0xAB (-85) becomes 'A' from
	           // the high nibble and 'B' from the low nibble.
	           szTempArr[k++] = hexDigits[byte0 >>> 4 & 0xf];
	           szTempArr[k++] = hexDigits[byte0 & 0xf];
	       	}
	       	GameSDKAbstract.deviceId = new String(szTempArr);
    	} 
    	catch(Exception e)
    	{
        	// If hashing fails, the stored id is left empty.
        	GameSDKAbstract.deviceId = "";
    	}
    	
    }
    
    public static String sdkDeviceId() {
    	return GameSDKAbstract.deviceId;
    }
    
    
    

    /**
     * Only stores the values. `Darkworld` declares a static method with the same signature, which
     * hides this one when called through `Darkworld`.
     */
    static public void sdkSubmitExt(final String roleId, final String roleName,final String roleLevel, final String roleVipLevel, final float balance, final float serverId, final String serverName, final float action, final String roleCreateTime, final String roleUpdateTime) {
    	GameSDKAbstract.roleId = roleId;
    	GameSDKAbstract.roleName = roleName;
    	GameSDKAbstract.roleLevel = roleLevel;
    	GameSDKAbstract.roleVipLevel = roleVipLevel;
    	GameSDKAbstract.roleBalance = balance;
    	GameSDKAbstract.serverId = (int)serverId;
    	GameSDKAbstract.serverName = serverName;
    }
    
/*
 *  当需要调用lua函数进行信息回调时请调用以下三个
 */
    
    
    protected final void callbackForLoginSucc(final String ret) {
    	// `runOnGLThread` moves the Lua call onto the GL thread, and any exception it throws is
    	// discarded.
    	runOnGLThread(new Runnable() {
            @Override
            public void run() {
            	try
            	{
            		Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("onSDKLoginSucc",ret);
            	}
            	catch(Exception e)
            	{
            		
            	}
            }
    	});
    }
    
    protected final void callbackForLoginFail(final String err) {
    	runOnGLThread(new Runnable() {
            @Override
            public void run() {
            	try
            	{
            		Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("onSDKLoginFail",err);
            	}
            	catch(Exception e)
            	{
            		
            	}
            }
    	});
    }
    
    
    
    protected final void callbackForExit(){
    	runOnGLThread(new Runnable() {
            @Override
            public void run() {
            	try
            	{
            		Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("onSDKExitGame","");
            	}
            	catch(Exception e)
            	{
            		
            	}
            }
    	});
    }
}
