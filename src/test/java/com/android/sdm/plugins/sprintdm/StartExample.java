/*
 * Drives the app through a Phone in one Robolectric test that asserts nothing and only prints.
 * After the carrier config broadcast it prints the newest client-initiated FOTA broadcast and the
 * notification with tag "1" and id 0. It then reports result 0 through phone.result and prints
 * again, so the session count shows whether another session followed.
 */
package com.android.sdm.plugins.sprintdm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/**
 * Starts the app under Robolectric as the phone would: a Sprint SIM is loaded, the carrier
 * config broadcast reaches the receiver the manifest registers, and the OMA DM client reports a
 * successful session. Prints what the app asks of the client and shows the user.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() {
        Phone phone = new Phone();
        phone.insertSprintSim();
        phone.broadcast("android.telephony.action.CARRIER_CONFIG_CHANGED");
        printSessions(phone);
        // getNotification gives null when no notification has tag "1" and id 0, so the extras read
        // below then throws and fails the test.
        Notification n = shadowOf(phone.app.getSystemService(NotificationManager.class))
                .getNotification("1", 0);
        System.out.println("Notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " - " + n.extras.getCharSequence(Notification.EXTRA_TEXT));

        System.out.println("OMA DM client reports DMResult 0");
        phone.result(0);
        printSessions(phone);
    }

    private static void printSessions(Phone phone) {
        List<Intent> sessions = phone.broadcasts("com.android.omadm.service.client_initiated_fota");
        // An empty list throws here, so each call needs at least one such broadcast already sent.
        Intent last = sessions.get(sessions.size() - 1);
        System.out.println("Session " + sessions.size() + " to " + last.getComponent()
                .flattenToShortString() + ": ServerID=" + last.getStringExtra("ServerID")
                + " AlertStrArray=" + Arrays.toString(last.getStringArrayExtra("AlertStrArray")));
    }
}
