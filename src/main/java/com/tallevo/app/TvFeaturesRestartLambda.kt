/*
 * Holds the arguments of one composable call and replays it when invoked with a composer and
 * flags. The kind value routes the call to noticeCard, tvConfirmButtons or tvChannelItem.
 */
package com.tallevo.app

import androidx.compose.ui.Modifier
import androidx.compose.runtime.Composer

/** Re-runs one of the TvFeatures composables on recomposition; [kind] selects which one. */
class TvFeaturesRestartLambda(
    private val first: Any?,
    private val second: Any?,
    private val modifier: Modifier,
    private val changed: Int,
    private val defaults: Int,
    private val kind: Int,
) : (Composer, Int) -> Any? {

    /**
     * Stores otherAction as first and action as second, with kind fixed at 1.
     */
    constructor(
        action: () -> Unit,
        otherAction: () -> Unit,
        modifier: Modifier,
        changed: Int,
        defaults: Int,
    ) : this(otherAction, action, modifier, changed, defaults, 1)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(composer: Composer, flags: Int): Any? {
        return when (kind) {
            0 -> noticeCard(first as NoticeData, second as () -> Unit, modifier, changed, defaults, composer, flags)
            // Passes second before first, which undoes the constructor's swap so tvConfirmButtons
            // gets the actions in their original order. Any kind other than 0 or 1 falls through
            // to tvChannelItem.
            1 -> tvConfirmButtons(second as () -> Unit, first as () -> Unit, modifier, changed, defaults, composer, flags)
            else -> tvChannelItem(first as TvChannel, second as List<*>, modifier, changed, defaults, composer, flags)
        }
    }
}
