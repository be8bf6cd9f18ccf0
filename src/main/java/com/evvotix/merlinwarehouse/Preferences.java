package com.evvotix.merlinwarehouse;

public class Preferences extends android.preference.PreferenceActivity {
}
