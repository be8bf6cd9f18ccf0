/*
 * Follows Login's Sync menu item into DataLoad. The intent is checked for the URL set by
 * StandIn.useProfile and an mType of 3, then DataLoad is built from that same intent and left to
 * run.
 */
package com.evvotix.merlinwarehouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Login's Sync menu loads the reference data; on the stand-in it ends at the licence check. */
@RunWith(RobolectricTestRunner.class)
public class DataLoadTest {

    @Test
    public void syncFromLoginEndsAtTheLicenceCheck() {
        StandIn.useProfile(RuntimeEnvironment.getApplication());
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        shadowOf(login).clickMenuItem(R.id.menu_login_sync);
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(DataLoad.class.getName(), intent.getComponent().getClassName());
        assertEquals(StandIn.URL, intent.getStringExtra("mURL"));
        assertEquals(3, intent.getIntExtra("mType", 0));

        ActivityController<DataLoad> load = Robolectric.buildActivity(DataLoad.class, intent).setup();
        // Read right after setup, while the load is still under way.
        assertEquals("Loading…", ((TextView) load.get().findViewById(R.id.textView1)).getText().toString());
        // The toast queue is cleared only once DataLoad is finishing. The refusal toast is then
        // expected to be the latest one by the end of pause, stop and destroy.
        assertTrue(StandIn.waitFor(() -> load.get().isFinishing()));
        ShadowToast.reset();
        load.pause().stop().destroy();
        assertEquals("Feature not enabled, please contact support.", ShadowToast.getTextOfLatestToast());
    }
}
