package com.tallevo.app

import android.view.KeyEvent

// The colour keys of a TV remote as Android key codes, matched against KeyEvent.getKeyCode().
internal val RED_KEYS = setOf(KeyEvent.KEYCODE_PROG_RED)
internal val GREEN_KEYS = setOf(KeyEvent.KEYCODE_PROG_GREEN)
internal val YELLOW_KEYS = setOf(KeyEvent.KEYCODE_PROG_YELLOW)
internal val BLUE_KEYS = setOf(KeyEvent.KEYCODE_PROG_BLUE)
