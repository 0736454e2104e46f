/*
 * Groups a pairing's id, poll token, code and pair URL strings.
 */
package com.tallevo.app

data class Pairing(val pairingId: String, val pollToken: String, val code: String, val pairUrl: String)
