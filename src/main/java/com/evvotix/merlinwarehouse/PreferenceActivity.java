package com.evvotix.merlinwarehouse;

public class PreferenceActivity extends Preferences {
}
