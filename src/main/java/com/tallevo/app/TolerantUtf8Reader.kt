package com.tallevo.app

import java.io.InputStream
import java.io.Reader

/**
 * A UTF-8 Reader that never fails on malformed input: a byte that does not
 * start a valid sequence is passed through as the char with the same value.
 * Once a call has produced output it returns instead of blocking for more
 * bytes.
 */
internal class TolerantUtf8Reader(private val input: InputStream) : Reader() {
    private var pendingLow = -1 // second half of a surrogate pair, carried across read() calls

    override fun read(buffer: CharArray, off: Int, len: Int): Int {
        if (len == 0) return 0
        var written = 0
        while (written < len) {
            if (pendingLow >= 0) {
                buffer[off + written++] = pendingLow.toChar()
                pendingLow = -1
                continue
            }
            // Only block for a byte if this call hasn't produced output yet;
            // otherwise stop once the underlying stream has nothing
            // immediately available.
            if (written > 0 && input.available() == 0) break
            val b = input.read()
            // End of stream returns the chars decoded so far. -1 only when this call produced
            // nothing.
            if (b < 0) return if (written == 0) -1 else written
            val cp = when {
                b < 0x80 -> b
                // C0 and C1 are excluded because they could only start overlong forms. Like other
                // invalid leads, they pass through as chars.
                b in 0xC2..0xDF -> continuation(b and 0x1F, 1, b)
                b in 0xE0..0xEF -> continuation(b and 0x0F, 2, b)
                b in 0xF0..0xF4 -> continuation(b and 0x07, 3, b)
                else -> b // stray continuation byte or invalid lead byte, passed through as is
            }
            // Example: U+1F600 gives c = 0xF600, high 0xD83D, low 0xDE00. The low half waits in
            // pendingLow if len is used up.
            if (cp > 0xFFFF) {
                val c = cp - 0x10000
                buffer[off + written++] = (0xD800 + (c shr 10)).toChar()
                pendingLow = 0xDC00 + (c and 0x3FF)
            } else {
                buffer[off + written++] = cp.toChar()
            }
        }
        return written
    }

    /** Reads [n] continuation bytes (top bits 10) and returns the decoded
     *  code point. If any byte isn't a valid continuation, or the code
     *  point passes U+10FFFF, the stream is reset to just after the lead
     *  byte and [lead] itself is returned. */
    private fun continuation(initialBits: Int, n: Int, lead: Int): Int {
        var cp = initialBits
        // Needs an input that supports mark/reset. The readlimit n covers exactly the continuation
        // bytes read here.
        input.mark(n)
        for (i in 0 until n) {
            val b = input.read()
            if (b < 0 || (b and 0xC0) != 0x80) {
                // The bytes after the lead are decoded again on their own, so one bad sequence
                // costs only its lead byte.
                input.reset() // push the read bytes back for the next call
                return lead
            }
            cp = (cp shl 6) or (b and 0x3F)
        }
        // F4 90 and above would pass U+10FFFF, which no surrogate pair can hold.
        if (cp > 0x10FFFF) { input.reset(); return lead }
        return cp
    }

    override fun close() = input.close()
}
