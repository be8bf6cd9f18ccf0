package com.evvotix.merlinwarehouse;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Not a test: the start of the program (bin/login.sh), run as a user would run it. Opens the launcher
 * screen Login with a preferences file that points the connection profile at the server stand-in,
 * types the user and password given in run.user and run.password, presses Log in and prints what the
 * screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginRun {
    @Test
    public void run() {
        String prefs = "<map><string name=\"MERLINWAREHOUSE\">1</string>"
                + "<string name=\"PROFILE1\">standin~-~" + StandIn.URL + "~-~" + StandIn.DSN + "</string>"
                + "<string name=\"CURRENTPROFILE\">standin</string></map>";
        Uri uri = Uri.parse("content://com.evvotix.merlinwarehouse.try/preferences.xml");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(prefs.getBytes(StandardCharsets.UTF_8)));
        Login login = Robolectric.buildActivity(Login.class, new Intent(Intent.ACTION_VIEW, uri)).setup().get();
        System.out.println("Login opens, after the preferences import (toast: " + StandIn.waitForToast() + "):");
        print(login.getWindow().getDecorView());

        ((EditText) login.findViewById(R.id.edit_user)).setText(System.getProperty("run.user", ""));
        ((EditText) login.findViewById(R.id.edit_pwd)).setText(System.getProperty("run.password", ""));
        System.out.println("Log in pressed, user '" + System.getProperty("run.user", "") + "':");
        org.robolectric.shadows.ShadowToast.reset();
        login.findViewById(R.id.btn_login).performClick();
        System.out.println("  toast: " + StandIn.waitForToast());
        print(login.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println("  " + view.getClass().getSimpleName() + ": '" + text.getText() + "'"
                    + (text.getText().length() == 0 && text.getHint() != null ? " (hint '" + text.getHint() + "')" : ""));
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
