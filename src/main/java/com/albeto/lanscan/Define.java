/*
 * Holds shared integer codes and settings for the app. They cover network and device kinds,
 * scanner states, save modes and scan tuning values. They also cover the Handler message codes,
 * such as NOTIFYNEWALIAS and NOTIFYROUTEAUTH, that the dialogs send.
 */
package com.albeto.lanscan;

public class Define {
	public static final int NOTWIFI = 0X360;
	public static final int SMALLNETWORK = 0X361;
	public static final int BIGNETWORK = 0x362;
	public static final int KNOWNDEVICE = 0x380;
	public static final int MYDEVICE = 0x381;
	public static final int UNKNOWNDEVICE = 0x382;
	/**
	 * This has the same value as KNOWNDEVICE (0x380). A switch on msg.what therefore cannot list
	 * both as separate cases, and a receiver must tell them apart by context.
	 */
	public static final int NOTIFYHIDEWELCOME = KNOWNDEVICE;
	public static final int NOTIFYSTARTSCAN = 0X370;
	public static final int NOTIFYSTOPSCAN = 0X371;
	public static final int SCANNING = 0X390;
	public static final int NOTIFYNEWNODE = 0X372;
	public static final int NOTIFYSCANFINISH = 0X373;
	public static final int NOTIFYQUERYFINISH = 0X374;
	public static final int NOTIFYNEWALIAS = 0X375;
	public static final int NOTIFYROUTEAUTH = 0X376;
	public static final int NOTIFYAUTHERROR = 0X377;
	public static final int NOTIFYNETWORKCHANGE = 0X378;
	public static final int NOTIFYTIMEOUT = 0X379;
	public static final int IDLE = 0x391;
	
	
	public static final int SAVE_UPDATE = 0x01;
	public static final int SAVE_INSERT = 0x02;
	/**
	 * Equals SAVE_UPDATE | SAVE_INSERT (0x01 | 0x02), so masking it with either flag finds that
	 * flag set.
	 */
	public static final int SAVE_BOTH = 0x03;
	
	// The system property lanscan.macVendorLookupUrl points the lookup at another service.
	public static final String strMacVendorLookupUrl=System.getProperty("lanscan.macVendorLookupUrl", "http://www.macvendorlookup.com/api/v2/");
	
	public static final int SCAN_THREAD_NUM = 35;
	
	public static final String NOHOME = "非家庭网络";
	public static final String DEFAULT_PC = "default_pc";
	public static final String DEFAULT_PHONE = "default_phone";
	
	public static final int SCAN_TIMEOUT = 0x1D4C0;
	
	
}
