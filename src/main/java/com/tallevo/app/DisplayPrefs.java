/*
 * Holds one app-wide observable flag that controls whether logos are shown. Composables that read
 * it recompose when it is set.
 */
package com.tallevo.app;

import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.SnapshotStateKt;

public final class DisplayPrefs {
    public static final int $stable = 0;
    public static final DisplayPrefs INSTANCE = new DisplayPrefs();
    /**
     * Starts true. Under neverEqualPolicy every assignment counts as a change, even one that sets
     * the same value.
     */
    public static final MutableState<Boolean> showLogos = SnapshotStateKt.mutableStateOf(Boolean.TRUE, SnapshotStateKt.neverEqualPolicy());

    private DisplayPrefs() {
    }

    public final MutableState<Boolean> getShowLogos() {
        return showLogos;
    }
}
