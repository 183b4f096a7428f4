// Stand-in for Amazon's DRM licence check (Kiwi): always refuses.
// onCreate shows a "not licensed" dialog (through the activity's own showDialog, so the activity's
// onCreateDialog hands the id back to Kiwi.onCreateDialog); its only button finishes the activity.
// Every other hook does nothing, and onActivityResult never consumes a result.
package com.amazon.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

public final class Kiwi {

	/** The id under which the "not licensed" dialog is shown; activities pass it back to onCreateDialog. */
	public static final int DIALOG_NOT_LICENSED = 0x4b697769;

	/** The dialog's message. */
	public static final String NOT_LICENSED_MESSAGE = "This copy is not licensed.";

	private Kiwi() {
	}

	/**
	 * Checks the licence, which always fails. With showDialog the activity shows the refusal
	 * dialog; without it the activity is finished straight away.
	 */
	@SuppressWarnings("deprecation")
	public static void onCreate(Activity activity, boolean showDialog) {
		if (showDialog)
			activity.showDialog(DIALOG_NOT_LICENSED);
		else
			activity.finish();
	}

	/** Builds the refusal dialog for its own id; null for any other id. */
	public static Dialog onCreateDialog(final Activity activity, int id) {
		if (id != DIALOG_NOT_LICENSED)
			return null;
		AlertDialog dialog = new AlertDialog.Builder(activity)
			.setMessage(NOT_LICENSED_MESSAGE)
			.setCancelable(false)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface d, int which) {
					d.dismiss();
					activity.finish();
				}
			})
			.create();
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	/** Kiwi starts no activities of its own, so no result is ever its. */
	public static boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public static void onDestroy(Activity activity) {
	}

	public static void onPause(Activity activity) {
	}

	public static void onResume(Activity activity) {
	}

	public static void onStart(Activity activity) {
	}

	public static void onStop(Activity activity) {
	}
}
