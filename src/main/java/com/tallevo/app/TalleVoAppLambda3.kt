/*
 * Adapts handleInput into a one-argument callback that takes a String. The callback carries the
 * screen, catalog, search, update, pairing and PIN states captured at construction. Every invoke
 * passes all of them along with the input, so handleInput can read and change any of this shared
 * state. The callback adds no logic of its own beyond the cast.
 */
package com.tallevo.app

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * The MutableStates and $updateCache are shared references. Writes that handleInput makes through
 * them are seen by every other holder, and cache entries persist from one call to the next.
 */
internal class TalleVoAppLambda3(
    private val `$context`: Context,
    private val `$screen`: MutableState<Screen>,
    private val `$category`: MutableState<String?>,
    private val `$selected`: MutableState<CatalogItem?>,
    private val `$scope`: CoroutineScope,
    private val `$updating`: MutableState<Boolean>,
    private val `$updateStage`: MutableState<String>,
    private val `$api`: NorApi,
    private val `$updateCache`: HashMap<String, Pair<Long, String?>>,
    private val `$loading`: MutableState<Boolean>,
    private val `$error`: MutableState<String?>,
    private val `$query`: MutableState<TextFieldValue>,
    private val `$sort`: MutableState<String>,
    private val `$beta`: MutableState<Boolean>,
    private val `$availableRelease`: MutableState<AppRelease?>,
    private val `$toast`: MutableState<String?>,
    private val `$toastStamp`: MutableState<Long>,
    private val `$updateFraction`: MutableState<Float?>,
    private val `$pendingUpdate`: MutableState<File?>,
    private val `$installationId`: String,
    private val `$pairing`: MutableState<DevicePairing?>,
    private val `$pinModal`: MutableState<String?>,
    private val `$pin`: MutableState<String>,
) : (Any?) -> Any? {
    /**
     * p1 must be a String; a null or other value makes the cast throw before handleInput runs.
     * Whatever handleInput returns is passed back unchanged.
     */
    override fun invoke(p1: Any?): Any = handleInput(
                    `$context`,
                    `$screen`,
                    `$category`,
                    `$selected`,
                    `$scope`,
                    `$updating`,
                    `$updateStage`,
                    `$api`,
                    `$updateCache`,
                    `$loading`,
                    `$error`,
                    `$query`,
                    `$sort`,
                    `$beta`,
                    `$availableRelease`,
                    `$toast`,
                    `$toastStamp`,
                    `$updateFraction`,
                    `$pendingUpdate`,
                    `$installationId`,
                    `$pairing`,
                    `$pinModal`,
                    `$pin`,
                    p1 as String,
                )
}
