/*
 * Stand-in for Google's GCM client library (com.google.android.gcm), which no registry serves.
 * It only hands each intent from the push service on to the callbacks of the app's service.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService-" + String.join(",", senderIds));
    }

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    /**
     * Public, so that a run can hand it the intents as Google's broadcast receiver would.
     */
    @Override
    public final void onHandleIntent(Intent intent) {
        if ("com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction())) {
            if (intent.getStringExtra("error") != null) {
                onError(this, intent.getStringExtra("error"));
            } else if (intent.getStringExtra("unregistered") != null) {
                onUnregistered(this, intent.getStringExtra("unregistered"));
            } else {
                onRegistered(this, intent.getStringExtra("registration_id"));
            }
        } else {
            onMessage(this, intent);
        }
    }
}
