/*
 * Holds one device's name, readings, server status and last time, all as strings.
 */
package com.example.iksmonitor

internal data class DeviceTransmitStatus(
    val bleName: String,
    val batt: String,
    val hx711: String,
    val serverStatus: String,
    val lastTime: String,
)
