package com.cymeza.totaldom;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * An alert that native code asked for. The pressed button is reported back with the native
 * pointer that the alert was made with.
 */
public class NativeAlert
{
	private AlertDialog mDialog;
	
	public NativeAlert(Context context, final long nativePtr, String title, String text, String cancelButton, String acceptButton)
	{
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				nativeAlertButtonPressed(nativePtr, which == DialogInterface.BUTTON_POSITIVE);
			}
		};
		
		mDialog = new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(text)
				.setNegativeButton(cancelButton, listener)
				.setPositiveButton(acceptButton, listener)
				.setCancelable(false)
				.show();
	}
	
	public void hide()
	{
		mDialog.dismiss();
	}
	
	private static native void nativeAlertButtonPressed(long nativePtr, boolean accepted);
}
