package com.evvotix.merlinwarehouse;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Shown after an uncaught exception (MyApplication.reportLogs): the log text from the "logs" extra,
 * which may be null, with Send to hand it to another app and Close.
 */
public class SendLogActivity extends Activity {

	private String logs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.log_activity);

		logs = getIntent().getStringExtra("logs");

		TextView textLog = (TextView) findViewById(R.id.textViewtxt);
		textLog.setText(logs);

		Button sendLog = (Button) findViewById(R.id.button);
		sendLog.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendLog();
			}
		});

		Button cancel = (Button) findViewById(R.id.button_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void sendLog() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, "Merlin Warehouse log");
		intent.putExtra(Intent.EXTRA_TEXT, logs);
		startActivity(Intent.createChooser(intent, "Send log"));
		finish();
	}
}
