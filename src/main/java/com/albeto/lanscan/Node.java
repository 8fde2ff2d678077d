/*
 * Mutable record of one scanned device: IP, MAC, vendor, alias, host name and a label code.
 * Strings start empty and the label starts as UNKNOWNDEVICE, so a fresh node returns empty
 * strings, not null.
 */
package com.albeto.lanscan;

public class Node {
	String mIp = "";
	String mMac = "";
	String mVendor = "";
	String mAlias = "";
	String mHostName = "";
	int mLabel = Define.UNKNOWNDEVICE;
	
	public String getIp() {
		return mIp;
	}
	
	public String getMac() {
		return mMac;
	}
		
	public String getVendor() {
		return mVendor;
	}
	
	public String getAlias() {
		return mAlias;
	}
	
	public String getHostName() {
		return mHostName;
	}
	
	public int getLabel() {
		return mLabel;
	}
	
	public void setIp(String ip) {
		mIp = ip;
	}
		
	public void setMac(String mac) {
		mMac = mac;
	}
	
	public void setVendor(String vendor) {
		mVendor = vendor;
	}
		
	public void setAlias(String alias) {
		mAlias = alias;
	}
	
	public void setHostName(String hostName) {
		mHostName = hostName;
	}
	
	public void setLabel(int type) {
		mLabel = type;
	}
}
