package com.tallevo.app

import androidx.compose.runtime.MutableState
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

/**
 * Wraps jumpToNumber as a callback that takes the channel number. The shown list is the one
 * captured at construction.
 */
internal class JumpToNumberAction(private val shownChannels: List<TvChannel>, private val previousChannelDelegate: MutableState<TvChannel?>, private val previewChannelDelegate: MutableState<TvChannel?>, private val playingDelegate: MutableState<TvChannel?>, private val selectedGroupDelegate: MutableState<String?>, private val archiveOnlyDelegate: MutableState<Boolean>) : FunctionReferenceImpl(1, Intrinsics.Kotlin::class.java, "jumpToNumber", "TalleVoApp\$jumpToNumber(Ljava/util/List;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;I)V", 0), Function1<Int, Unit> {
    override fun invoke(number: Int) {
        jumpToNumber(this.shownChannels, this.previousChannelDelegate, this.previewChannelDelegate, this.playingDelegate, this.selectedGroupDelegate, this.archiveOnlyDelegate, number)
    }
}
