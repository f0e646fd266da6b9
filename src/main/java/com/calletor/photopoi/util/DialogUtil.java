/*
 * Shows modal alert dialogs built with AlertDialog.Builder. Each has a message and a neutral
 * button that only closes it, and one variant adds a positive button.
 */
package com.calletor.photopoi.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogUtil {
	
	public static void showMessage(Context context, String message) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);		    		 
		dialog.setMessage(message);
		// A null listener makes the button simply close the dialog.
		dialog.setNeutralButton("OK", null);
		AlertDialog alert = dialog.create();
		alert.show();		
	}
	
	public static void showMessageWithButton(Context context, String message, boolean cancelable, String buttonName) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);		    		 
		dialog.setMessage(message);
		dialog.setNeutralButton(buttonName, null);
		// When cancelable is false, the back key and outside taps do not close the dialog, so only
		// the button does.
		dialog.setCancelable(cancelable);
		AlertDialog alert = dialog.create();
		alert.show();		
	}
	
	public static void showMessageWithAction(
			Context context, 
			String message,
			String buttonName,
			DialogInterface.OnClickListener onClickListener) {
		// Alert dialog
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);		    		 
		dialog.setMessage(message);
		// The neutral button is always labelled OK. buttonName labels the positive button, which
		// runs the caller's listener.
		dialog.setNeutralButton("OK", null);
		dialog.setPositiveButton(buttonName, onClickListener);
				
		AlertDialog alert = dialog.create();
		alert.show();
	}
	  
}
