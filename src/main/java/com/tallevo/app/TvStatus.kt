/*
 * Groups status values; payment URL, provider links and diagnostics default empty or off.
 */
package com.tallevo.app

data class TvStatus(
    val idleVideoUrl: String,
    val accessUntilMillis: Long,
    val appPaymentUrl: String = "",
    val providerLinks: List<ProviderLink> = emptyList(),
    val diagnostics: Boolean = false,
)
