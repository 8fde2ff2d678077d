/*
 * Drives a LAN device scanner screen: a LanScan object does the scanning and storage and reports
 * back through mHandler, whose messages call the handle* methods that update the list, counters
 * and router page. A refresh runs preScan, and a NOTIFYQUERYFINISH or NOTIFYNETWORKCHANGE message
 * then calls startScan. startScan puts the own device in row 0 of mNodes, marks the status as
 * scanning and arms a timeout. New nodes then arrive one by one, and the scan ends on
 * NOTIFYSCANFINISH or the timeout. mStatus and mItemClicked decide which row can be opened and
 * which actions apply. The row actions rename, relabel, or open the gateway's web page in a
 * WebView, asking for credentials first when none are stored or the last login failed.
 */
package com.albeto.lanscan;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.HttpAuthHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity {
    final String TAG = "ScanActivity";
    
    private FrameLayout mFrHeader, mFrBody;
    private ImageButton mBtnRefreshFoot;
    private RelativeLayout mMainTitle, mRtConfTitle, mRtRouteConf, mRtLogoutTip;
    /**
     * Rows of the list in display order. After startScan, row 0 is the own device and later rows
     * follow in arrival order, with duplicate IPs dropped by isNodeExist.
     */
    private ArrayList <Node> mNodes = new ArrayList<Node>();
    /**
     * Position of the expanded row, or -1 when none is open. The click listener never stores row
     * 0, so the checks of mItemClicked > 0 mean a scanned device is open.
     */
    private int mItemClicked = -1;
    private ListView mLVNodes;
    private LayoutInflater mInflater;
    private MyAdapter mAdapter = new MyAdapter(); 
    private ImageView mIVScanAnim, mIVNohome;
    private ImageButton mIBBack, mIBRefresh, mIBCloseTip;
    private TextView mTVTai, mTVDeviceNumDesc, mTVDeviceNum, mTVScanTip, mTVMac;
    private Animation mScanAnim;
    /**
     * STATUS_NORMAL while idle and STATUS_REFRESH from startScan until handleScanFinish. startScan
     * does nothing while scanning, and rows cannot be opened then.
     */
    private int mStatus = STATUS_NORMAL;
    private WebView mWebview;
    /**
     * Router login credentials filled in by handleReceiveAuth. An empty string in either one makes
     * handleDefriend ask for credentials.
     */
    private String mStrUsername = "", mStrPassword = "";
    /**
     * Set when the router rejected the stored credentials. loadRoutePage clears it before each
     * load.
     */
    private Boolean mBAuthError = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Keeps the screen on while this window is visible.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main);

        // Views are looked up first because the handler methods reached by later messages use them
        // without null checks.
        initControl();
        preScanDatas();
        mLanScan.register();
        setWelcomeTimer();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed only while the router panel is visible, and then it returns to the
        // device list instead of leaving. Menu is consumed with no action. Other keys get the
        // default handling.
        boolean bReturn = true;
        
        if ((KeyEvent.KEYCODE_BACK == keyCode) && (mRtRouteConf.getVisibility() == View.VISIBLE)) {
            handleBackFromRoute();
        } else if (KeyEvent.KEYCODE_MENU == keyCode) {
            ;
        } else {
            bReturn = super.onKeyDown(keyCode, event);
        }
        
        return bReturn;
    } 
 
    @Override
    protected void onDestroy() {
        if (mLanScan != null) {
            // The scan is stopped before the database is closed and the registration is dropped.
            mLanScan.stopScan();
            mLanScan.closeDB();
            mLanScan.unregister();
        }
        super.onDestroy();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }
    
    MyClickListener myclickListener = new MyClickListener(); 
    /**
     * Shared by the header buttons and by the action buttons of the open row. It dispatches by
     * view id, and both refresh buttons run the same refresh.
     */
    private class MyClickListener implements View.OnClickListener { 
        @Override 
        public void onClick(View v) { 
            int nId = v.getId(); 
            switch(nId) {
            case R.id.ibAlertAlias: 
                Log.i(TAG, "R.id.ibAlertAlias is clicked");
                handleAlertAlias();
                break;                
            case R.id.ibDefriend:
                Log.i(TAG, "R.id.ibDefriend is clicked");
                handleDefriend();
                break;                
            case R.id.ibSetLabel:
                Log.i(TAG, "R.id.ibSetLabel is clicked");
                handleSetLabel();
                break;                
            case R.id.ibClose:
                Log.i(TAG, "R.id.ibClose is clicked");
                mRtLogoutTip.setVisibility(View.GONE);
                break;                
            case R.id.ibBack:
                Log.i(TAG, "R.id.ibBack is clicked");
                handleBackFromRoute();
                break;                
            case R.id.btRefresh_foot:
            case R.id.ibRefresh:
                doRefresh();
                Log.i(TAG, "R.id.ibRefresh is clicked");
                break;            
            } 
        } 
    } 

    /**
     * run() executes on the Timer's own thread, so it only posts NOTIFYHIDEWELCOME after 2000 ms.
     * The views are then changed by the handler on the main thread. The daemon flag keeps this
     * timer thread from holding the process alive.
     */
    private void setWelcomeTimer() {
        TimerTask task;

        task = new TimerTask(){  
            public void run(){  
                mHandler.sendEmptyMessage(Define.NOTIFYHIDEWELCOME);  
            }  
        };
        new Timer(true).schedule(task, 2000L);
    }
    
    /**
     * The click listener field is already set when this runs, because field initializers finish
     * before onCreate is called.
     */
    private void initControl() {
        mTVTai = findViewById(R.id.tvTai);
        mTVMac = findViewById(R.id.tvMac);
        mTVDeviceNumDesc = findViewById(R.id.tvDevicenumdesc);
        mTVDeviceNum = findViewById(R.id.tvNum);
        mInflater = LayoutInflater.from(this);
        mLVNodes = findViewById(R.id.lvNodes);
        mIVScanAnim = findViewById(R.id.ivScanAnim);
        mIVNohome = findViewById(R.id.ivNohome);
        mIBRefresh  = findViewById(R.id.ibRefresh);
        mScanAnim = AnimationUtils.loadAnimation(this, R.anim.anim_scan);
        mBtnRefreshFoot = findViewById(R.id.btRefresh_foot);
        mMainTitle = findViewById(R.id.title_main);
        mRtConfTitle = findViewById(R.id.title_routeconf);
        mRtRouteConf = findViewById(R.id.rlRouteConf);
        mRtLogoutTip = findViewById(R.id.rlLogoutTip);
        mFrHeader = findViewById(R.id.flHeader);
        mFrBody = findViewById(R.id.flBody);
        mIBBack = findViewById(R.id.ibBack);
        mIBCloseTip = findViewById(R.id.ibClose);
        mTVScanTip = findViewById(R.id.tvScanTip);
        
        mIBCloseTip.setOnClickListener(myclickListener);
        mIBBack.setOnClickListener(myclickListener);
        mIBRefresh.setOnClickListener(myclickListener);
        mBtnRefreshFoot.setOnClickListener(myclickListener);
        
        mLVNodes.setAdapter(mAdapter);
        initWebView();
        
        mLVNodes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
                // A row opens only while idle and never for row 0. Clicking the open row again
                // sets -1 and collapses it, and clicking another row moves the expansion there.
                // For example, with row 3 open, a click on row 3 gives -1 and a click on row 5
                // gives 5.
                if ((STATUS_NORMAL == mStatus) && (position != 0)) {
                    if (position == mItemClicked) {
                        mItemClicked = -1;
                    } else {
                        mItemClicked = position;
                    }
                    mAdapter.notifyDataSetChanged();
                } else {
                    // Row 0 gets one message, and any other row clicked during a scan gets the
                    // other. Either one is shown for 1000 ms.
                    String str;
                    if (position == 0) {
                        str = "我的设备不支持点击展开哦！";    
                    } else {
                        str = "扫描完成后才可以点击展开哦！";
                    }
                    MyToast.showToast(getApplicationContext(), str, 1000);
                }
            }
        });
    }
    
    /**
     * These settings apply to every router page load made later by loadRoutePage.
     */
    private void  initWebView() {
        mWebview = findViewById(R.id.wvRoutConf);
        WebSettings webSettings = mWebview.getSettings(); 
        webSettings.setJavaScriptEnabled(false);
        
        webSettings.setBuiltInZoomControls(true);           //设置显示缩放按钮
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);          //缩放自适应屏幕
    
        //no cache
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
    }
    
    /**
     * Starts only the pre-scan step. The scan itself begins in startScan when the handler receives
     * NOTIFYQUERYFINISH.
     */
    private void preScanDatas() {
        if (mLanScan != null) {
            mLanScan.preScan();
        }
    }
    
    /**
     * Refresh repeats the pre-scan rather than calling startScan directly, so the scan starts
     * through the same message path as at launch.
     */
    private void doRefresh() {
        preScanDatas();
    }
    
    /**
     * mStatus values, taken from LanScan's idle and scanning states.
     */
    final static int STATUS_NORMAL = Define.IDLE;
    final static int STATUS_REFRESH = Define.SCANNING;
    
    /**
     * Runs only for the SMALLNETWORK type, and a repeat call during a scan does nothing. For any
     * other type the list is emptied, the finished state is shown with the no-home text and image,
     * and the scan is stopped.
     */
    private void startScan() {
        if (mLanScan != null) {
            if (Define.SMALLNETWORK == mLanScan.getNetworkType()) {
                if (mStatus == STATUS_NORMAL) {
                    mIVNohome.setVisibility(View.INVISIBLE);
                    mLVNodes.setVisibility(View.VISIBLE);
                    mTVScanTip.setVisibility(View.VISIBLE);

                    String strGateway = mLanScan.getGateway().getHostName();
                    // Names longer than 20 characters are cut to 18 plus "...". A 25-character
                    // name becomes 21 characters. Here the cut happens before the quotes that Android
                    // puts around the SSID are removed.
                    if (strGateway.length() > 20) {
                        strGateway = strGateway.substring(0, 18) + "...";
                    }
                    // The cut keeps the opening quote. A quoted 20-character name is 22 characters
                    // long, so it is cut to the quote plus 17 characters, and it shows as 17
                    // characters plus "..." once the quotes are stripped. replace removes every
                    // quote, not just the outer ones.
                    if (strGateway.startsWith("\"")) {
                        strGateway = strGateway.replace("\"", "");
                    }
                    String str = "正在扫描连接到"+ strGateway + "的设备...";
                    mTVScanTip.setText(str);
                    
                    // The status changes before the scan starts, so from here on item clicks are
                    // refused and further calls are ignored.
                    mStatus = STATUS_REFRESH;
                    startScanAnim();
                    // mHandler handles messages on this thread only after this method returns. So
                    // clearing mNodes below does not drop nodes reported through it.
                    mLanScan.startScan(Define.SCAN_THREAD_NUM);
                    mItemClicked = -1;
                    mNodes.clear();
                    // The own device becomes row 0, which the click listener and the row actions
                    // exclude.
                    mNodes.add(mLanScan.getMyDevice());
                    mAdapter.notifyDataSetChanged();
                    // MyTimer keeps one pending timer, so each new scan replaces the previous
                    // timeout.
                    MyTimer.setTimer(mHandler, Define.NOTIFYTIMEOUT, Define.SCAN_TIMEOUT);
                }
            } else {
                mNodes.clear();
                handleScanFinish();
                mLanScan.stopScan();
                mIVNohome.setVisibility(View.VISIBLE);
                mLVNodes.setVisibility(View.INVISIBLE);
            }
        }
    }
    
    private void startScanAnim() {
        if (mScanAnim != null) {
            mIVScanAnim.setVisibility(View.VISIBLE);
            mIVScanAnim.startAnimation(mScanAnim);
        }
    }
        
    /**
     * GONE rather than INVISIBLE frees the image's space once scanning ends.
     */
    private void stopScanAnim() {
        if (mScanAnim != null) {
            mIVScanAnim.clearAnimation();
            mIVScanAnim.setVisibility(View.GONE);      
        }
    }
    
    private void  loadRoutePage() {
        if (mItemClicked > 0) {
            mRtRouteConf.setVisibility(View.VISIBLE);
            mRtLogoutTip.setVisibility(View.VISIBLE);
            mRtConfTitle.setVisibility(View.VISIBLE);
            mMainTitle.setVisibility(View.GONE);
            mTVMac.setText(mNodes.get(mItemClicked).getMac());
            String strRouteUrl = "http://" + mLanScan.getGateway().getIp();
            mWebview.clearCache(true);
            // Cleared before loading, so a new attempt with fresh credentials does not start out
            // marked as failed.
            mBAuthError = false;
            mWebview.loadUrl(strRouteUrl);
            mWebview.setWebViewClient(new MyWebViewClient());
        }
    }
    
    /**
     * Answers HTTP auth challenges with the stored credentials. The other callbacks only log.
     */
    private class MyWebViewClient extends WebViewClient {
        /**
         * Number of auth challenges this client instance has seen.
         */
        int nAuthRequestCount = 0;
        
        //在当前WebView中打开链接
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return false;
        }
        
        @Override
        public void onReceivedHttpAuthRequest(WebView view,
                HttpAuthHandler handler, String host, String realm) {
            // The first challenge is answered normally. A second challenge on the same client
            // means the credentials were rejected, so NOTIFYAUTHERROR is queued, yet the same
            // credentials are still sent this time. A third or later challenge queues no further
            // error.
            nAuthRequestCount++;
            if (nAuthRequestCount == 2) {//密码错误
                mHandler.sendEmptyMessage(Define.NOTIFYAUTHERROR);  
            }
            handler.proceed(mStrUsername, mStrPassword);  
            Log.i("WEB", "onReceivedHttpAuthRequest is received!");
        }
        
        @Override
        public void onReceivedLoginRequest(WebView view, String realm,
                String account, String args) {
            Log.i("WEB", "onReceivedLoginRequest is received");
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {
            Log.i("WEB", "onReceivedError is received!code=" + errorCode);
        }
        
        @Override
        public void onPageFinished(WebView view, String url) {
            Log.i("WEB", "onPageFinished is received!");
        }  
    }
    
    /**
     * msg.obj holds the user name and password joined together, and arg1 is the user name's
     * length. With obj "adminsecret" and arg1 5, the user name is "admin" and the password
     * "secret". arg1 must lie between 0 and the string's length, or substring throws.
     */
    private void handleReceiveAuth(Message msg) {
        String strAuth = (String)msg.obj;
        mStrUsername = strAuth.substring(0, msg.arg1);
        mStrPassword = strAuth.substring(msg.arg1);      
        Log.i("AUTH", "un="+mStrUsername);
        loadRoutePage();
    }
    
    /**
     * Marks the failure, closes the router panel and calls handleDefriend, which now shows the
     * credential alert because mBAuthError is true.
     */
    private void handleAuthError() {
        Log.i(TAG, "in handleAuthError()");
        mBAuthError = true;
        MyToast.showToast(this, "用户名或密码有问题，请重新输入", 1000);
        handleBackFromRoute();
        handleDefriend();
    } 
    
    /**
     * A network change goes straight to startScan, which shows the no-home state when the type is
     * not SMALLNETWORK.
     */
    private void handleNetworkChange() {
        startScan();
    }
    
    /**
     * Acts only while scanning, so a timeout that arrives after a normal finish is ignored.
     * Otherwise it stops the scan and finishes through the same NOTIFYSCANFINISH path.
     */
    private void handleTimeout() {
        if (mStatus == STATUS_REFRESH) {
            mLanScan.stopScan();
            mHandler.sendEmptyMessage(Define.NOTIFYSCANFINISH);
        }
    }
    
    private void handleHideWelcome() {
        mFrHeader.setVisibility(View.VISIBLE);
        mFrBody.setVisibility(View.VISIBLE);        
    }
    
    /**
     * Reverses the title and panel changes made in loadRoutePage and stops any page load. The
     * logout tip is left as it is.
     */
    private void handleBackFromRoute() {
        mMainTitle.setVisibility(View.VISIBLE);
        mRtConfTitle.setVisibility(View.GONE);
        mRtRouteConf.setVisibility(View.GONE);
        mWebview.stopLoading();
    }
    
    /**
     * Built with the no-argument constructor on the thread that creates the activity, so every
     * handle* method runs on that thread, one message at a time. Unlisted message codes are
     * ignored.
     */
    Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            switch (msg.what) { 
            case Define.NOTIFYSTARTSCAN:
                Log.i("MSG", "NOTIFYSTARTSCAN is received!");
                handleStartScan();
                break;
            case Define.NOTIFYSTOPSCAN:
                Log.i("MSG", "NOTIFYSTOPSCAN is received!");
                handleStopScan();
                break;
            case Define.NOTIFYNEWNODE:
                Log.i("MSG", "NOTIFYNEWNODE is received!");
                handleNewNode((Node)msg.obj);
                break;
            case Define.NOTIFYSCANFINISH:
                Log.i("MSG", "NOTIFYSCANFINISH is received!");
                handleScanFinish();
                break;
            case Define.NOTIFYQUERYFINISH:
                Log.i("MSG", "NOTIFYQUERYFINISH is received!");
                startScan();
                break;
            case Define.NOTIFYNEWALIAS:
                Log.i("MSG", "NOTIFYNEWALIAS is received!");
                handleNewAlias((String) msg.obj);
                break;
            case Define.NOTIFYROUTEAUTH:
                Log.i("MSG", "Define.NOTIFYROUTEAUTH is received!");
                handleReceiveAuth(msg);
                break;
            case Define.NOTIFYAUTHERROR:
                Log.i("MSG", "Define.NOTIFYAUTHERROR is received!");
                handleAuthError();
                break;
            case Define.NOTIFYNETWORKCHANGE:
                Log.i("MSG", "Define.NOTIFYNETWORKCHANGE is received!");
                handleNetworkChange();
                break;  
            case Define.NOTIFYTIMEOUT:
                Log.i("MSG", "Define.NOTIFYTIMEOUT is received!");
                handleTimeout();
                break; 
            case Define.NOTIFYHIDEWELCOME:
                Log.i("MSG", "Define.NOTIFYHIDEWELCOME is received!");
                handleHideWelcome();
                break;
            } 
        }
    };
    /**
     * Field initializers run in source order, so this must stay below mHandler. Placed above it,
     * LanScan would receive a null handler.
     */
    LanScan mLanScan = new LanScan(this, mHandler);
    
    /**
     * Hides the counters and the footer refresh button while the scan runs. handleScanFinish shows
     * them again.
     */
    private void handleStartScan() {
        Log.i(TAG, "in handleStartScan()");
        mTVTai.setVisibility(View.GONE);
        mTVDeviceNumDesc.setVisibility(View.GONE);
        mTVDeviceNum.setVisibility(View.GONE);
        mBtnRefreshFoot.setVisibility(View.GONE);
    }
    
    /**
     * Saves the results, stops the animation, returns to idle and shows the device count. The
     * count includes the own device in row 0, so a scan that found two other devices shows 3. With
     * an empty list, the description falls back to Define.NOHOME.
     */
    private void handleScanFinish() {
        Log.d(TAG, "in handleScanFinish()");
        mLanScan.insertOrUpdateDatas();
        stopScanAnim();
        mStatus = STATUS_NORMAL;
        mTVTai.setVisibility(View.VISIBLE);
        mTVDeviceNumDesc.setVisibility(View.VISIBLE);
        mTVDeviceNum.setText("" + mNodes.size());
        mTVDeviceNum.setVisibility(View.VISIBLE);
        mBtnRefreshFoot.setVisibility(View.VISIBLE);
        mTVScanTip.setVisibility(View.INVISIBLE);
        String strGatewayDesc;
        
        // The quotes are removed before truncating. A name of 20 characters or fewer is shown whole.
        if ((mNodes.size() > 0) && (mLanScan != null)) {
            String strGateway = mLanScan.getGateway().getHostName();
            if (strGateway.startsWith("\"")) {
                strGateway = strGateway.replace("\"", "");
            }
            if (strGateway.length() > 20) {
                strGateway = strGateway.substring(0, 18) + "...";
            }
            strGatewayDesc = "已连接至" +strGateway + "的设备";
        } else {
            strGatewayDesc = Define.NOHOME;
        }
        
        mTVDeviceNumDesc.setText(strGatewayDesc);
    }
    
    private void handleStopScan() {
        Log.d(TAG, "in handleStopScan()");
    }
    
    /**
     * Nodes whose IP is already listed are ignored, including one matching the own device in row
     * 0. New nodes are stored through LanScan before they are shown.
     */
    private void handleNewNode(Node node) {
        Log.d(TAG, "new node ip=" + node.getIp() + " mac=" + node.getMac() + " vendor=" + node.getVendor());
        if (!isNodeExist(node)) {
            mLanScan.insertNode(node);
            mNodes.add(node);
            mAdapter.notifyDataSetChanged();
        }
    }
    
    /**
     * Applies the new alias to the open row, marks the row known and saves it. With no open row,
     * the alias is dropped.
     */
    private void handleNewAlias(String strNewAlias) {
        Log.i(TAG, "alias=" + strNewAlias);
        if (mItemClicked > 0) {
            mNodes.get(mItemClicked).setAlias(strNewAlias);
            mNodes.get(mItemClicked).setLabel(Define.KNOWNDEVICE);
            mAdapter.notifyDataSetChanged();
            mLanScan.updateNode(mNodes.get(mItemClicked));
        }
    }
    
    /**
     * Reads mNodes directly, so each change to that list must be followed by notifyDataSetChanged.
     */
    public class MyAdapter extends BaseAdapter {
        
        /**
         * Caches a row's child views on the row through setTag.
         */
        public class Holder {
            public ImageView iv_vendor;
            public TextView tv_hostname, tv_mac;
            public ImageView iv_desc;
            public LinearLayout rl_Btns;
            public ImageButton ib_alertLabel, ib_defriend, ib_setLabel;
        }
        
        public int getCount() {
            return mNodes.size();
        }
        @Override
        public Object getItem(int position) {
            // Returns the position itself, not a Node.
            return position;
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            MyAdapter.Holder holder;        
            // A row is inflated only when there is no recycled view to reuse. A reused view gets
            // its holder back from the tag, so findViewById is not repeated.
            if (convertView == null) { 
                holder = new MyAdapter.Holder();
                convertView = mInflater.inflate(R.layout.item_node, null);
                holder.iv_vendor = convertView.findViewById(R.id.imVendor); 
                holder.tv_hostname = convertView.findViewById(R.id.tvHostname); 
                holder.tv_mac = convertView.findViewById(R.id.tvMac);  
                holder.iv_desc = convertView.findViewById(R.id.imDesc);
                holder.rl_Btns = convertView.findViewById(R.id.rlBtns);
                holder.ib_alertLabel = holder.rl_Btns.findViewById(R.id.ibAlertAlias);
                holder.ib_defriend = holder.rl_Btns.findViewById(R.id.ibDefriend);
                holder.ib_setLabel = holder.rl_Btns.findViewById(R.id.ibSetLabel);
                convertView.setTag(holder); 
            } else {
                holder = (MyAdapter.Holder)convertView.getTag();
            }

            Node curNode = mNodes.get(position);
            holder.iv_vendor.setImageResource(getResId(curNode.getVendor()));
            // The name shown is the alias if set, else the host name, else the IP.
            if (curNode.getAlias().length() > 0) {
                holder.tv_hostname.setText(curNode.getAlias());
            } else if (curNode.getHostName().length() > 0) {
                holder.tv_hostname.setText(curNode.getHostName());
            } else {
                holder.tv_hostname.setText(curNode.getIp());
            }
            holder.tv_mac.setText(curNode.getMac());
            holder.iv_desc.setBackgroundResource(getLabelId(curNode.getLabel()));
            // Row 0 never shows action buttons. Other rows show them only while they are the open
            // row. Row 0 is never mItemClicked, so a recycled open row's buttons are hidden for it too.
            holder.rl_Btns.setVisibility(position == mItemClicked? View.VISIBLE : View.GONE);
            // Listeners and the toggle icon are set only on the open row. The icon offers the
            // opposite label: btn_unknow for a known device and btn_know for an unknown one. Any
            // other label keeps the image already there.
            if (position != 0) {
                if (position == mItemClicked) {
                    holder.ib_alertLabel.setOnClickListener(myclickListener);
                    holder.ib_defriend.setOnClickListener(myclickListener);
                    holder.ib_setLabel.setOnClickListener(myclickListener);
                    int nLabel = curNode.getLabel();
                    if (nLabel == Define.KNOWNDEVICE) {
                        holder.ib_setLabel.setImageResource(R.drawable.btn_unknow);
                    } else if (nLabel == Define.UNKNOWNDEVICE) {
                        holder.ib_setLabel.setImageResource(R.drawable.btn_know);
                    }
                }
            }
            
            // The minimum height is in pixels.
            convertView.setMinimumHeight(150);
            return convertView;
        }
    }
    
    //得到资源ID和打对号元素ID
    private int getResId(String strName) {
        // The vendor string is used as a drawable name. getIdentifier returns 0 when no drawable
        // has that name.
        Resources res = getResources();
        int nResId = res.getIdentifier(strName, "drawable", getPackageName());
        return nResId;
    }
    
    /**
     * KNOWNDEVICE and MYDEVICE get their own badges. Every other value, including UNKNOWNDEVICE,
     * gets label_unknown.
     */
    private int getLabelId(int nType) {
        int nLabelId = R.drawable.label_unknown;
        
        switch (nType) {
        case Define.KNOWNDEVICE:
            nLabelId = R.drawable.label_known;
            break;
        case Define.MYDEVICE:
            nLabelId = R.drawable.label_mine;
            break;
        }
        
        return nLabelId;
    }
    
    /**
     * Opens the rename alert with mHandler and the same name the row shows: alias, then host name,
     * then IP.
     */
    private void handleAlertAlias() {
        if (mItemClicked > 0) {
            Node curNode = mNodes.get(mItemClicked);
            String strCurName;
            if (curNode.getAlias().length() > 0) {
                strCurName = curNode.getAlias();
            } else if (curNode.getHostName().length() > 0) {
                strCurName = curNode.getHostName();
            } else {
                strCurName = curNode.getIp();
            }
            AlertMgr.showAlertAlias(this, mHandler, strCurName);
        }
    }

    /**
     * Toggles the label: KNOWNDEVICE becomes UNKNOWNDEVICE, and any other value becomes
     * KNOWNDEVICE. The change is then saved through LanScan.
     */
    private void handleSetLabel() {
        int nLabel2Set = Define.KNOWNDEVICE;
        if (mItemClicked > 0) {
            int nLabelNow = mNodes.get(mItemClicked).getLabel();
            if(nLabelNow == Define.KNOWNDEVICE) {
                nLabel2Set = Define.UNKNOWNDEVICE;
            }
            mNodes.get(mItemClicked).setLabel(nLabel2Set);
            mAdapter.notifyDataSetChanged();
            mLanScan.updateNode(mNodes.get(mItemClicked));
        }
    }
    
    /**
     * Opens the router page, but first shows the credential alert when credentials are missing or
     * the last login failed.
     */
    private void handleDefriend() {
        if (isShowRouteConfAlert()) {
            AlertMgr.showAlertRouteConf(this, mHandler);        
        } else {
            loadRoutePage();
        }
    }
    
    private boolean  isShowRouteConfAlert() {
        // One empty field is enough to ask again.
        return  (mStrUsername.length() == 0) || (mStrPassword.length() == 0) || mBAuthError;
    }
    
    /**
     * Matches on IP only, with a linear scan, so when two devices report the same IP only the
     * first is kept.
     */
    private boolean  isNodeExist(Node node) {
        boolean bExist = false;
        
        for (int i=0; i< mNodes.size(); i++) {
            if (mNodes.get(i).getIp().equals(node.getIp())) { 
                bExist = true;
                break;
            }
        }
        
        return  bExist; 
    }
}
