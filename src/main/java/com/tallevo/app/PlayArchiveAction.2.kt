package com.tallevo.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

/**
 * Wraps playArchive as a callback that takes the program to play. The active channel and API are
 * fixed here, while the playlist, token, URL, program and error states are read and written
 * through their holders.
 */
internal class PlayArchiveAction(private val activeChannel: TvChannel, private val scope: CoroutineScope, private val selectedPlaylistDelegate: MutableState<String?>, private val tokenDelegate: MutableState<String?>, private val api: NorApi, private val archiveUrlDelegate: MutableState<String?>, private val archiveProgramDelegate: MutableState<TvProgram?>, private val errorDelegate: MutableState<String?>) : FunctionReferenceImpl(1, Intrinsics.Kotlin::class.java, "playArchive", "TalleVoApp\$playArchive(Lcom/tallevo/app/TvChannel;Lkotlinx/coroutines/CoroutineScope;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Lcom/tallevo/app/NorApi;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Lcom/tallevo/app/TvProgram;)V", 0), Function1<TvProgram, Unit> {
    override fun invoke(program: TvProgram) {
        // The program comes last, matching the trailing TvProgram parameter in the descriptor.
        playArchive(this.activeChannel, this.scope, this.selectedPlaylistDelegate, this.tokenDelegate, this.api, this.archiveUrlDelegate, this.archiveProgramDelegate, this.errorDelegate, program)
    }
}
