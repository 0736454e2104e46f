/*
 * Holds two read-only string sets, ids and names, fixed at construction.
 */
package com.tallevo.app

class EpgWanted(
    val ids: Set<String>,
    val names: Set<String>,
)
