package com.tallevo.app

import androidx.compose.runtime.MutableState

internal class InstallFailureToast(private val installFailure: String?, private val updatingDelegate: MutableState<Boolean>, private val toastDelegate: MutableState<String?>, private val toastStampDelegate: MutableState<Long>) {
    suspend operator fun invoke() {
        // A null failure does nothing and leaves the updating flag unchanged.
        this.installFailure?.let { failure ->
            setUpdating(this.updatingDelegate, false)
            setToast(this.toastDelegate, failure)
            // The stamp changes on every failure, so repeated identical text is still a new value.
            setToastStamp(this.toastStampDelegate, System.currentTimeMillis())
        }
    }
}
