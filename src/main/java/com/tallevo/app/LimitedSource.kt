package com.tallevo.app

import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource

/**
 * Counts the bytes read from a provider stream and throws ApiFailure once the list grows past
 * 150 MB, so an oversized response cannot exhaust memory.
 */
class LimitedSource(source: BufferedSource) : ForwardingSource(source) {
    var total = 0L

    override fun read(sink: Buffer, byteCount: Long): Long {
        val read = super.read(sink, byteCount)
        // End of stream returns -1, so only positive reads add to the total.
        if (read > 0) {
            total += read
            // Bytes from this read are already in sink when the failure is thrown.
            if (total > MaxListBytes) throw ApiFailure("Lista je veća od dozvoljenih 150 MB.")
        }
        return read
    }
}
