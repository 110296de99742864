package com.android.sdm.plugins.sprintdm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActivationTest {
    private final Phone phone = new Phone();

    @Test
    public void j1_activationOnSimLoad() {
        TelephonyManager subTm = phone.insertSprintSim();
        phone.broadcast("android.telephony.action.CARRIER_CONFIG_CHANGED");

        List<Intent> sessions = phone.broadcasts("com.android.omadm.service.client_initiated_fota");
        assertEquals(1, sessions.size());
        Intent session = sessions.get(0);
        assertEquals("com.android.omadm.service.DMIntentReceiver",
                session.getComponent().getClassName());
        assertEquals("sprint", session.getStringExtra("ServerID"));
        assertArrayEquals(new String[] {"org.openmobilealliance.dm.csimconfiguration.hfa",
                "org.openmobilealliance.dm.coveragemap.hfa"},
                session.getStringArrayExtra("AlertStrArray"));
        assertEquals(0, phone.broadcasts("com.android.sprintdm.status").get(0)
                .getIntExtra("status", -1));
        Notification n = shadowOf(phone.app.getSystemService(NotificationManager.class))
                .getNotification("1", 0);
        assertEquals("mobileServiceUpdate", n.getChannelId());
        assertEquals(2, n.actions.length);
        assertTrue(phone.machine().getCurrentState()
                instanceof SprintDMStateMachine.PerformDeviceConfigState);
    }
}
