package com.tallevo.app

/** Metapodaci o filmu/seriji. */
data class ItemInfo(
    val plot: String?,
    val year: String?,
    val rating: String?,
    val genre: String?,
    val duration: String?,
    val cover: String?,
)
