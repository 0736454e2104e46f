/*
 * Panel row with label, checked/header flags and an optional callback.
 */
package com.tallevo.app

data class PanelItem(
    val label: String,
    val checked: Boolean = false,
    val header: Boolean = false,
    val action: (() -> Unit)? = null
)
