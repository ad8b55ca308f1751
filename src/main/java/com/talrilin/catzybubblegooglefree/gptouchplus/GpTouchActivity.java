/*
 * Base activity of the game: onCreate publishes the running instance and the state it was created
 * with in statics for GalaxyFacebook, activity results are passed on to GalaxyFacebook, and the
 * active Facebook session is written into every saved state, so a recreated activity finds it in
 * mSaveInstanceState.
 */
package com.talrilin.catzybubblegooglefree.gptouchplus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.talrilin.catzybubblegooglefree.facebook.GalaxyFacebook;
import com.facebook.Session;

/**
 * The game's activity. GalaxyFacebook reads the running one and the state it was created with.
 */
public class GpTouchActivity extends Activity {
    public static GpTouchActivity myActivity = null;
    public static Bundle mSaveInstanceState = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each new instance replaces the previous one; nothing in this class clears it when the
        // activity ends.
        myActivity = this;
        mSaveInstanceState = savedInstanceState;
    }

    /**
     * Facebook's login and permission screens come back here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        GalaxyFacebook.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Session.saveSession(Session.getActiveSession(), outState);
    }

    public static String getSendPhoneNumber(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getLine1Number();
    }
}
