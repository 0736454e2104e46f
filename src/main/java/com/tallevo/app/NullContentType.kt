/*
 * A content-type function that returns null for every item, shared through one instance.
 */
package com.tallevo.app

public class NullContentType : (Any?) -> Nothing? {
    public override operator fun invoke(p: Any?): Nothing? {
        return null
    }

    public companion object {
        @JvmField
        public val INSTANCE: NullContentType = NullContentType()
    }
}
