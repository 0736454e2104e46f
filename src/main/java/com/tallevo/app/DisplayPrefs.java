package com.tallevo.app;

import androidx.compose.runtime.AnchoredGroupPath;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.NeverEqualPolicy;

/**
 * One state shared by the whole process. It starts as true, and every reader sees the same
 * instance.
 */
public final class DisplayPrefs {
    public static final int $stable = 0;
    public static final DisplayPrefs INSTANCE = new DisplayPrefs();
    private static final MutableState<Boolean> showLogos = AnchoredGroupPath.mutableStateOf(Boolean.TRUE, NeverEqualPolicy.INSTANCE$3);

    private DisplayPrefs() {
    }

    public final MutableState<Boolean> getShowLogos() {
        return showLogos;
    }
}
