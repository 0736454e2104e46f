package com.tallevo.app

/**
 * Why playback is failing, and where the fault lies.
 */
data class StreamProblem(
    val fault: Fault,
    val reason: String,
    val detail: String,
    val httpStatus: Int?,
    val errorCode: String,
    val atMillis: Long = System.currentTimeMillis(),
)
