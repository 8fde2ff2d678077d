/*
 * Keeps one pending delayed message. setTimer cancels any earlier pending run and, after time
 * milliseconds, sends what to handler h, replacing both.
 */
package com.albeto.lanscan;

import android.os.Handler;

public class MyTimer{  
    private static Handler mHandler = new Handler();  
    private static Handler mMsgHandler;
    private static int mWhat;
    private static Runnable r = new Runnable() {  
        public void run() {  
            mMsgHandler.sendEmptyMessage(mWhat); 
      }  
    };  
      
    public static void setTimer(Handler h,int what,int time) {  
        mMsgHandler = h;
        mWhat = what;
        mHandler.removeCallbacks(r);  
        mHandler.postDelayed(r, time);  
    }  
}
