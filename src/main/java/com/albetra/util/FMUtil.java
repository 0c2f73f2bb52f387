/*
 * Gathers device and app details when constructed: Wi-Fi MAC, device id, line number, SIM
 * operator, network type, display metrics and version strings. It exposes them through the
 * HttpInput interface. Identifiers are returned as "lowercase MD5 of value plus package name;raw
 * value", or as "" when the value is empty. The native library loaded in the static block supplies
 * the encryption methods and getParam. getParam results are padded or trimmed and then Base64
 * encoded. The cache directory names are static and chosen by the application's build version.
 */
package com.albetra.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Debug;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.android.Mobi.fmutils.TEAencoder;
import com.android.Mobi.fmutils.stack.HttpInput;
import com.albetra.FmTmApplication;

import java.io.File;
import java.io.FileFilter;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class FMUtil implements HttpInput{

	private Context mContext;
	private String udid = "";
	private String imei;
	private String phoneNumber;
	private String simOperator;
	private int networkType;
	private String versionName;
	private String version;
	private String buildNumber;
	private DisplayMetrics displaysMetrics;
	/**
	 * Native methods bound from the library loaded in the static block, which runs before any
	 * instance exists.
	 */
	private native String Runa(String udid);
	
	private native String Runa2(byte[] str);
	
    public native String getParam(int type);
    
    static String TAG_NETWORK = "TAG_NETWORK";
    
    /**
     * Static, so a change made by setCachePath is seen by every instance.
     */
    private static String cache1 = "fmr";
    private static String cache2 = "tmbj";
	
	static{
		System.loadLibrary("Runa");
	}
	public FMUtil(Context ctx){
		
		mContext = ctx;
		
		WifiManager wifi = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
		if(wifi != null){
			WifiInfo info = wifi.getConnectionInfo();
			if(info != null){
				// Holds the raw MAC address; it stays "" when Wi-Fi or its connection info is
				// unavailable.
				this.udid = info.getMacAddress();
			} 
		}
		
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        buildNumber = FmTmApplication.getInstance().getBuildNumber();
        this.imei = tm.getDeviceId(); 
        // A null id is turned into "" so that getImei's empty check and string concatenation
        // behave the same way.
        if(this.imei == null){
        	this.imei = "";
        }
        this.phoneNumber = tm.getLine1Number();
        if(this.phoneNumber == null){
        	this.phoneNumber = "";
        }
        this.simOperator = tm.getSimOperator();
        // Read only once, so getNetworkType reports the type seen when this object was built.
        this.networkType = tm.getNetworkType();
        if(this.simOperator == null){
        	this.simOperator = "";
        }
        this.displaysMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        disp.getMetrics(displaysMetrics);
        
        //fetch the software version
        try {  
        	//获取packagemanager的实例  
        	PackageManager packageManager = ctx.getPackageManager();  
        	//getPackageName()是你当前类的包名，0代表以取得基本信息  
        	PackageInfo packInfo = packageManager.getPackageInfo(ctx.getPackageName(),0);  
        	version = packInfo.versionName;
        	versionName = packInfo.versionName;
        	// Takes the first character plus characters 2 and 3 and appends the build number, so
        	// versionName "2.35" with build "7" gives "2357". This needs a version name of at
        	// least four characters.
        	versionName = versionName.substring(0, 1) + versionName.substring(2, 4) + buildNumber;
        	} catch (PackageManager.NameNotFoundException e) {  
        		versionName = null;
        	}  
        
	}
	
	public String getOriginalUdid(){
		// Returns the 32-character hash only, without the raw MAC suffix that getUdid adds.
		return this.getMD5Str32(this.udid + this.getPackageName()).toLowerCase();
	}
	
	@Override
	public String getUdid() {
		return TextUtils.isEmpty(this.udid)? "" : this.getMD5Str32(this.udid + this.getPackageName()).toLowerCase() + ";" + this.udid;
	}
	
	/**
	 * Re-reads the MAC and overwrites the cached udid, so later getUdid and getOriginalUdid calls
	 * use the new value.
	 */
	public String getCurUDID(){
		//fetch the mac address
		WifiManager wifi = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
		if(wifi != null){
			WifiInfo info = wifi.getConnectionInfo();
			if(info != null){
				this.udid = info.getMacAddress();
			} 
		}	
		return this.getUdid();
	}
	
	@Override
	public String getImei() {
		return TextUtils.isEmpty(this.imei)? "" : this.getMD5Str32(this.imei + this.getPackageName()).toLowerCase() + ";" + this.imei;
	}
	
	/**
	 * A null id is not replaced here, but getImei's isEmpty check still turns it into "".
	 */
	public String getCurIMEI(){
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        this.imei = tm.getDeviceId();	
        return this.getImei();
	}
	
	@Override
	public DisplayMetrics getDisplayMetrics() {
        return this.displaysMetrics;
	}
	@Override
	public String getPhoneNumber() {
        return this.phoneNumber;
	}
	@Override
	public String getSimOperator() {
        return this.simOperator;
	}

	@Override
	public String getModel() {
        return Build.MODEL;
	}

	@Override
	public String getSystemRelease() {
        return Build.VERSION.RELEASE;
	}
	@Override
	public String getVersionName(){
        return versionName;
	}
	
	public String getVersion(){
		return version;
	}
	
	public String getBuildNumber(){
		return buildNumber;
	}
	
	public String getCacheDirName(){
		return FmTmApplication.getInstance().getBuildVersion().equals("app1") ? cache1 : cache2;
	}
	
	public String getPackageName(){
		return FmTmApplication.getInstance().getPackageName();
	}
	
	public FMDef.ENetWorkType getNetworkType(){
		// EDGE, GPRS and CDMA count as 2G; the six listed UMTS, HSPA and EVDO types count as 3G;
		// any other type, including newer ones, maps to UNKNOWN.
		if (this.networkType == TelephonyManager.NETWORK_TYPE_EDGE||this.networkType == TelephonyManager.NETWORK_TYPE_GPRS||networkType==TelephonyManager.NETWORK_TYPE_CDMA){
			return FMDef.ENetWorkType.E2G;
		}else if (this.networkType == TelephonyManager.NETWORK_TYPE_UMTS||this.networkType == TelephonyManager.NETWORK_TYPE_HSPA||this.networkType == TelephonyManager.NETWORK_TYPE_EVDO_0||this.networkType == TelephonyManager.NETWORK_TYPE_EVDO_A||this.networkType == TelephonyManager.NETWORK_TYPE_HSDPA||this.networkType == TelephonyManager.NETWORK_TYPE_HSUPA){
			return FMDef.ENetWorkType.E3G;
		}else{
			return FMDef.ENetWorkType.UNKNOWN;
		}
	}
	
	/**
	 * Only whether offset2 is zero affects the result: zero returns all 32 uppercase hex
	 * characters, and any other value returns characters 8 through 23. If digest setup or UTF-8
	 * encoding throws, the method returns null.
	 */
	public String getBaseMD5Str(String text, int offset1, int offset2){
    	MessageDigest md5 = null;
    	String result = null;
    	
        try{
            md5 = MessageDigest.getInstance("MD5");
            md5.reset();
            md5.update(text.getBytes("UTF-8"));
        }catch (Exception einfo){
            return result;
        }
        
		byte[] byData = md5.digest();
		StringBuffer md5StrBuff = new StringBuffer();
    	
		for (int i = 0; i < byData.length; i++) {   
		    // Pads single-digit bytes so every byte gives two characters, for example 0x0A becomes
		    // "0a".
		    if (Integer.toHexString(0xFF & byData[i]).length() == 1)   
		        md5StrBuff.append("0").append(Integer.toHexString(0xFF & byData[i]));   
		    else   
		        md5StrBuff.append(Integer.toHexString(0xFF & byData[i]));   
		}

		if(offset2 == 0){
			result = md5StrBuff.toString().toUpperCase();
		}else{
			result = md5StrBuff.substring(8, 24).toString().toUpperCase();
		}
    	
    	return result;
    }
	
	public String getMD5Str(String text) {
		return getBaseMD5Str(text, 8, 24);
    }	
	
	/**
	 * Callers that build identifiers lowercase this uppercase result.
	 */
	public String getMD5Str32(String text) {
		return getBaseMD5Str(text, 0, 0);
    }
	
	@Override
	public synchronized String doEncrypt(String source) {
		if(!TextUtils.isEmpty(source)){
			return Runa(source);	
		}else{
			return null;
		}
	}
	
	public Map<String, String> getSoftwareInfo(){
		Map<String, String> map = new HashMap<String, String>();
		// The heap limit is divided as a long before boxing, so it counts only whole megabytes.
		// The native heap is divided as a Double, so the string reads like "3.0MB of 128.0MB".
		Double maxMemory = new Double(Runtime.getRuntime().maxMemory() / (1024 * 1024));
		
		Double memory = new Double(Debug.getNativeHeapSize())/(1024*1024);
		String memorystr = memory+"MB of " + maxMemory+"MB";
		map.put("version", version + "." + getBuildNumber());
		map.put("channel", FmTmApplication.getInstance().getChid());
		map.put("city", FmTmApplication.getInstance().getServerCityName());
		if(FmTmApplication.getInstance().getStartEntity() != null){
			// fmuid is added only once a start entity exists; the other keys are always present.
			map.put("fmuid", FmTmApplication.getInstance().getStartEntity().getUserInfo().getFmuid() + "");
		}
		map.put("availableMemory", memorystr);
		
		return map;
		
	}
	
	public int[] ra7(){
		// Holds the seven values the application returns for indexes 0 to 6, in order.
		int[] result = new int[7];
		for (int i = 0; i < 7; i++) {
			int sRa7 = FmTmApplication.getInstance().s_ra7(i);
			result[i] = sRa7;
		}
		return result;
	}
	
	@Override
	public String getChKey(){
		return FmTmApplication.getInstance().getBuildVersion().equals("app1") ? "and" : "and2";
	}
	
	//获取CPU最大核数
	public int getCpuCores(){
		class CpuFilter implements FileFilter {
		    @Override
		    public boolean accept(File pathname) {
		        // Check if filename is "cpu", followed by a single digit number
		        if(Pattern.matches("cpu[0-9]", pathname.getName())) {
		            return true;
		        }
		        return false;
		    }      
		}
		
		try {
		    // Get directory containing CPU info
		    File dir = new File("/sys/devices/system/cpu/");
		    // Filter to only list the devices we care about
		    File[] files = dir.listFiles(new CpuFilter());
		    // Return the number of cores (virtual CPU devices)
		    return files.length;
		} catch(Exception e) {
		    // Print exception
			e.printStackTrace();
		    // Default to return 1 core
		    return 1;
		}
	}
	
	public int getMaxMemory(){
		ActivityManager am = ((ActivityManager)FmTmApplication.getInstance().
			    getSystemService(Context.ACTIVITY_SERVICE));
		// 获得应用程序可使用的最大内存
		return am.getMemoryClass();
	}
	
	public void setCachePath(String path){
		if(FmTmApplication.getInstance().getBuildVersion().equals("app1")){
			// Writes the static field, so the new name applies to every instance.
			this.cache1 = path;
		}else{
			this.cache2 = path;
		}
		
	}

	@Override
	public String doEncrypt(byte[] source) {
		if(source != null && source.length != 0){
			return Runa2(source);	
		}else{
			return null;
		}
	}
	
	@Override
	public String getUdidAfter4(){
		// The native value is padded with '0' to at least eight characters, for example "abc"
		// becomes "abc00000" and empty becomes "00000000". It is then TEA-encoded and
		// Base64-encoded without line wraps.
		String md5 = this.getParam(0);
		String source = null;
		if(TextUtils.isEmpty(md5)){
			source = "00000000";
		}else if(md5.length() < 8){
			int len = 8 - md5.length();
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < len; i++) {
				sb.append('0');
			}
			source = md5 + sb.toString();
		}else{
			source = md5;
		}
		
		TEAencoder te = new TEAencoder(source.getBytes(), source.getBytes().length);
		return Base64.encodeToString(te.getOutput(), Base64.NO_WRAP);
	}
	
	/**
	 * Same padding as getUdidAfter4 but without TEA encoding; values longer than eight characters
	 * pass through unchanged.
	 */
	public String getBase64Param1(){
		String md5 = this.getParam(1);
		if(TextUtils.isEmpty(md5)){
			md5 = "00000000";
		}else if(md5.length() < 8){
			int len = 8 - md5.length();
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < len; i++) {
				sb.append('0');
			}
			md5 = md5 + sb.toString();
		}
		
		return Base64.encodeToString(md5.getBytes(), Base64.NO_WRAP);
	}
	
	/**
	 * 最多256位,最少0位
	 */
	public String getBase64Param2(){
		// Builds the first up to 256 characters, then "|", then the last 127 characters when the
		// value has at least 127. A 300-character value gives characters 0–255, then "|", then
		// characters 173–299.
		String md5 = this.getParam(2);
		
		String source = md5;
		int maxLen = source.length();
		
		if(maxLen >= 256){
			source = source.substring(0, 256);
		}
		
		String minSource = md5;
		if(minSource.length() >= 127){
			minSource = minSource.substring(maxLen - 127, maxLen);
		}
		
		String result = source + "|" + minSource;
		return Base64.encodeToString(result.getBytes(), Base64.NO_WRAP);
	}
	
	/**
	 * 最多1536位,最少0位
	 */
	public String getBase64Param3(){
		String md5 = this.getParam(3);
		
		// Trimmed before the empty check, so an empty native value returns "" rather than an
		// encoded empty string.
		if(md5.length() >= 1536){
			md5 = md5.substring(0, 1536);
		}
		
		if(TextUtils.isEmpty(md5)){
			return "";
		}else{
			return Base64.encodeToString(md5.getBytes(), Base64.NO_WRAP);
		}
		
	}
}
