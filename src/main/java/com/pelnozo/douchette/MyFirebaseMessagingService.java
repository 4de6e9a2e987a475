/*
 * Receives Firebase Cloud Messaging pushes and writes one error-level log line, tagged
 * FirebaseMessaging, for each message delivered.
 */
package com.pelnozo.douchette;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

	@Override
	public void onMessageReceived(RemoteMessage message) {
        Log.e("FirebaseMessaging", "onMessageReceived firebase messaging");
		message.getData();
	}

	/**
	 * Firebase calls this whenever it issues or refreshes this device's registration token.
	 */
	@Override
	public void onNewToken(String token) {
	}
}
