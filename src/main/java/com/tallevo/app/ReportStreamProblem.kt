/*
 * Reports a stream problem with the channel name (empty without a channel), URL host and format,
 * and runCatching swallows any failure.
 */
package com.tallevo.app

internal suspend fun NorApi.reportStreamProblem(
    activeToken: String,
    problem: StreamProblem,
    channel: TvChannel?,
    url: String
) {
    runCatching {
        val name = channel?.name ?: ""
        val host = safeHost(url)
        val format = streamFormat(url, channel)
        reportProblem(
            activeToken,
            problem,
            name,
            host,
            format
        )
    }
}
