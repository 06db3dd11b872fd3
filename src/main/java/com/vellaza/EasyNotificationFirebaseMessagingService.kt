/*
 * Specializes the shared Firebase messaging service for the EasyServer type.
 */
package com.vellaza

import com.vellaza.models.EasyServer
import com.elradex.wallpapersbase.NotificationFirebaseMessagingService

class EasyNotificationFirebaseMessagingService : NotificationFirebaseMessagingService<EasyServer>() {
    /**
     * Hands MainActivity to the base class as its activity class.
     */
    override val mainActivityClass: Class<MainActivity> = MainActivity::class.java
}
