/*
 * Discovers devices on the phone's Wi-Fi subnet and reports them to the UI through a Handler,
 * while loading and saving device history in a database. getNetworkType must run first: it derives
 * the subnet prefix from the DHCP gateway and fills the own-device and gateway nodes that doScan
 * skips. preScan loads the history map on a worker thread, which the vendor, label and alias
 * lookups and insertNode then read. startScan splits the last octet across MyScanThread workers,
 * each of which pings, resolves MAC, vendor and host name, and posts one message per live node.
 * Queued inserts and updates are written by SaveDataThread under the instance lock.
 */
package com.albeto.lanscan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jcifs.netbios.NbtAddress;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;

public class LanScan extends BroadcastReceiver {
	final String TAG = "LanScan";

	// 是否停止扫描
	volatile boolean mBStop = false;

	//已完成的线程数
	int mThreadFinishNum = 0;
	// 已经ping过的数量
	int mPingedCount = 0;
	//开启的线程数
	int mThreadNum = 10;
	String mBaseIP = "192.168.0.";

	// 获取自己的设备
	Node mMyDevice= new Node();
	// 网关设备
	Node mGateWay= new Node();

	Context mContext;
	DatabaseHelper mDatabase;
	Handler mMainHandler;

	/**
	 * History nodes keyed by MAC address, replaced wholesale by QueryDataThread; the lookup
	 * helpers and insertNode read it during a scan.
	 */
	HashMap<String,Node> mHistoryDatas;

	/**
	 * Pending database writes, guarded by the LanScan instance lock and drained by SaveDataThread.
	 */
	ArrayList<Node> mDatas2Insert = new ArrayList<Node>();
	ArrayList<Node> mDatas2Update = new ArrayList<Node>();

	// 构造方法
	public LanScan(Context context,Handler handler){
		mContext = context;
		mMainHandler = handler;
		mDatabase = new DatabaseHelper(mContext, 1);
	}

	// 获取当前网络类型
	public int getNetworkType(){
		// Only a connected Wi-Fi network with a known SSID yields a network class; every other
		// case falls through to NOTWIFI.
		ConnectivityManager connectMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mNetworkInfo = connectMgr.getActiveNetworkInfo();
		if (mNetworkInfo != null && mNetworkInfo.isConnected()) {
			int netType = mNetworkInfo.getType();
			if(netType == ConnectivityManager.TYPE_WIFI){
				Log.d(TAG, "wifi network");
				WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();

				if(wifiInfo==null || wifiInfo.getSSID()==null){
					return Define.NOTWIFI;
				}

				DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
				String gateWay = intToIP(dhcpInfo.gateway);
				String deviceIP = intToIP(wifiInfo.getIpAddress());
				// The prefix is set on both the small and big paths, before the network is
				// classified.
				mBaseIP = getBaseIP(gateWay);
				boolean bSmallNet = isSmallNetwork(gateWay);
				if(bSmallNet){
					Log.d(TAG,"small network IP="+deviceIP);

					mMyDevice.setIp(deviceIP);
					mMyDevice.setMac(wifiInfo.getMacAddress());
					mMyDevice.setVendor(Build.MANUFACTURER.toLowerCase());
					mMyDevice.setLabel(Define.MYDEVICE);
					mMyDevice.setHostName(Build.MODEL);

					mGateWay.setIp(intToIP(dhcpInfo.gateway));
					mGateWay.setMac(wifiInfo.getBSSID());
					mGateWay.setHostName(wifiInfo.getSSID());

					return  Define.SMALLNETWORK;

				}else{
					Log.d(TAG,"big network IP="+gateWay);
					return Define.BIGNETWORK;
				}
			}
		}
		return Define.NOTWIFI;
	}

	private String getBaseIP(String ip){
		String baseIP = ip.substring(0,ip.lastIndexOf('.')+1);
		return baseIP;
	}

	public Node getMyDevice(){
		return mMyDevice;
	}

	public Node getGateway(){
		return mGateWay;
	}

	// 停止扫描
	public void stopScan(){
		mBStop = true;
	}

