package com.evvotix.merlinwarehouse;

import android.app.Activity;

public class SendLogActivity extends Activity {
}
