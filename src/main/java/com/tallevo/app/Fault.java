package com.tallevo.app;

import kotlin.enums.EnumEntries;

/**
 * Names where a problem lies, from none through provider, network and device to unknown. Each
 * constant carries a display label, and getEntries returns the constants in declaration order.
 */
public enum Fault {
    NONE("Sve radi"),
    PROVIDER("Provajder"),
    NETWORK("Mre\u017ea / internet"),
    DEVICE("Ure\u0111aj (TV)"),
    UNKNOWN("Nepoznato");

    private static final EnumEntries $ENTRIES = kotlin.enums.EnumEntriesKt.enumEntries(values());
    private final String label;

    public static EnumEntries<Fault> getEntries() {
        return $ENTRIES;
    }

    private Fault(String label) {
        this.label = label;
    }

    public final String getLabel() {
        return this.label;
    }
}
