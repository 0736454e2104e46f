package com.tallevo.app

/** Matches a server host that is [host] itself or one of its subdomains. */
data class ProviderLink(val name: String, val host: String, val url: String) {
    /**
     * With host example.com, tv.example.com matches but badexample.com does not. A null host never
     * matches.
     */
    fun matches(serverHost: String?): Boolean =
        serverHost != null && (serverHost == host || serverHost.endsWith(".$host"))
}