	/**
	 * Counters are reset before any thread starts, since finished threads increment
	 * mThreadFinishNum and compare it with mThreadNum.
	 */
	public void startScan(int threadNum){
		mBStop = false;
		mPingedCount = 0;
		mThreadFinishNum = 0;

		//没有设置则使用默认值
		mThreadNum = (threadNum<=0) ? 10 : threadNum;

		int totalIP2Scan = 256;
		// The 256 host suffixes are split evenly, the remainder spread over the threads. With 10
		// threads each gets 25 or 26, so thread 0 scans suffixes 0–24 and thread 9 scans 230–254.
		if(mMainHandler != null){
			mMainHandler.sendEmptyMessage(Define.NOTIFYSTARTSCAN);
		}
		for(int i=0;i<mThreadNum;i++){
			MyScanThread scanThread = new MyScanThread();
			int startIP = i*totalIP2Scan/mThreadNum;
			// The end bound is exclusive and capped at 255, so the broadcast address 255 is not scanned.
			scanThread.setIPRange(startIP, Math.min((i+1)*totalIP2Scan/mThreadNum, 255));
			scanThread.start();
		}
	}

	/**
	 * Clears pending writes and reloads history asynchronously; completion is signalled by
	 * NOTIFYQUERYFINISH, not by this method returning.
	 */
	public synchronized void preScan(){
		mDatas2Insert.clear();
		mDatas2Update.clear();
		QueryDataThread queryThread = new QueryDataThread();
		queryThread.start();
	}

	/**
	 * Queues the node and starts a save that writes only the update list, so pending inserts stay
	 * queued.
	 */
	public synchronized void updateNode(Node node2Update){
		mDatas2Update.add(node2Update);
		SaveDataThread thread = new SaveDataThread();
		thread.nSaveMode = Define.SAVE_UPDATE;
		thread.start();
	}

	/**
	 * Queues a node only if its MAC has no history entry, so known devices are never inserted
	 * again.
	 */
	public synchronized void insertNode(Node node){
		String mac = node.getMac();
		boolean exist = mHistoryDatas.containsKey(mac);
		if(!exist){
			mDatas2Insert.add(node);
		}
	}

	public void insertOrUpdateDatas(){
		SaveDataThread thread = new SaveDataThread();
		thread.nSaveMode = Define.SAVE_BOTH;
		thread.start();
	}

	public void closeDB(){
		mDatabase.closeDB();
	}

	private int getLabelFromHistoryData(String mac){
		int label = Define.UNKNOWNDEVICE;
		if(mHistoryDatas.containsKey(mac)){
			Node node = mHistoryDatas.get(mac);
			label = node.getLabel();
		}

		return label;
	}

	private String getAliasFromHistoryData(String mac){
		String alias = "";
		if(mHistoryDatas.containsKey(mac)){
			Node node = mHistoryDatas.get(mac);
			alias = node.getAlias();
		}

		return alias;
	}

	/**
	 * A history vendor equal to DEFAULT_PHONE is reported as empty, so getVendor treats it as
	 * unknown and looks it up online again.
	 */
	private String getVendorFromHistoryData(String mac){
		String vendor = "";
		if(mHistoryDatas.containsKey(mac)){
			Node node = mHistoryDatas.get(mac);
			vendor = node.getVendor();
		}

		if(vendor.equals(Define.DEFAULT_PHONE)){
			vendor = "";
		}

		return vendor;
	}

	private synchronized void notifyScanThreadFinish(){
		// 883 is sent once every thread has reported. A thread stopped by mBStop returns without
		// reporting, so a stopped scan sends no 883. Threads often finish together, hence the lock.
		mThreadFinishNum++;
		Log.i("PING","finishedThread="+mThreadFinishNum);	
		if(mThreadFinishNum>=mThreadNum){
			Log.i(TAG, "Scan finish");
			if(mMainHandler!=null){
				mMainHandler.sendEmptyMessage(Define.NOTIFYSCANFINISH);
			}
		}
	}

