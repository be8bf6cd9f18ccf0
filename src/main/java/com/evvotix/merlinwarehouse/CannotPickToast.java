/*
 * Runs as a task that turns the pick screen's fields back on and shows a long toast saying the
 * given quantity cannot be picked and that a bin transfer may be needed.
 */
package com.evvotix.merlinwarehouse;

import android.widget.Toast;

class CannotPickToast implements Runnable {
	
	final SOPPickSuggested suggested;
	final double qty;
	
	CannotPickToast(SOPPickSuggested s, double q) { this.suggested = s; this.qty = q; }
	
	 @Override
	 public void run()
	 {
		 // The fields are enabled again before the toast so the user can change the pick straight
		 // away.
		 suggested.setFieldsEnabled(true);
		 Toast.makeText(suggested.getBaseContext(), qty + " cannot be picked.  A bin transfer may be required.", Toast.LENGTH_LONG).show();
	 }
}
