@file:JvmName("MainActivityKt")
@file:JvmMultifileClass

package com.tallevo.app

import androidx.compose.ui.graphics.Color

/**
 * Values are 0xAARRGGBB; the leading FF keeps every color fully opaque.
 */
val Ink = Color(0xFF10151D)
val Panel = Color(0xFF171E29)
val PanelRaised = Color(0xFF202B38)
val Paper = Color(0xFFF3F5F8)
val Muted = Color(0xFFACB7C3)
val Lime = Color(0xFFD4EE72)
val Blue = Color(0xFF91B7FF)