	private boolean doScan(Node node){
		// 如果IP与自己的IP或者网关的IP相等则不再进行ping操作
		if(mMyDevice.getIp().equals(node.getIp()) || mGateWay.getIp().equals(node.getIp())){
			// The own device and gateway are counted as found but get no ping and no new-node
			// message, because getNetworkType already filled them.
			return true;
		}

		// Live hosts go through MAC, vendor, label, alias and host name in order; the vendor must
		// come before the host name because the fallback name is chosen from it.
		boolean canPing = doPing(node.getIp());

		if(canPing){
			//已经ping过的IP数量
			mPingedCount++;
			Log.i("PING NUM",""+mPingedCount);
			Log.d("Scanning", "bReachable=true and canPing IP="+node.getIp());
			String macAddress = getHardwareAddress(node.getIp());
			node.setMac(macAddress);
			String vendor = getVendor(macAddress);
			node.setVendor(vendor);

			int label = getLabelFromHistoryData(macAddress);
			node.setLabel(label);

			String alias = getAliasFromHistoryData(macAddress);
			node.setAlias(alias);

			String hostname = getHostName(node.getIp(),getDefaultName(node.getVendor()));
			node.setHostName(hostname);

			if(mMainHandler!=null){
				Message newNodeMsg = new Message();
				newNodeMsg.what = Define.NOTIFYNEWNODE;
				newNodeMsg.obj = node;

				boolean sendSuccess = mMainHandler.sendMessage(newNodeMsg);
				if(!sendSuccess){
					Log.e("MSG","send newNodeMsg Error Occurs");
				}
			}
		}else{
			//已经ping过的IP数量
			mPingedCount++;
			Log.i("PING NUM",""+mPingedCount);
			Log.d("Scanning", "not reachable or cannot ping IP="+node.getIp());
			return false;
		}

		return true;
	}

