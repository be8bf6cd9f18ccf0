package com.evvotix.merlinwarehouse;

import android.app.Activity;

public class Signature extends Activity {
}
