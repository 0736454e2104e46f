package com.tallevo.app

import androidx.compose.runtime.Composable

/** The brand with the installed version, at the foot of the settings screen. */
@Composable
fun AboutBlock(version: String) {
    BrandHeader("Verzija $version")
}
