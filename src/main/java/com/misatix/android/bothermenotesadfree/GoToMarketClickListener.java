/*
 * Dialog button listener that calls the owning NoteManagerActivity's GoToMarket and then finishes
 * that activity; the pressed button is ignored.
 */
package com.misatix.android.bothermenotesadfree;

import android.content.DialogInterface;

/**
 * DialogInterface.OnClickListener for the dialog
 *
 */
class GoToMarketClickListener implements DialogInterface.OnClickListener {
	final NoteManagerActivity noteManagerActivity;
	
	/**
	 * constructor
	 * @param activity dialog's owner
	 */
	GoToMarketClickListener(NoteManagerActivity activity) {
		noteManagerActivity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		noteManagerActivity.GoToMarket();
		noteManagerActivity.finish();
	}
}
