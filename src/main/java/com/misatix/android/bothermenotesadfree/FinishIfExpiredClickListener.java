package com.misatix.android.bothermenotesadfree;

import android.content.DialogInterface;

/**
 * DialogInterface.OnClickListener for the dialog
 *
 */
class FinishIfExpiredClickListener implements DialogInterface.OnClickListener {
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
	FinishIfExpiredClickListener(final NoteManagerActivity activity, final int daysLeft) {
		noteManagerActivity = activity;
		this.daysLeft = daysLeft;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Zero or a negative count means the trial is over, so dismissing the dialog also closes
		// the activity; with days left the dialog just closes.
		if (daysLeft <= 0) {
			noteManagerActivity.finish();
		}
	}
}
