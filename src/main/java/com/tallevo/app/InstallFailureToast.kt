/*
 * A non-null install failure clears the updating flag, shows the message as a toast and stamps it
 * with the current time, while a null failure changes nothing.
 */
package com.tallevo.app

import androidx.compose.runtime.MutableState

internal class InstallFailureToast(private val installFailure: String?, private val updating: MutableState<Boolean>, private val toast: MutableState<String?>, private val toastStamp: MutableState<Long>) {
    suspend operator fun invoke() {
        installFailure?.let { failure ->
            setUpdating(updating, false)
            setToast(toast, failure)
            setToastStamp(toastStamp, System.currentTimeMillis())
        }
    }
}
