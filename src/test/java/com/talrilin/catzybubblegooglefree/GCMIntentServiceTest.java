/*
 * Checks the game's push service through the intents it is handed: messages turn into a
 * notification that opens Natives, and registration intents reach both the GCM log tag and the
 * running game. Robolectric builds the service once per test, and each test calls onHandleIntent
 * directly.
 */
package com.talrilin.catzybubblegooglefree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.talrilin.catzybubblegooglefree.gptouchplus.GpTouchActivity;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {
    /**
     * Built through Robolectric, so getSystemService returns the shadowed NotificationManager the
     * first test inspects.
     */
    private final GCMIntentService service = Robolectric.buildService(GCMIntentService.class).create().get();

    private static Intent intent(String action, String key, String value) {
        return new Intent(action).putExtra(key, value);
    }

    /**
     * Joins every message logged under tag GCM, one per line, so a test can compare the whole
     * sequence at once.
     */
    private String gcmLog() {
        StringBuilder log = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GCM")) {
            log.append(item.msg).append('\n');
        }
        return log.toString();
    }

    @Test
    public void messageShowsANotificationThatOpensTheGame() {
        ShadowNotificationManager notifications =
                shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE));
        // Only RECEIVE shows anything; an intent with another action leaves no notification.
        service.onHandleIntent(intent("com.google.android.c2dm.intent.OTHER", "msg", "ignored"));
        assertEquals(0, notifications.size());

        service.onHandleIntent(intent("com.google.android.c2dm.intent.RECEIVE", "msg", "Level 5 is open"));
        service.onHandleIntent(intent("com.google.android.c2dm.intent.RECEIVE", "msg", "Level 6 is open"));
        // Two messages give one notification: the second replaces the first, whose text is gone.
        assertEquals(1, notifications.size());
        Notification shown = notifications.getNotification(0);
        assertEquals("Level 6 is open", shown.tickerText);
        assertEquals(R.drawable.icon, shown.icon);
        // Pattern in milliseconds: wait 500, vibrate 100, pause 500, vibrate 100.
        assertArrayEquals(new long[] {500, 100, 500, 100}, shown.vibrate);
        // Auto-cancel, so tapping the notification also dismisses it.
        assertTrue((shown.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(Natives.class.getName(), opens.getComponent().getClassName());
        // Exactly NEW_TASK and no other flag, which an activity started from a service needs.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, opens.getFlags());
    }

    @Test
    public void registrationReachesTheRunningGame() {
        String registration = "com.google.android.c2dm.intent.REGISTRATION";
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Captures stderr to see whether handing the id to the game printed an exception.
        System.setErr(new PrintStream(printed, true));
        try {
            // With no running activity the id is still logged, but handing it on prints a
            // NullPointerException instead of throwing it.
            GpTouchActivity.myActivity = null;
            service.onHandleIntent(intent(registration, "registration_id", "reg-1"));
            assertTrue(printed.toString().contains("NullPointerException"));

            // Creating Natives sets myActivity, so the next id goes through without any output.
            Robolectric.buildActivity(Natives.class).setup();
            printed.reset();
            service.onHandleIntent(intent(registration, "registration_id", "reg-2"));
            assertEquals("", printed.toString());
        } finally {
            // Restored in finally so a failed assert does not leave stderr captured for later
            // tests.
            System.setErr(err);
        }
        // An empty id is not logged, while an error and an unregistration are each logged under
        // their own name.
        service.onHandleIntent(intent(registration, "registration_id", ""));
        service.onHandleIntent(intent(registration, "error", "SERVICE_NOT_AVAILABLE"));
        service.onHandleIntent(intent(registration, "unregistered", "reg-2"));
        // reg-1 appears even though handing it to the game failed.
        assertEquals("onRegistered!! reg-1\nonRegistered!! reg-2\n"
                + "onError!! SERVICE_NOT_AVAILABLE\nonUnregistered!! reg-2\n", gcmLog());
    }
}
