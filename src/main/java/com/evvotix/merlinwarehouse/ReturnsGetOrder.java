package com.evvotix.merlinwarehouse;

import android.app.Activity;

public class ReturnsGetOrder extends Activity {
}
