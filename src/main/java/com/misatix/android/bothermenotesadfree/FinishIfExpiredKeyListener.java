package com.misatix.android.bothermenotesadfree;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * DialogInterface.OnKeyListener for the dialog
 *
 */
class FinishIfExpiredKeyListener implements DialogInterface.OnKeyListener {
	final NoteManagerActivity noteManagerActivity;
	
	/**
	 * number of remaining days of trial period
	 */
	final int daysLeft;
	
	/**
	 * constructor
	 * @param activity dialog's owner
	 * @param daysLeft number of remaining days of trial period
	 */
	FinishIfExpiredKeyListener(final NoteManagerActivity activity, final int daysLeft) {
		noteManagerActivity = activity;
		this.daysLeft = daysLeft;
	}
	
	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		// Only the back key is handled; every other key returns false and keeps the dialog's
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Once the trial has run out, back closes the activity and consumes the event instead
			// of only dismissing the dialog.
			if (daysLeft <= 0) {
				noteManagerActivity.finish();
				return true;
			}
		}
		return false;
	}
}
