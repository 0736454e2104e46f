package com.tallevo.app

/**
 * Last stream failure of this run, kept in memory only: the problem, how many
 * occurred, and the channel and host involved.
 */
object PlaybackDiagnostics {
    @Volatile var lastProblem: StreamProblem? = null
    /**
     * Volatile makes writes visible across threads, but an increment is not atomic.
     */
    @Volatile var problemsThisRun: Int = 0
    @Volatile var lastChannel: String = ""
    @Volatile var lastHost: String = ""
}
