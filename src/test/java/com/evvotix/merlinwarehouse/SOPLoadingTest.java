/*
 * Covers route loading, customer collection and the signature screen, building each one in
 * Robolectric from the intent its caller sends: SopMenuIntents.of plus the extras that caller
 * adds. Server loads end at a refusal toast or an empty list, so the tests check what stays local.
 * A scanned package is rejected against an empty allocation. Back on a collection with nothing
 * left to scan asks for Signature under request 10. The signature screen checks its own input.
 * settle waits for a screen's worker thread and then idles the main looper, so whatever the worker
 * posted has run before the next assertion.
 */
package com.evvotix.merlinwarehouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Load a route, customer collection with its signature. */
@RunWith(RobolectricTestRunner.class)
public class SOPLoadingTest {
    /**
     * The application context is used to build intents and to install the profile that Signature
     * needs.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** Waits for a screen's worker thread to end, then runs what it posted. */
    private static void settle(java.util.function.Supplier<Thread> thread) {
        // The supplier is read on every poll, so a thread field assigned after settle is called is
        // still seen; null counts as finished.
        assertTrue(StandIn.waitFor(() -> thread.get() == null || !thread.get().isAlive()));
        // Idling after the thread ends runs the UI updates it posted, which the following
        // assertions read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Package-scan refusals come up as alert dialogs, not toasts, so their text is read from the
     * latest dialog's message.
     */
    private static String latestDialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * A minimal order carrying the id, order number and account; the scan and signature screens
     * get it as the Sophead extra.
     */
    private static StructSophead order() {
        StructSophead sophead = new StructSophead();
        sophead.setSopheadid(7);
        sophead.setSalesOrder("SO1");
        sophead.setInvAccount("ACC1");
        return sophead;
    }

    /** Today's routes load behind the licence check (refused: none); a route's scans are checked against its packages. */
    @Test
    public void loadRoute() {
        SOPLoadingSelect select = Robolectric.buildActivity(SOPLoadingSelect.class,
                SopMenuIntents.of(context, SOPLoadingSelect.class)).setup().get();
        // The header date uses dashes (dd-MM-yyyy), unlike the slashes on the downtime screen.
        assertEquals(new SimpleDateFormat("dd-MM-yyyy").format(new Date()),
                ((TextView) select.findViewById(R.id.txt_date)).getText().toString());
        settle(() -> select.listThread);
        // After the refused load the route list is empty and the empty-list view is shown in its
        // place.
        assertEquals(0, ((ListView) select.findViewById(R.id.list_routes)).getCount());
        assertEquals(View.VISIBLE, select.findViewById(R.id.empty_list_item).getVisibility());

        SOPLoadRoute load = loadRouteScreen();
        // The route label joins code and name with " - ", here R1 and North.
        assertEquals("R1 - North", ((TextView) load.findViewById(R.id.txt_route)).getText().toString());
        settle(() -> load.thread);
        EditText pack = load.findViewById(R.id.edit_package);
        pack.setText("p1");
        pack.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // No packages were loaded for the route, so any scanned reference is reported as not
        // allocated.
        assertEquals("Package is not allocated to this route", latestDialogMessage());
        load.onBackPressed();
        // On a route load, back finishes the screen at once, whereas a collection first asks for a
        // signature.
        assertTrue(load.isFinishing());
    }

    /** OK waits for an order, an order ends at the licence refusal; the collection goes on to the signature. */
    @Test
    public void customerCollection() {
        SOPCollectionOrder collection = Robolectric.buildActivity(SOPCollectionOrder.class,
                SopMenuIntents.of(context, SOPCollectionOrder.class)).setup().get();
        collection.findViewById(R.id.button_ok).performClick();
        // OK with no order entered starts no activity.
        assertNull(shadowOf(collection).getNextStartedActivity());
        EditText order = collection.findViewById(R.id.edit_sales_order);
        order.setText("so1");
        // The order is submitted by an Enter key-down event, not an editor action, on this field.
        order.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("Web Service connection error", StandIn.waitForToast());

        // The scanning screen, opened as the collection opens it
        Intent intent = SopMenuIntents.of(context, SOPLoadRoute.class).putExtra("LoadLocation", 0)
                .putExtra("Collection", true).putExtra("Sophead", order());
        SOPLoadRoute load = Robolectric.buildActivity(SOPLoadRoute.class, intent).setup().get();
        // The header is matched exactly, including its spacing and the trailing colon.
        assertEquals("Collect Order   :", ((TextView) load.findViewById(R.id.txt_header)).getText().toString());
        assertEquals("SO1", ((TextView) load.findViewById(R.id.txt_route)).getText().toString());
        settle(() -> load.thread);
        EditText pack = load.findViewById(R.id.edit_package);
        pack.setText("p1");
        pack.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // A collection uses its own refusal wording, which also covers packages already delivered
        // or collected.
        assertEquals("Package is not allocated to this order, or has already been delivered/collected", latestDialogMessage());

        // Nothing left to scan: back asks for the signature (request 10); cancelled returns to scanning, OK closes
        load.onBackPressed();
        ShadowActivity.IntentForResult signature = shadowOf(load).getNextStartedActivityForResult();
        assertEquals(Signature.class.getName(), signature.intent.getComponent().getClassName());
        // Request code 10 is what the scan screen matches when the signature result comes back.
        assertEquals(10, signature.requestCode);
        assertEquals("SO1", ((StructSophead) signature.intent.getParcelableExtra("Sophead")).getSalesOrder());
        // A cancelled signature keeps the screen open so scanning can go on; only RESULT_OK
        // finishes it.
        shadowOf(load).receiveResult(signature.intent, Activity.RESULT_CANCELED, null);
        assertFalse(load.isFinishing());
        shadowOf(load).receiveResult(signature.intent, Activity.RESULT_OK, null);
        assertTrue(load.isFinishing());
    }

    /**
     * Sends down, move and up events at three points with rising event times, which leaves a drawn
     * path on the canvas.
     */
    private static void stroke(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 10f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 60f, 40f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 120f, 30f, 0));
    }

    /** Signature: it needs a drawn signature and a name, sends the POD behind the licence check, back cancels. */
    @Test
    public void signature() {
        Intent intent = new Intent(context, Signature.class).putExtra("Sophead", order());
        StandIn.useProfile(context);
        Signature screen = Robolectric.buildActivity(Signature.class, intent).setup().get();
        View confirm = screen.findViewById(R.id.confirmButton);
        View canvas = ((FrameLayout) screen.findViewById(R.id.frame_canvas)).getChildAt(0);
        EditText name = screen.findViewById(R.id.edit_signature_name);

        confirm.performClick();
        assertEquals("Signature required", ShadowToast.getTextOfLatestToast());
        stroke(canvas);
        // Clear wipes the drawing, so confirm asks for a signature again even though a stroke was
        // made.
        screen.findViewById(R.id.clearButton).performClick();
        confirm.performClick();
        assertEquals("Signature required", ShadowToast.getTextOfLatestToast());
        stroke(canvas);
        confirm.performClick();
        // The name is checked only after a signature is present.
        assertEquals("Name required", ShadowToast.getTextOfLatestToast());
        name.setText("J Smith");
        ShadowToast.reset();
        confirm.performClick();
        assertEquals("Web Service connection error", StandIn.waitForToast());
        settle(() -> screen.thread);
        assertFalse(screen.isFinishing());
        // A refused POD send leaves the screen open and confirm enabled, so the user can try
        // again.
        assertTrue(confirm.isEnabled());

        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        // Back on the signature screen returns RESULT_CANCELED, which the scan screen treats as
        // staying open.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }

    /** The route screen for route R1 North, opened as the route list opens it. */
    private SOPLoadRoute loadRouteScreen() {
        StructRoute route = new StructRoute();
        route.setCode("R1");
        route.setName("North");
        route.setRouteheadid(3);
        Intent intent = SopMenuIntents.of(context, SOPLoadRoute.class).putExtra("route", route)
                .putExtra("LoadLocation", 0).putExtra("IncludeEarlierRoutes", false);
        return Robolectric.buildActivity(SOPLoadRoute.class, intent).setup().get();
    }

    /** With no package left to load, skipping the order to after the next one leaves the screen as it is. */
    @Test
    public void skipToNextOrderWithNothingLeftToLoad() {
        SOPLoadRoute load = loadRouteScreen();
        settle(() -> load.thread);
        TextView order = load.findViewById(R.id.txt_order);
        // A long click on the order label opens the skip dialog; its negative button is the choice
        // to move the order after the next one.
        order.performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With nothing loaded, the order label stays empty and the screen stays open.
        assertEquals("", order.getText().toString());
        assertFalse(load.isFinishing());
    }
}
