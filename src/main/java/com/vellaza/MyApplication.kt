/*
 * Application subclass that, on start, creates the notification channel and then asks Firebase for
 * the instance id so its token can be handed to the messaging service's registration helper. It
 * also supplies a Koin module that binds this flavor's server data service, which the base
 * application loads as flavor modules.
 */
package com.vellaza

import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import com.vellaza.features.serverdata.EasyServerDataService
import com.vellaza.models.EasyServer
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.iid.FirebaseInstanceId
import com.elradex.wallpapersbase.BaseApplication
import com.elradex.wallpapersbase.NotificationFirebaseMessagingService
import com.elradex.wallpapersbase.features.serverdata.ServerDataService
import org.koin.dsl.module.module
import timber.log.Timber

class MyApplication: BaseApplication<EasyServer>() {

    override fun onCreate() {
        super.onCreate()
        // The channel is created first so that notifications posted later on Android O and above
        // have a channel to go to.
        createNotificationChannel()


        val instanceId = FirebaseInstanceId.getInstance()

        // The listener runs after onCreate has returned; a failed task is only logged, and
        // registration is not retried.
        instanceId.instanceId
                .addOnCompleteListener(OnCompleteListener { task ->
                    if (!task.isSuccessful) {
                        Timber.e(task.exception, "getInstanceId failed")
                        return@OnCompleteListener
                    }

                    Timber.i("instance id ${task.result}")
                    Timber.i("instance id token ${task.result?.token}")
                    // If the result or its token is null, nothing is sent.
                    task.result?.token?.let { NotificationFirebaseMessagingService.sendRegistrationToServer<EasyServer>(it) }


                })
    }

    /**
     * Single keeps one shared instance; each get() is resolved from the other Koin modules by the
     * constructor's parameter types.
     */
    override val flavorModules = module {
        single<ServerDataService<EasyServer>> {
            EasyServerDataService(get(), get(), get())
        }
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from API 26, so older devices skip this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                    getString(R.string.default_notification_channel_id),
                    getString(R.string.default_notification_channel_name),
                    NotificationManager.IMPORTANCE_HIGH)

            getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        }
    }
}
