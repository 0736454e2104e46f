/*
 * Requests focus for the notice four times, 250 ms apart, ignoring any failure so that a later try
 * can still succeed.
 */
package com.tallevo.app

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

internal class NoticeFocusRetry(private val noticeFocus: FocusRequester) {
    suspend operator fun invoke() {
        var i = 0
        while (i < 4) {
            i++
            delay(250) // 0.25 seconds
            try {
                noticeFocus.requestFocus()
            } catch (ignored: Throwable) {
            }
        }
    }
}
