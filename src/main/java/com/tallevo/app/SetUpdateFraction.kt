/*
 * Stores the update download progress in Compose state, replacing any earlier value.
 */
package com.tallevo.app

import androidx.compose.runtime.MutableState

internal fun setUpdateFraction(updateFraction: MutableState<Float?>, fraction: Float) {
    updateFraction.value = fraction
}
