/*
 * Holds one log line: its text and a Long timestamp.
 */
package com.example.iksmonitor

internal data class LogEntry(
    val timestamp: Long,
    val text: String,
)
