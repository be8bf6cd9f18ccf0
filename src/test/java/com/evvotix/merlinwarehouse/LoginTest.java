package com.evvotix.merlinwarehouse;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Test
    public void showsVersion() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        assertEquals("Merlin Warehouse v1.14.7", ((TextView) login.findViewById(R.id.txt_version)).getText().toString());
    }
}
