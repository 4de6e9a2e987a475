/*
 * Starts MyFirebaseMessagingService through Robolectric with a messaging-event intent carrying a
 * title, then checks that the service logs the message's arrival under the "FirebaseMessaging"
 * tag.
 */
package com.pelnozo.douchette;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    @Test
    public void aPushedMessageIsReceivedAndLogged() {
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("title", "hello");
        // create followed by startCommand hands the intent to the service the way a system start
        // would.
        Robolectric.buildService(MyFirebaseMessagingService.class, message).create().startCommand(0, 1);
        assertTrue(ShadowLog.getLogsForTag("FirebaseMessaging").stream()
                .anyMatch(log -> log.msg.equals("onMessageReceived firebase messaging")));
    }
}
