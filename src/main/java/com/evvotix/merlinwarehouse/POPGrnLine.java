package com.evvotix.merlinwarehouse;

import android.app.Activity;

public class POPGrnLine extends Activity {
}
