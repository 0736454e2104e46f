package com.tallevo.app

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics
import kotlinx.coroutines.CoroutineScope

/**
 * Captures the update state holders so installPendingUpdate can be passed around as a no-argument
 * callback. The descriptor string mirrors the target's signature and must be kept in step with it.
 */
internal class InstallPendingUpdateAction(private val context: Context, private val availableReleaseDelegate: MutableState<AppRelease?>, private val scope: CoroutineScope, private val updatingDelegate: MutableState<Boolean>, private val api: NorApi, private val updateStageDelegate: MutableState<UpdateStage>, private val updateFractionDelegate: MutableState<Float>, private val pendingUpdateDelegate: MutableState<File?>, private val updateMessageDelegate: MutableState<String?>, private val toastDelegate: MutableState<String?>, private val toastStampDelegate: MutableState<Long>) : FunctionReferenceImpl(0, Intrinsics.Kotlin::class.java, "installPendingUpdate", "TalleVoApp\$installPendingUpdate(Landroid/content/Context;Landroidx/compose/runtime/MutableState;Lkotlinx/coroutines/CoroutineScope;Landroidx/compose/runtime/MutableState;Lcom/tallevo/app/NorApi;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;)V", 0), Function0<Unit> {
    override fun invoke() {
        // Passes the holders rather than their values, so the target sees the state as it is when
        // invoked.
        installPendingUpdate(this.context, this.availableReleaseDelegate, this.scope, this.updatingDelegate, this.api, this.updateStageDelegate, this.updateFractionDelegate, this.pendingUpdateDelegate, this.updateMessageDelegate, this.toastDelegate, this.toastStampDelegate)
    }
}
