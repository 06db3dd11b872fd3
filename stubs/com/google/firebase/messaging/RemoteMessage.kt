// Stand-in for Firebase Cloud Messaging's message (see FirebaseMessagingService).
package com.google.firebase.messaging

class RemoteMessage(val from: String?, val data: Map<String, String>)
