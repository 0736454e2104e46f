/*
 * Wraps resetApp as a no-argument callback, binding the scope, the in-memory playlist map and the
 * context at construction.
 */
package com.tallevo.app

import android.content.Context

import java.util.HashMap

import kotlinx.coroutines.CoroutineScope

internal class ResetAppAction(
	private val scope: CoroutineScope,
	private val memoryLists: HashMap<String, CachedPlaylistResult>,
	private val context: Context
) : () -> Unit {
	override fun invoke() {
		resetApp(scope, memoryLists, context)
	}
}
