/*
 * Builds the exit-message URL from a template and exposes the fetched messages as LiveData.
 * requestExitMessages fills the placeholders and runs GetExitMessages, and on success stores the
 * array in exitMessages, which observers get through getExitMessages. A failure is only logged, so
 * the previous value stays in place.
 */
package com.elradex.wallpapersbase.features.exitmessage

import androidx.lifecycle.MutableLiveData

import com.elradex.wallpapersbase.core.platform.CoroutineViewModel
import com.elradex.wallpapersbase.core.platform.UserPreferences
import com.elradex.wallpapersbase.models.ExitMessage

import java.util.Locale

import timber.log.Timber

class ExitMessageViewModel(private val getExitMessages: GetExitMessages,
                           private val userPreferences: UserPreferences)
    : CoroutineViewModel() {

    private val exitMessages: MutableLiveData<Array<ExitMessage>> = MutableLiveData()

    fun getExitMessages() = exitMessages

    fun requestExitMessages(exitMessageUrl: String, appId: String, gid: String) {
        val url = exitMessageUrl
                .replace("[ID_APP]", appId)
                .replace("[LANG]", Locale.getDefault().country)
                .replace("[LICZNIK]", userPreferences.enterCount.toString())
                .replace("[GID]", gid)
        getExitMessages.execute(this, url,
                { getExitMessages().value = it },
                { Timber.e("Could not fetch exit messages") })
    }

}
