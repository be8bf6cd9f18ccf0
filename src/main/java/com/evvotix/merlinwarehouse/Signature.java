/*
 * Takes a drawn signature and a typed name, renders both into one JPEG, and posts it to the web
 * service on a worker thread. onCreate reads the profile's URL and DSN and the order passed in.
 * Confirm checks for strokes and a trimmed name, then sendPOD builds the image on the UI thread
 * into mImage and mSize, which the SendPOD runnable reads after it starts. The worker disables the
 * fields while it runs and posts their re-enabling after each outcome it handles, the successful
 * finish included.
 */
package com.evvotix.merlinwarehouse;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;

/**
 * Proof of delivery for a customer collection (started by SOPLoadRoute with the Sophead, request 10).
 * The customer signs in the frame and gives a name; the signature, with the name written under it,
 * goes to the server as the POD image of the order. RESULT_OK once it is sent, RESULT_CANCELED on back.
 */
public class Signature extends Activity {

	/**
	 * Kept as built when the intent carries no extras, so the title line below still has an object
	 * to call.
	 */
	private StructSophead Sophead = new StructSophead();
	private String mURL, mDSN;
	private SignatureView signatureView;
	private EditText editName;
	private ProgressBar progressBar1;
	private Button btnClear, btnConfirm;
	/**
	 * Written by sendPOD before the thread starts, so Thread.start makes these values visible to
	 * the worker.
	 */
	private String mImage = "";
	private int mSize = 0;
	Thread thread;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signature);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		Database db = new Database(this);
		StructProfile Profile = db.getCurrentProfile();
		mURL = Profile.getURL();
		mDSN = Profile.getDSN();
		// The URL and DSN are copied out first, so the database can be closed here.
		db.closeDB();

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			Sophead = extras.getParcelable("Sophead");
		}
		setTitle("Signature - " + Sophead.getSalesOrder());

		signatureView = new SignatureView(this);
		((FrameLayout) findViewById(R.id.frame_canvas)).addView(signatureView);
		editName = (EditText) findViewById(R.id.edit_signature_name);
		progressBar1 = (ProgressBar) findViewById(R.id.progressBar1);
		btnClear = (Button) findViewById(R.id.clearButton);
		btnConfirm = (Button) findViewById(R.id.confirmButton);

		btnClear.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				signatureView.clear();
			}
		});

		btnConfirm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The signature is checked before the name, and sendPOD runs only when both are
				// present.
				if (signatureView.isEmpty()) {
					Toast.makeText(getBaseContext(), "Signature required", Toast.LENGTH_LONG).show();
				} else if (editName.getText().toString().trim().equals("")) {
					Toast.makeText(getBaseContext(), "Name required", Toast.LENGTH_LONG).show();
				} else {
					sendPOD();
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.signature, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		case R.id.menu_clear:
			signatureView.clear();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finish();
	}

	private void setFieldsEnabled(boolean enabled) {
		editName.setEnabled(enabled);
		btnClear.setEnabled(enabled);
		btnConfirm.setEnabled(enabled);
	}

	private void sendPOD() {
		// The image is made on the UI thread, from the view as drawn, with the name under the signature
		Bitmap bitmap = signatureView.getBitmap(editName.getText().toString().trim());
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Quality 25 of 100; mSize is the byte count of the compressed JPEG, not the length of the
		// Base64 text built from it, which is about a third longer and has line breaks under
		// Base64.DEFAULT.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 25, baos);
		byte[] b = baos.toByteArray();
		mSize = b.length;
		mImage = Base64.encodeToString(b, Base64.DEFAULT);

		// Any earlier send thread is handed to Common.InterruptThread before the field is replaced
		// by the new one.
		Common.InterruptThread(thread);
		thread = new Thread(null, SendPOD, "SendPOD");
		thread.start();
	}

	private Runnable SendPOD = new Runnable() {
		public void run() {
			runOnUiThread(new Runnable() {
				public void run() {
					setFieldsEnabled(false);
					progressBar1.setVisibility(View.VISIBLE);
				}
			});

			WebService ws = new WebService();
			// setPOD is called only when checkStatus answers "0"; any other answer is shown as a
			// connection error.
			if (ws.checkStatus(mURL, mDSN).equals("0")) {
				// setPOD answers the server's status message, "0" when the XML could not be built and
				// "" when the call failed
				String result = ws.setPOD(mURL, mDSN, Common.getCompany(), Common.getDepot(), mImage, mSize,
						Sophead.getInvAccount(), Sophead.getSalesOrder(), Sophead.getSopheadid());
				if (result.equals("") || result.equals("0")) {
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(getBaseContext(), "Unable to save signature", Toast.LENGTH_LONG).show();
						}
					});
				} else {
					runOnUiThread(new Runnable() {
						public void run() {
							// The result and finish are queued before the re-enabling step below,
							// which still runs on the finishing activity.
							setResult(RESULT_OK);
							finish();
						}
					});
				}
			} else {
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(getBaseContext(), "Web Service connection error", Toast.LENGTH_LONG).show();
					}
				});
			}

			runOnUiThread(new Runnable() {
				public void run() {
					setFieldsEnabled(true);
					progressBar1.setVisibility(View.INVISIBLE);
				}
			});
		}
	};

	/** The signing area: draws the finger's strokes. */
	static class SignatureView extends View {
		/**
		 * Holds every stroke since the last clear; each ACTION_DOWN opens a new contour with
		 * moveTo, so strokes are not joined.
		 */
		private final Path path = new Path();
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		SignatureView(Context context) {
			super(context);
			setBackgroundColor(Color.WHITE);
			paint.setColor(Color.BLACK);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(4f);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			canvas.drawPath(path, paint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// The action is not masked, so a second finger's down or up and ACTION_CANCEL fall to
			// default and are declined without drawing.
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				path.moveTo(event.getX(), event.getY());
				break;
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_UP:
				// ACTION_UP adds the lift point, so the end of the stroke is included.
				path.lineTo(event.getX(), event.getY());
				break;
			default:
				return false;
			}
			invalidate();
			return true;
		}

		boolean isEmpty() {
			return path.isEmpty();
		}

		void clear() {
			path.reset();
			invalidate();
		}

		Bitmap getBitmap(String name) {
			Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
			text.setColor(Color.BLACK);
			text.setTextSize(32f);
			// Clamped to 1 because createBitmap rejects a zero size, as when the view has not been
			// laid out yet.
			int width = Math.max(getWidth(), 1);
			int height = Math.max(getHeight(), 1);
			// 48 extra pixels below the drawing hold the name: a 600x300 view gives a 600x348
			// bitmap with the 32px name at x 8 and baseline y 338, leaving 10 pixels under it.
			Bitmap bitmap = Bitmap.createBitmap(width, height + 48, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			canvas.drawColor(Color.WHITE);
			canvas.drawPath(path, paint);
			canvas.drawText(name, 8f, height + 38f, text);
			return bitmap;
		}
	}
}
