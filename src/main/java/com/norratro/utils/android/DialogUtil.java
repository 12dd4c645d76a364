/*
 * Builds alert dialogs of two kinds: a non-cancellable OK message that can finish its activity,
 * and a Yes/No question posted to a handler's thread. Both ignore the SEARCH key. Their button
 * labels come from app string resources looked up by name, falling back to the platform's own OK,
 * Yes and No strings when the app defines none.
 */
package com.norratro.utils.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.KeyEvent;

/**
 * ダイアログ表示ユーティリティ
 */
public final class DialogUtil {

	private DialogUtil() {
	}

	/**
	 * Shows a message with one OK button and no way to cancel it. With finish true the given
	 * activity is finished when OK is pressed; the listener, if any, is called first.
	 *
	 * @param activity the activity to finish, or null
	 * @param context the context the dialog is shown in when activity is null
	 */
	public static void drawFinishDlg(final Activity activity, Context context, String message,
			final boolean finish, final DialogInterface.OnClickListener listener) {
		// Building on the activity, when one is given, ties the dialog to that screen. context
		// must still be non-null, because the button label is looked up through it.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity != null ? activity : context);
		setInvalidSearchButton(builder);
		builder.setMessage(message);
		// Non-cancellable with only a positive button, so OK is the only way to close the dialog;
		// back does not dismiss it.
		builder.setCancelable(false);
		builder.setPositiveButton(getString(context, "ggee_MainFinish_OKButton", android.R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The listener runs first, then the activity is finished. With a null
						// activity, finish true has no effect.
						if (listener != null) {
							listener.onClick(dialog, which);
						}
						if (finish && activity != null) {
							activity.finish();
						}
					}
				});
		builder.show();
	}

	/**
	 * Posts a Yes/No dialog with the message resource to the handler's thread. A null listener
	 * just closes the dialog.
	 */
	public static void showUIThreadYesNoPopup(Handler handler, final Context context, final int messageId,
			final DialogInterface.OnClickListener yes, final DialogInterface.OnClickListener no) {
		// Posting lets callers on any thread ask for the dialog, provided the handler belongs to a
		// thread that can show UI, normally the main thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Failures while building or showing the dialog are logged and swallowed, so the
				// caller never learns of them.
				try {
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					setInvalidSearchButton(builder);
					builder.setMessage(messageId);
					builder.setPositiveButton(getString(context, "ggee_Main_Yes", android.R.string.yes), yes);
					builder.setNegativeButton(getString(context, "ggee_Main_No", android.R.string.no), no);
					builder.show();
				} catch (Exception e) {
					RuntimeLog.e("showUIThreadYesNoPopup error", e);
				}
			}
		});
	}

	/**
	 * Swallows the SEARCH key so that it cannot close the dialog.
	 */
	public static void setInvalidSearchButton(AlertDialog.Builder builder) {
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Returning true marks SEARCH as consumed; every other key returns false and keeps
				// its normal handling.
				return keyCode == KeyEvent.KEYCODE_SEARCH;
			}
		});
	}

	private static String getString(Context context, String name, int fallback) {
		int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
		// getIdentifier returns 0 for an undefined name, which selects the platform fallback
		// string.
		return context.getString(id != 0 ? id : fallback);
	}
}
