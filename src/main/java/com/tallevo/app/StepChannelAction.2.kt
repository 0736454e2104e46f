package com.tallevo.app

import androidx.compose.runtime.MutableState
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

/**
 * Wraps stepChannel as a callback that takes the step; arity 1 matches Function1<Int, Unit>. The
 * active channel and shown list are fixed at construction, so a new instance is needed when they
 * change.
 */
internal class StepChannelAction(private val activeChannel: TvChannel, private val shownChannels: List<TvChannel>, private val favoritesState: FavoritesState, private val selectedGroupDelegate: MutableState<String?>, private val archiveOnlyDelegate: MutableState<Boolean>, private val searchQueryDelegate: MutableState<String?>, private val previewChannelDelegate: MutableState<TvChannel?>, private val playingDelegate: MutableState<TvChannel?>) : FunctionReferenceImpl(1, Intrinsics.Kotlin::class.java, "stepChannel", "TalleVoApp\$stepChannel(Lcom/tallevo/app/TvChannel;Ljava/util/List;Lcom/tallevo/app/FavoritesState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;I)V", 0), Function1<Int, Unit> {
    override fun invoke(step: Int) {
        stepChannel(this.activeChannel, this.shownChannels, this.favoritesState, this.selectedGroupDelegate, this.archiveOnlyDelegate, this.searchQueryDelegate, this.previewChannelDelegate, this.playingDelegate, step)
    }
}
