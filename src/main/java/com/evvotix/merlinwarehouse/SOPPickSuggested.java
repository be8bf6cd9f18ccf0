package com.evvotix.merlinwarehouse;

import android.app.Activity;
import android.app.DialogFragment;
import android.widget.Spinner;

public class SOPPickSuggested extends Activity {
	void setFieldsEnabled(boolean b) { }

	public static class DialogShowPackages extends DialogFragment {
		Spinner spinType;
		void UpdatePickCount(int zero) { }
		void PrintLabel(int position) { }
	}

	public static class DialogShowSerialNumbers extends DialogFragment {
		void UpdatePickCount() { }
	}
}
