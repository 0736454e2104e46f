/*
 * Carries a notice's title and message plus a nullable payUrl.
 */
package com.tallevo.app

data class NoticeData(val title: String, val message: String, val payUrl: String?)
