/*
 * Describes a source of kind, URL or text; isXtream holds only when kind is exactly xtream.
 */
package com.tallevo.app

data class TvSource(
    val kind: String,
    val url: String? = null,
    val text: String? = null,
    val host: String = "",
    val user: String = "",
    val pass: String = "",
) {
    val isXtream: Boolean get() = kind == "xtream"
}
