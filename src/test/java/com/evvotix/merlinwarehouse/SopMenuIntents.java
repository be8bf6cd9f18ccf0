package com.evvotix.merlinwarehouse;

import android.content.Context;
import android.content.Intent;

/** Test helper: the Intent that the SOP menu (SOP.java) gives a screen, with the stand-in's profile. */
final class SopMenuIntents {
    private SopMenuIntents() {
    }

    static Intent of(Context context, Class<?> screen) {
        StandIn.useProfile(context);
        Intent intent = new Intent(context, screen);
        intent.putExtra("mURL", StandIn.URL);
        intent.putExtra("mDSN", StandIn.DSN);
        intent.putExtra("mCompany", Common.getCompany());
        intent.putExtra("mDepot", Common.getDepot());
        return intent;
    }
}
