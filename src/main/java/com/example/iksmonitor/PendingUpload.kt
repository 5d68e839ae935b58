/*
 * Holds one meter reading with phone, raw data, receive time and attempt count.
 */
package com.example.iksmonitor

data class PendingUpload(
    val id: String,
    val batt: Int,
    val mval: Int,
    val hx711: Long,
    val bleNumber: String,
    val phoneId: String,
    val rawData: String,
    val receivedAtMillis: Long,
    val attemptCount: Int
)
