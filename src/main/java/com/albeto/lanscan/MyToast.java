package com.albeto.lanscan;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

public class MyToast {
    private static Handler mHandler = new Handler();

    /**
     * Shows the text as a toast and cancels it after the given milliseconds.
     */
    public static void showToast(Context cxt, String text, int time) {
        final Toast toast = Toast.makeText(cxt, text, Toast.LENGTH_LONG);
        toast.show();
        mHandler.postDelayed(new Runnable() {
            public void run() {
                toast.cancel();
            }
        }, time);
    }
}
