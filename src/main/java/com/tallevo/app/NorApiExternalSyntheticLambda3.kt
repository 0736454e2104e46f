/*
 * Bundles three one-argument callbacks that each carry three captured values, f$0 to f$2. The id
 * chooses the body, whose argument is a JsonObject, a LazyListScope or a String.
 */
package com.tallevo.app

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

class `NorApi$$ExternalSyntheticLambda3`(
    @JvmField val `f$0`: Any?,
    @JvmField val `f$1`: Any?,
    @JvmField val `f$2`: Any?,
    classId: Int
) : Function1<Any?, Any?> {

    @JvmField
    val `$r8$classId`: Int = classId

    /**
     * This constructor fixes the id at 1 and stores the function in f$1 and the map in f$2, the
     * reverse of its parameter order; branch 1 reads them back in that swapped layout.
     */
    constructor(list: List<*>, map: Map<*, *>, function: Function1<*, *>) : this(list, function, map, 1)

    // Dispatches to the lambda body selected by the class id.
    override fun invoke(obj: Any?): Any? {
        return when (`$r8$classId`) {
            0 -> NorApi.`$r8$lambda$xMN3_2NnVqZhMFrnkc_b8Qo6PBo`(`f$0` as NorApi, `f$1` as TvSource, `f$2` as Map<*, *>, obj as JsonObject)
            1 -> MainActivityKt.`$r8$lambda$YQO2oZHPRLTtRJFc_yWB2RzVQno`(`f$0` as List<*>, `f$2` as Map<*, *>, `f$1` as Function1<*, *>, obj as LazyListScope)
            else -> MainActivityKt.`$r8$lambda$s32trC_5MVxzSXEfbjDrt9YyUuc`(`f$0` as MutableState<*>, `f$1` as MutableState<*>, `f$2` as MutableState<*>, obj as String)
        }
    }
}
