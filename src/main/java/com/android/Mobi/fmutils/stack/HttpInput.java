/*
 * Supplies device and app details and two doEncrypt overloads; the JSON requests call doEncrypt on
 * fid plus body text to make the form's key value.
 */
package com.android.Mobi.fmutils.stack;

import android.util.DisplayMetrics;

public interface HttpInput {
	
	public String getUdidAfter4();

	public String getSimOperator();
	
	public String getImei();
	
	public String getPhoneNumber();
	
	public String getUdid();
	
	public String getModel();
	
	public String getChKey();
	
	public String getSystemRelease();
	
	public String getVersionName();
	
	public DisplayMetrics getDisplayMetrics();
	
	public String doEncrypt(String plainText);
	
	public String doEncrypt(byte[] plainText);

}
