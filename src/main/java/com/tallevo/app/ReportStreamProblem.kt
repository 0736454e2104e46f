package com.tallevo.app

internal suspend fun reportStreamProblem(
    api: NorApi,
    activeToken: String,
    problem: StreamProblem,
    channel: TvChannel?,
    url: String
) {
    // Any failure, including one from safeHost or streamFormat, is swallowed, and the caller never
    // sees it.
    runCatching {
        val name = channel?.name ?: ""
        val host = safeHost(url)
        val format = streamFormat(url, channel)
        api.reportProblem(
            activeToken,
            problem,
            name,
            host,
            format
        )
    }
}
