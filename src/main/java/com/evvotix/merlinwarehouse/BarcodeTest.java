/*
 * A test screen that shows what a barcode scanner or keyboard sends into a text field. Letters and
 * digits are typed into the field as normal. Every other key event is written into the field as a
 * {KEYCODE_NAME action} tag, and Done or Next editor actions are written as {ACTION id}. A button
 * empties the field, and the up arrow closes the screen.
 */
package com.evvotix.merlinwarehouse;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

public class BarcodeTest extends FragmentActivity {

	EditText editText1;
	Button clearBarcode;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_barcode);

		// Turns on the up arrow, whose press arrives in onOptionsItemSelected as
		// android.R.id.home.
		getActionBar().setDisplayHomeAsUpEnabled(true);

		editText1 = (EditText) findViewById(R.id.editText_barcode);

		clearBarcode = (Button) findViewById(R.id.button_clear_barcode);
		clearBarcode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editText1.setText("");
			}
		});
		
		// letters and digits are left to the text field, every other key event is shown
		editText1.setOnKeyListener(new EditText.OnKeyListener() {
		    @Override
		    public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Returning false for Back leaves it unconsumed, so the activity can still be
                // closed with it.
                if (keyCode == KeyEvent.KEYCODE_BACK) return false;
                if((keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z) || (keyCode >= KeyEvent.KEYCODE_0 && keyCode <=  KeyEvent.KEYCODE_9)) {
                    return false;
                } else {
        		    // ACTION_DOWN is 0 and ACTION_UP is 1, so one Enter press appends
        		    // "{KEYCODE_ENTER 0}{KEYCODE_ENTER 1}". Returning true consumes the key, so
        		    // the field never acts on it.
        		    editText1.append("{"+KeyEvent.keyCodeToString(keyCode) + " " + event.getAction()+"}");
                }
                return true;
		    }
		});

		editText1.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_NEXT)) {
                	// IME_ACTION_NEXT is 5 and IME_ACTION_DONE is 6, so Done appends "{ACTION 6}".
                	// Returning true consumes the action; any other action id is left to the
                	// default handling.
                	editText1.append("{ACTION "+actionId+"}");
                    return true;
                }
                return false;
            }
        });
	}

	  @Override
	  public void onResume() {
	    super.onResume();
	  }
	
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            case android.R.id.home:
            	finish();
               return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
