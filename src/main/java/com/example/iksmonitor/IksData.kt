/*
 * Holds one packet's parsed numbers, device and phone identifiers, and full packet text.
 */
package com.example.iksmonitor

data class IksData(
    val batt: Int,
    val mval: Int,
    val hx711: Long,
    val bleNumber: String,
    val phoneId: String,
    val rawData: String,
)
