// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging), a push service
// that no registry here serves: the service the app extends, with only the members it overrides.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Nothing here calls it, unlike Firebase.
     */
    open fun onMessageReceived(remoteMessage: RemoteMessage) {}

    open fun onNewToken(token: String) {}
}
