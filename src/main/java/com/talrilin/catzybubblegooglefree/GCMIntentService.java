/*
 * Receives push messages through the GCM base service and turns each one into a status-bar
 * notification that opens the Natives activity when tapped. The constructor hands the sender id to
 * the base class, and onMessage passes an intent to showMessage only when its action is the c2dm
 * RECEIVE action. The registration callbacks log the id. A non-empty id also goes to
 * insertRegistrationID, which reads the phone number through GpTouchActivity and prints any
 * exception it meets.
 */
package com.talrilin.catzybubblegooglefree;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.talrilin.catzybubblegooglefree.gptouchplus.GpTouchActivity;
import com.google.android.gcm.GCMBaseIntentService;

import java.util.Date;

public class GCMIntentService extends GCMBaseIntentService {

    private final static String SENDER_ID = "YOUR_GCM_SENDER_ID";
    private static final String TAG = "GCM";
    private static final String INSERT_PAGE = "http://push.example/gcm.php";

    public GCMIntentService() { super(SENDER_ID); }

    @Override
    protected void onMessage(Context context, Intent intent) {
        if(intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE") ) {
            showMessage(context, intent);
        }
    }

    @Override
    protected void onError(Context context, String msg) {
        Log.w(TAG, "onError!! " +msg);

    }

    @Override
    protected void onRegistered(Context context, String regID) {
        if(regID != null && !regID.equals("")) {
            Log.w(TAG, "onRegistered!! " + regID);
            insertRegistrationID(regID);
        }
    }

    @Override
    protected void onUnregistered(Context context, String regID) {
        Log.w(TAG, "onUnregistered!! " +regID);
    }

    public void showToast(){

    }

    private void showMessage(Context context, Intent intent) {
        // The msg extra becomes the notification's ticker text.
        String kr_title = intent.getStringExtra("msg");
        String en_title = intent.getStringExtra("msg1");
        TelephonyManager systemService = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        try {
            String countryCode = systemService.getNetworkCountryIso();
        }
        catch (Exception e) {

        }


        NotificationManager nm
                = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        // The notification is started from a service rather than an activity, so Natives must be
        // launched with FLAG_ACTIVITY_NEW_TASK.
        PendingIntent pi = PendingIntent.getActivity(context,
                0,
                new Intent(context, Natives.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                0);
        Notification nf = new Notification();
        nf.icon = R.drawable.icon;
        nf.when = new Date().getTime();
        // The pattern alternates wait and vibrate times in milliseconds: wait 500, vibrate 100,
        // wait 500, vibrate 100.
        nf.vibrate = new long[] {500, 100, 500, 100};
        nf.defaults = Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND;
        nf.flags = Notification.FLAG_AUTO_CANCEL;
        nf.tickerText = kr_title;
        nf.contentIntent = pi;
        // Every message is posted with id 0, so a newer message replaces the one still shown
        // instead of adding another.
        nm.notify(0, nf);
    }

    public void insertRegistrationID(String mRegId)
    {try {
        // This needs GpTouchActivity.myActivity to be set already; if it is null, the resulting
        // exception is caught and printed below.
        Context context = GpTouchActivity.myActivity.getBaseContext();
        String phNum = GpTouchActivity.getSendPhoneNumber(context);

        TelephonyManager tM =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    }
    catch(Exception e)
    {
        e.printStackTrace();
    }
    }


}
