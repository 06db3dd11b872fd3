// Stand-in for Firebase instance ids (com.google.firebase:firebase-iid), a sign-in service that no
// registry here serves: this device's id and token are made once and kept for the process.
package com.google.firebase.iid

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class InstanceIdResult(val id: String, val token: String)

class FirebaseInstanceId private constructor() {
    private val result = InstanceIdResult(UUID.randomUUID().toString(), UUID.randomUUID().toString())

    /**
     * Completes at once here; Firebase's task completes after fetching.
     */
    val instanceId: Task<InstanceIdResult>
        get() = Tasks.forResult(result)

    companion object {
        private val shared by lazy { FirebaseInstanceId() }

        @JvmStatic
        fun getInstance() = shared
    }
}
