package com.tallevo.app

import androidx.compose.runtime.MutableState

internal fun setUpdating(updating: MutableState<Boolean>, value: Boolean) {
    updating.value = value
}
