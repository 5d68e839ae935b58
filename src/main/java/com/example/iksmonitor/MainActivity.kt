package com.example.iksmonitor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Shows three strings as fixed-proportion columns.
 */
@Composable
private fun MonitorRow(
    value1: String,
    value2: String,
    value3: String
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 5.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Weights 0.34 + 0.33 + 0.33 sum to 1, so the three columns split the full row width with
        // the first slightly wider.
        Text(value1, modifier = Modifier.weight(0.34f), style = MaterialTheme.typography.bodyLarge)
        Text(value2, modifier = Modifier.weight(0.33f), style = MaterialTheme.typography.bodyLarge)
        Text(value3, modifier = Modifier.weight(0.33f), style = MaterialTheme.typography.bodyLarge)
    }
}

/**
 * Renders one device as a name/status header over a detail line.
 */
@Composable
private fun DeviceStatusRow(device: DeviceTransmitStatus) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Weight 1 lets the name take all width left after the status text, pushing the status
            // to the row's end.
            Text(device.bleName, modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
            Text(device.serverStatus, style = MaterialTheme.typography.bodyMedium)
        }
        Spacer(Modifier.height(4.dp))
        // Values are interpolated as-is; an empty field still prints its Korean label followed by
        // nothing.
        Text(
            "시간 ${device.lastTime}  ·  배터리 ${device.batt}  ·  HX711 ${device.hx711}",
            style = MaterialTheme.typography.bodySmall
        )
    }
}