	/**
	 * History is tried first; otherwise the MAC is looked up online up to three times, each try
	 * with 3000 ms connect and read timeouts. A non-200 status or an exception moves to the next
	 * try, and three failures yield DEFAULT_PHONE.
	 */
	private String getVendor(String mac){
		String vendor = getVendorFromHistoryData(mac);
		if(vendor.length()>0){
			Log.i("VENDOR", "vendor history=" + vendor);
			return vendor;
		}

		int cnt = 0;
		Log.i("VENDOR", "vendor not in history datas");
		while(cnt++<3){
			try {
				String lookupUrl = Define.strMacVendorLookupUrl+mac;
				Log.i(TAG,"lookupUrl="+lookupUrl);
				HttpGet httpRequest = new HttpGet(lookupUrl); 
				HttpClient httpClient = new DefaultHttpClient();
				httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 3000);
				httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 3000);

				HttpResponse httpResponse = httpClient.execute(httpRequest); 
				int errorCode = httpResponse.getStatusLine().getStatusCode(); 
				Log.i("VENDOR","errCode="+errorCode+ " mac="+mac);
				if (httpResponse!=null && errorCode == 200) { 
					String strResult = EntityUtils.toString(httpResponse.getEntity(),"utf-8");
					httpClient.getConnectionManager().shutdown();

					vendor = parseMacVendorJson(strResult);
					Log.i("VENDOR", "MAC1=" + mac + " VENDOR=" + vendor);

					vendor = getVendorInner(vendor);

					Log.i("VENDOR", "MAC2=" + mac + " VENDOR=" + vendor);

					return vendor;
				} else { 
					Log.e("VENDOR","errCode="+errorCode + " mac="+mac);
					httpClient.getConnectionManager().shutdown();
				} 
			} catch (Exception e) { 
				Log.e("VENDOR","mac2="+mac);
				e.printStackTrace(); 
			} 
		}

		return Define.DEFAULT_PHONE;
	}

	/**
	 * Maps an organisation name to a short vendor key by case-insensitive substring, first match
	 * winning, e.g. "Hewlett Packard" gives "hp" and "Wistron" gives "thinkpad". Network-equipment
	 * makers map to DEFAULT_PC and anything unmatched, including "UNKNOWN", to DEFAULT_PHONE.
	 */
	private String getVendorInner(String org){
		String org_lower = org.toLowerCase();

		if(org_lower.contains("apple")){
			return "apple";
		}else if(org_lower.contains("samsung")){
			return "samsung";
		}else if(org_lower.contains("huawei")){
			return "huawei";
		}else if(org_lower.contains("zte")){
			return "zte";
		}else if(org_lower.contains("lg")){
			return "lg";
		}else if(org_lower.contains("xiaomi")){
			return "xiaomi";
		}else if(org_lower.contains("lenovo")){
			return "lenovo";
		}else if(org_lower.contains("sony")){
			return "sony";
		}else if(org_lower.contains("nokia")){
			return "nokia";
		}else if(org_lower.contains("oppo")){
			return "oppo";
		}else if(org_lower.contains("vivotek")){
			return "vivo";
		}else if(org_lower.contains("htc")){
			return "htc";
		}else if(org_lower.contains("coolpad")){
			return "coolpad";
		}else if(org_lower.contains("motorola")){
			return "motorola";
		}else if(org_lower.contains("blackberry")){
			return "blackberry";
		}else if(org_lower.contains("oneplus")){
			return "oneplus";
		}else if(org_lower.contains("dell")){
			return "dell";
		}else if(org_lower.contains("acer")){
			return "acer";
		}else if(org_lower.contains("asus")){
			return "asus";
		}else if(org_lower.contains("hasee")){
			return "hasee";
		}else if(org_lower.contains("toshiba")){
			return "toshiba";
		}else if(org_lower.contains("hewlett")){
			return "hp";
		}else if(org_lower.contains("fujitsu")){
			return "fujitsu";
		}else if(org_lower.contains("msi")){
			return "msi";
		}else if(org_lower.contains("wistron")){
			return "thinkpad";
		}else if(org_lower.contains("netgear")){
			return Define.DEFAULT_PC;
		}else if(org_lower.contains("tp-link")){
			return Define.DEFAULT_PC;
		}else if(org_lower.contains("qihoo")){
			return Define.DEFAULT_PC;
		}else{
			return Define.DEFAULT_PHONE;
		}
	}

	/**
	 * Expects a JSON array and takes the "company" field of its first element; an empty array or
	 * unparsable text leaves "UNKNOWN".
	 */
	private String parseMacVendorJson(String jsonStr){
		String vendor = "UNKNOWN";
		try{
			JSONArray jsonArray = new JSONArray(jsonStr);
			if(jsonArray.length()>0){
				vendor = jsonArray.getJSONObject(0).optString("company");
			}	
		}catch(Exception e){
			e.printStackTrace();
		}

		return vendor;
	}

	/**
	 * Opens the database, replaces the history map and then posts NOTIFYQUERYFINISH, so receivers
	 * of that message can rely on the map being loaded.
	 */
	class QueryDataThread extends Thread{
		@Override
		public void run() {
			mDatabase.openDB();
			mHistoryDatas = mDatabase.queryAllData();
			mMainHandler.sendEmptyMessage(Define.NOTIFYQUERYFINISH);
		}
	}

	class SaveDataThread extends Thread{
		// 位1: 更新, 位2: 插入
		public int nSaveMode = Define.SAVE_BOTH;
		/**
		 * The database is opened before the lock is taken; each list is cleared after its rows are
		 * written, so a node is written once per queueing.
		 */
		@Override
		public void run() {
			mDatabase.openDB();

			// The lists are shared with preScan, insertNode and updateNode on the main thread.
			synchronized(LanScan.this){
				// Each mode flag is tested by mask, so a mode holding both flags runs the insert
				// pass and then the update pass.
				if((nSaveMode & Define.SAVE_INSERT)==Define.SAVE_INSERT){
					for(int i=0;i<mDatas2Insert.size();i++){
						Node node = mDatas2Insert.get(i);
						mDatabase.insert(node);
					}
					mDatas2Insert.clear();
				}

				if((nSaveMode & Define.SAVE_UPDATE)==Define.SAVE_UPDATE){
					for(int i=0;i<mDatas2Update.size();i++){
						Node node = mDatas2Update.get(i);
						mDatabase.update(node);
					}
					mDatas2Update.clear();
				}
			}
		}
	}

	/*
	 * Check and see if we can reach the IP
	 */
	private boolean doPing(String curIP){
		// Three checks in turn: InetAddress.isReachable with a 1000 ms timeout, then a complete
		// ARP cache entry, then one shell ping with a 3 s wait. Any exception returns the value
		// reached so far.
		boolean bReachable = false;

		try {
			InetAddress inetAddr = InetAddress.getByName(curIP);
			bReachable = inetAddr.isReachable(1000); //timeout is in millisecond
			if(bReachable){
				Log.i("Reachable", curIP + " is reachable!");			      	
			}else{	    
				Log.i("PING", curIP + " not reachable");

				//IP不可达则先尝试从ARP缓存表中获取IP对应的MAC
				String mac = getHardwareAddress(curIP);
				// A MAC other than getHardwareAddress's default means the kernel has resolved this
				// address, which counts as reachable without the shell ping.
				if(!mac.equals("00:00:00:00:00:00")){
					Log.i("ARP", "Get mac from arp ip="+curIP + " mac="+mac);
					return true;
				}

				Runtime runtime = Runtime.getRuntime();
				Process proc = runtime.exec("ping -c 1 -W 3 " + curIP);
				proc.waitFor();
				int exit = proc.exitValue();
				// Exit code 0 alone is not trusted; the first output line must also lack
				// "Destination Host Unreachable".
				if(exit==0){
					InputStreamReader reader = new InputStreamReader(proc.getInputStream()); 
					BufferedReader buffer = new BufferedReader(reader);
					String line = buffer.readLine();

					Log.i("PING",line);

					//检查输出文本，确认是否真正ping通
					if(!line.contains("Destination Host Unreachable")){
						Log.i("PING", "Node Exists IP= " + curIP);
						bReachable = true;
					}
				}else if(exit==1){
					Log.i("PING","PING Error1! IP= "+curIP);								
				}else{
					Log.i("PING","PING Error2!");
				}
				// Closes the process's streams.
				proc.destroy();
			}
		} catch (UnknownHostException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			Log.d("Ping", "BufferedReader error IP= " + curIP);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return bReachable;
	}

	/**
	 * Scans /proc/net/arp for the first line of this IP and returns its MAC; a null IP, no
	 * matching line or a read error return the initial default.
	 */
	private String getHardwareAddress(String ip) {
		String hw = "00:00:00:00:00:00";
		try {
			if (ip != null) {
				Pattern pattern = Pattern.compile(String.format("^%s\\s+0x1\\s+0x2\\s+([:0-9a-fA-F]+)\\s+\\*\\s+\\w+$", ip.replace(".", "\\.")));
				BufferedReader reader = new BufferedReader(new FileReader("/proc/net/arp"), 8192);
				do {
					String line = reader.readLine();
					if (line == null)
						break;
					Matcher matcher = pattern.matcher(line);
					if (!matcher.matches())
						continue;
					hw = matcher.group(1);
					Log.i("PING","IP= "+ip+" MAC= "+hw);
					break;
				} while (true);
				reader.close();

				return hw;
			}
		} catch (IOException e) {
			Log.e("HardwareAddress", "Can't open/read file ARP: " + e.getMessage());
			return hw;
		}
		return hw;
	}

	/**
	 * Maps a vendor key to a Chinese display name by substring in a fixed order; DEFAULT_PC gets
	 * the computer name and anything else the mobile-device name.
	 */
	private String getDefaultName(String vendor){
		String name = "";

		if(vendor.contains("apple")){
			name = "苹果设备";
		}else if(vendor.contains("samsung")){
			name = "三星设备";
		}else if(vendor.contains("huawei")){
			name = "华为设备";
		}else if(vendor.contains("zte")){
			name = "中兴设备";
		}else if(vendor.contains("lg")){
			name = "LG设备";
		}else if(vendor.contains("xiaomi")){
			name = "小米设备";
		}else if(vendor.contains("lenovo")){
			name = "联想设备";
		}else if(vendor.contains("sony")){
			name = "索尼设备";
		}else if(vendor.contains("nokia")){
			name = "诺基亚设备";
		}else if(vendor.contains("oppo")){
			name = "oppo设备";
		}else if(vendor.contains("vivo")){
			name = "vivo设备";
		}else if(vendor.contains("htc")){
			name = "htc设备";
		}else if(vendor.contains("coolpad")){
			name = "酷派设备";
		}else if(vendor.contains("motorola")){
			name = "摩托罗拉设备";
		}else if(vendor.contains("blackberry")){
			name = "黑莓设备";
		}else if(vendor.contains("oneplus")){
			name = "一加手机";
		}else if(vendor.contains("dell")){
			name = "戴尔设备";
		}else if(vendor.contains("acer")){
			name = "宏基设备";
		}else if(vendor.contains("asus")){
			name = "华硕设备";
		}else if(vendor.contains("hasee")){
			name = "海信设备";
		}else if(vendor.contains("toshiba")){
			name = "东芝设备";
		}else if(vendor.contains("hp")){
			name = "惠普设备";
		}else if(vendor.contains("fujitsu")){
			name = "富士通设备";
		}else if(vendor.contains("msi")){
			name = "微星设备";
		}else if(vendor.contains("thinkpad")){
			name = "thinkpad";
		}else if(vendor.contains("netgear")){
			name = "路由器";
		}else if(vendor.contains("tp-link")){
			name = "路由器";
		}else if(vendor.contains("qihoo")){
			name = "路由器";
		}else if(vendor.contains(Define.DEFAULT_PC)){
			name = "电脑设备";
		}else{
			name = "移动设备";
		}

		return name;
	}

	/**
	 * Asks for the NetBIOS name with jcifs; a failed lookup leaves the name empty, and the
	 * vendor-based default is used only when the reply equals the IP itself.
	 */
	private String getHostName(String ip,String defaultName){
		String hostname = "";

		try{
			NbtAddress nbtAddr = NbtAddress.getByName(ip);
			hostname = nbtAddr.getHostName();
		}catch(UnknownHostException e){
			Log.i("HOSTNAME", "catch exception");
		}

		if(ip.equals(hostname)){
			hostname = defaultName;
		}
		Log.i("HOSTNAME", "ip="+ip+" hostname="+hostname);

		return hostname;
	}

	// 将得到的int类型的IP转换为String类型
	private String intToIP(int paramInt) {
		return (paramInt & 0xFF) + "." + (0xFF & paramInt >> 8) + "." + (0xFF & paramInt >> 16) + "." + (0xFF & paramInt >> 24);
	}

	//判断是否为小型局域网
	private boolean isSmallNetwork(String ip){
		boolean bSmallNet = false;
		if(ip.contains("192.168.")){
			bSmallNet = true;
		}else{
			bSmallNet = false;
		}
		return bSmallNet;
	}


	/**
	 * Scans suffixes from mStartIP up to but not including mEndIP, as set by startScan before
	 * start.
	 */
	class MyScanThread extends Thread{
		int mStartIP;
		int mEndIP;
		void setIPRange(int startIP,int endIP){
			this.mStartIP = startIP;
			this.mEndIP = endIP;
		}
		@Override
		public void run() {
			for(int i=mStartIP;i<mEndIP;i++){
				// mBStop is volatile, so stopScan on another thread ends this loop at the next
				// address; returning here skips notifyScanThreadFinish.
				if(i>255 || mBStop){
					return;
				}
				String monitorIP = mBaseIP+i;
				Log.d("Scan","IP="+monitorIP);
				Node node = new Node();	
				node.setIp(monitorIP);
				doScan(node);
			}
			notifyScanThreadFinish();
		}
	}

	public void register(){
		// Every connectivity change is forwarded as message 888. unregister must only follow register,
		// because unregisterReceiver throws for a receiver that is not registered.
		mContext.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	public void unregister(){
		mContext.unregisterReceiver(this);
	}

	/**
	 * Each connectivity broadcast is forwarded as NOTIFYNETWORKCHANGE without reading the intent,
	 * leaving any rescan decision to the handler.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "网络状况改变");
		mMainHandler.sendEmptyMessage(Define.NOTIFYNETWORKCHANGE);
	}
}
