/*
 * Shows a dialog for entering a device alias and hands the typed text to the caller's Handler as a
 * NOTIFYNEWALIAS message. The empty dialog is shown first, then its window content is replaced
 * with the alias layout and the edit box and buttons are looked up in it. Cancel closes the
 * dialog; OK sends the message and closes only when a handler exists and the text is non-empty, so
 * otherwise the dialog stays open.
 */
package com.albeto.lanscan;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

public class AlertAlias {
	
	static public void showAlertAlias(Context cxt, Handler handler) {

		final AlertDialog dlg = new AlertDialog.Builder(cxt).create();
		dlg.show();
		
		final Window window = dlg.getWindow();
		window.setContentView(R.layout.alert_alias);
		// Clearing this flag lets the EditText in the custom layout take input-method focus, so
		// the soft keyboard can appear for it.
		window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);		
		
		final EditText etAlias = window.findViewById(R.id.etAlias);
		final Button btCancel = window.findViewById(R.id.btCancel);		
		final Button btOk = window.findViewById(R.id.btOK);
		
		btCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.cancel();
			}
		});
		
		btOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String strAlias = etAlias.getText().toString();
				if(null!=handler && strAlias.length()>0) {
					Message msg = new Message();
		    		msg.what = Define.NOTIFYNEWALIAS;
		    		msg.obj = strAlias;
		    		handler.sendMessage(msg);
		    		dlg.cancel();
				}
			}
		});
		
		dlg.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            	dlg.cancel();
            }
        });
		
	}
}
