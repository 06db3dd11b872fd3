/*
 * Turns Firebase Cloud Messaging data messages into system notifications, and forwards refreshed
 * device tokens to the app's server. For incoming messages, onMessageReceived reads four data
 * keys. If either image URL is present, it loads both through Coil on a coroutine tied to this
 * service's job before calling sendNotification; otherwise it builds the notification at once.
 * onNewToken hands the token to a companion function, which resolves the server API and app
 * context through Koin and posts them from GlobalScope. Subclasses supply the activity that a
 * tapped notification opens.
 */
package com.elradex.wallpapersbase

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.RingtoneManager
import android.os.Build
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import androidx.core.graphics.drawable.toBitmap
import coil.Coil
import coil.request.GetRequestBuilder
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.elradex.wallpapersbase.core.platform.AppContextProvider
import com.elradex.wallpapersbase.features.serverdata.ServerDataService
import com.elradex.wallpapersbase.models.Server
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject
import timber.log.Timber
import kotlin.coroutines.CoroutineContext

abstract class NotificationFirebaseMessagingService<ServerModel : Server> : FirebaseMessagingService(), CoroutineScope {
	companion object : KoinComponent {
		var TAG = "NotifyFirebaseService"
			private set

		/**
		 * Sends the registration token to the server.
		 *
		 * @param token The new token.
		 */
		fun <ServerModel : Server> sendRegistrationToServer(token: String) {
			// Both delegates are lazy, so Koin resolves them on first access inside the launched
			// coroutine, not when this function is called.
			val serverInfoApi by inject<ServerDataService<ServerModel>>()
			val appContextProvider by inject<AppContextProvider>()
			GlobalScope.launch {
				try {
					// The device's local time goes along as hour and minute, for example "14:05".
					serverInfoApi.registerDeviceToken(appContextProvider.appId, token, appContextProvider.lang, SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date()))
				} catch (e: Exception) {
					// A failed send is only logged and is not retried.
					Timber.e(e, "Failed to send registration token to server")
				}
			}
		}
	}

	/**
	 * Coroutines launched on this scope default to the IO dispatcher and are children of the job
	 * declared at the end of the class.
	 */
	override val coroutineContext: CoroutineContext
		get() = job + Dispatchers.IO

	abstract val mainActivityClass: Class<out AppCompatActivity>
	/**
	 * Called when message is received.
	 *
	 * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
	 */
	override fun onMessageReceived(remoteMessage: RemoteMessage) {
		Timber.d("From: %s", remoteMessage.from!!)

		// A message with an empty data map returns here, so this method posts no notification for
		// it.
		if (remoteMessage.data.isNotEmpty())
			Timber.d("Message data payload: %s", remoteMessage.data)
		else {
			Timber.d("Message data payload is empty, skip showing notification")
			return
		}

		val imageUrl = remoteMessage.data["ImageUrl"]
		val title = remoteMessage.data["Title"]
		val messageBody = remoteMessage.data["Message"]
		val iconImageUrl = remoteMessage.data["IconImageUrl"]

		// There is nothing to download, so the notification is built synchronously on the calling
		// thread.
		if (imageUrl == null && iconImageUrl == null) {
			sendNotification(title, messageBody, null, null)
			return
		}

		// Both async blocks start before either await, so the two downloads overlap. A URL that is
		// absent gives null.
		launch(Dispatchers.Main) {
			val imageTask = async { imageUrl?.let { Coil.loader().run { get(GetRequestBuilder(defaults).data(it).build()) } } }
			val iconImageTask = async { iconImageUrl?.let { Coil.loader().run { get(GetRequestBuilder(defaults).data(it).build()) } } }
			val image = imageTask.await()
			val iconImage = iconImageTask.await()
			sendNotification(title, messageBody, image?.toBitmap(), iconImage?.toBitmap())
		}
	}

	override fun onNewToken(token: String) {
		Timber.d("Refreshed token: $token")

		sendRegistrationToServer<ServerModel>(token)
	}

	/**
	 * Create and show a simple notification containing the received FCM message.
	 *
	 */
	private fun sendNotification(title: String? = null, messageBody: String?, image: Bitmap?, iconImage: Bitmap?) {
		// The same title and body give the same id, so a repeated message replaces the earlier
		// notification. A null title turns into the text "null", so a null title with "Hi" hashes
		// "nullHi".
		val id = (title + messageBody).hashCode()

		val channelId = getString(R.string.default_notification_channel_id)
		val intent = Intent(this, mainActivityClass)
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
		// The id is also the request code, so different messages get different PendingIntents.
		// FLAG_ONE_SHOT lets each one fire only once.
		val pendingIntent = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_ONE_SHOT)

		val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

		val notificationBuilder = NotificationCompat.Builder(this, channelId)
			.setSmallIcon(R.drawable.ic_launcher)
			.run { iconImage?.run { setLargeIcon(iconImage) } ?: this }
			.run {
				// The big-picture style is set only with a loaded image, and it repeats the title
				// and body as the expanded text.
				image
					?.run {
						setStyle(NotificationCompat.BigPictureStyle()
							.bigPicture(image)
							.setBigContentTitle(title)
							.setSummaryText(messageBody))
					}
					?: this
			}
			.setContentTitle(title)
			.setContentText(messageBody)
			.setAutoCancel(true)
			.setContentIntent(pendingIntent)
			.setDefaults(Notification.DEFAULT_SOUND)
			.setSound(defaultSoundUri)

		val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
		// Channels exist only from Android O. Creating an existing channel again with the same id
		// is allowed, so this runs for every notification.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			notificationManager.createNotificationChannel(NotificationChannel(getString(R.string.default_notification_channel_id),
				getString(R.string.default_notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT))
		notificationManager.notify(id, notificationBuilder.build())
	}

	private val job = Job()
}
