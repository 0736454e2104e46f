package com.tallevo.app;

import kotlin.enums.EnumEntries;

/**
 * Three content kinds. getEntries returns them in declaration order from a list that is built
 * once.
 */
public enum TvContentKind {
    LIVE,
    MOVIES,
    SERIES;

    private static final EnumEntries $ENTRIES = kotlin.enums.EnumEntriesKt.enumEntries(values());

    public static EnumEntries<TvContentKind> getEntries() {
        return $ENTRIES;
    }
}
