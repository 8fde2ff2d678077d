/*
 * Builds two custom dialogs that report user input to a Handler: one edits a device alias
 * pre-filled with its current value, the other collects router login credentials. Each one shows
 * an empty AlertDialog, replaces its window content with a layout, and finds the fields in that
 * layout. Cancel is wired to close the dialog, and OK to send a Message and then close it. OK does
 * nothing while no handler is given or the required field is empty, so the dialog stays open.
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

public class AlertMgr {
	
	static public void showAlertAlias(Context cxt, Handler handler, String strCurAlias) {

		final AlertDialog dlg = new AlertDialog.Builder(cxt).create();
		dlg.show();
		
		final Window window = dlg.getWindow();
		window.setContentView(R.layout.alert_alias);
		// Without clearing this flag, the EditText set in by setContentView would not get the soft
		// keyboard.
		window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);		
		
		final EditText etAlias = window.findViewById(R.id.etAlias);
		// strCurAlias must be non-null because its length is read on the next line. The cursor
		// goes after the last character, so for "tv" the selection is at index 2 and typing
		// appends.
		etAlias.setText(strCurAlias);
		etAlias.setSelection(strCurAlias.length());
		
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
				// An empty alias sends nothing and leaves the dialog open, so a message never
				// carries an empty string.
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
	
	static public void showAlertRouteConf(Context cxt, Handler handler) {

		final AlertDialog dlg = new AlertDialog.Builder(cxt).create();
		dlg.show();
		
		final Window window = dlg.getWindow();
		window.setContentView(R.layout.alert_login);
		window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);		
		
		final EditText etUsername = window.findViewById(R.id.etUsername);
		final EditText etPassword = window.findViewById(R.id.etPassword);		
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
				String strUsername = etUsername.getText().toString();
				String strPassword = etPassword.getText().toString();
				// Only the username is required; an empty password appends nothing, so user
				// "admin" with no password gives obj "admin" and arg1 5.
				if(null!=handler && strUsername.length()>0) {
					Message msg = new Message();
		    		msg.what = Define.NOTIFYROUTEAUTH; 
		    		// username and password joined; the username length tells where to split
		    		msg.obj = strUsername+strPassword; 
		    		// A receiver splits obj at arg1: "admin"+"pw" with arg1 5 gives "admin" and
		    		// "pw". arg2 carries the same value.
		    		msg.arg1 = strUsername.length();
		    		msg.arg2 = strUsername.length();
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
