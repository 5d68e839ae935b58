/*
 * Runs the monitor screen as a Compose UI whose fields are snapshot state, so any change made by a
 * broadcast or a button redraws it. The start button asks for the permissions that fit the SDK
 * level and then starts BleCollectorService; the stop button stops it directly. While the activity
 * is started, a non-exported receiver passes each ACTION_STATUS broadcast to handleStatus, which
 * updates the status line, log, latest reading, per-meter table and scan list. The command field
 * is checked against the CommandSettings range before it is saved.
 */
package com.example.iksmonitor

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The monitor screen: starts and stops BleCollectorService and shows what it broadcasts while the
 * screen is visible.
 */
class MainActivity : ComponentActivity() {
    /**
     * One entry of the found-device list; name and address fall back to "-" and rssi to 0 when the
     * broadcast lacks them.
     */
    private data class ScanDevice(val name: String, val address: String, val rssi: Int)

    /**
     * Shown until the first status broadcast replaces it.
     */
    private var status by mutableStateOf("대기 중")
    /**
     * Set from PhoneId in onCreate, then replaced by any status broadcast that carries
     * EXTRA_PHONE.
     */
    private var phoneId by mutableStateOf("-")
    /**
     * Battery, MVAL and HX711 of the latest reading from any meter, in that order; MVAL and HX711
     * become "-" when a reading lacks them.
     */
    private var latestReading by mutableStateOf(Triple("-", "-", "-"))
    /**
     * Keyed by BLE name, so a later reading from the same meter replaces its row instead of adding
     * another.
     */
    private val devices = mutableStateMapOf<String, DeviceTransmitStatus>()
    /**
     * Emptied at each scan start; every device broadcast appends one entry.
     */
    private val scanDevices = mutableStateListOf<ScanDevice>()
    private val logs = mutableStateListOf<LogEntry>()
    /**
     * Seeded from the saved command in onCreate and rewritten to the parsed number after a
     * successful save.
     */
    private var commandText by mutableStateOf("")
    /**
     * Result of the last save attempt; an empty value hides the message line.
     */
    private var commandMessage by mutableStateOf("")

    /**
     * The service is started whatever the answer; without Bluetooth permissions it reports that
     * itself.
     */
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            BleCollectorService.startService(this)
        }

    /**
     * Registered without a handler, so onReceive runs on the main thread and may update the
     * Compose state directly.
     */
    private val statusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            handleStatus(intent)
        }
    }

    /**
     * Reads the phone ID and saved command before setContent, so the first composition already
     * shows them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        phoneId = PhoneId.get(this)
        commandText = CommandSettings.get(this).toString()
        setContent {
            MaterialTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    MonitorScreen()
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Registration in onStart and removal in onStop mean broadcasts sent while the activity is
        // stopped never reach handleStatus; NOT_EXPORTED keeps other apps from delivering to this
        // receiver.
        ContextCompat.registerReceiver(
            this,
            statusReceiver,
            IntentFilter(BleCollectorService.ACTION_STATUS),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    override fun onStop() {
        // Unregisters before super.onStop, pairing with the single registration in onStart.
        unregisterReceiver(statusReceiver)
        super.onStop()
    }

    /**
     * On S and later the request holds BLUETOOTH_SCAN and BLUETOOTH_CONNECT, earlier devices get
     * ACCESS_FINE_LOCATION instead, and TIRAMISU and later add POST_NOTIFICATIONS; for example a
     * TIRAMISU device is asked for scan, connect and notifications.
     */
    private fun requestPermissionsAndStart() {
        val permissions = mutableListOf<String>()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissions += Manifest.permission.BLUETOOTH_SCAN
            permissions += Manifest.permission.BLUETOOTH_CONNECT
        } else {
            permissions += Manifest.permission.ACCESS_FINE_LOCATION
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions += Manifest.permission.POST_NOTIFICATIONS
        }
        // The launcher was registered when the activity was constructed, as the Activity Result
        // API requires; its callback starts the service.
        permissionLauncher.launch(permissions.toTypedArray())
    }

    /**
     * Trims before parsing, so " 42 " is accepted; non-numbers and out-of-range values only set
     * the error message and leave the stored setting unchanged.
     */
    private fun saveCommand(text: String) {
        val value = text.trim().toIntOrNull()
        if (value == null || value !in CommandSettings.MIN_VALUE..CommandSettings.MAX_VALUE) {
            commandMessage = "명령 값은 ${CommandSettings.MIN_VALUE}~${CommandSettings.MAX_VALUE} 사이의 숫자여야 합니다."
            return
        }
        CommandSettings.set(this, value)
        // Writing back the parsed number normalises the field, e.g. "007" becomes "7".
        commandText = value.toString()
        commandMessage = "명령 값 저장: ${CommandSettings.formatCommand(value)}"
    }

    /**
     * Scan broadcasts fill the device list; every other broadcast is a status, and one that
     * carries a battery value is a reading of the meter it names.
     */
    private fun handleStatus(intent: Intent) {
        // A missing or unknown scan-event extra matches neither branch and falls through to status
        // handling.
        when (intent.getStringExtra(BleCollectorService.EXTRA_SCAN_EVENT)) {
            BleCollectorService.SCAN_EVENT_STARTED -> {
                scanDevices.clear()
                return
            }

            BleCollectorService.SCAN_EVENT_DEVICE -> {
                scanDevices += ScanDevice(
                    name = intent.getStringExtra(BleCollectorService.EXTRA_SCAN_NAME) ?: "-",
                    address = intent.getStringExtra(BleCollectorService.EXTRA_SCAN_ADDRESS) ?: "-",
                    rssi = intent.getIntExtra(BleCollectorService.EXTRA_SCAN_RSSI, 0)
                )
                return
            }
        }

        // Broadcasts with neither a scan event nor status text are ignored.
        val text = intent.getStringExtra(BleCollectorService.EXTRA_STATUS) ?: return
        val now = System.currentTimeMillis()
        status = text
        // Inserting at index 0 keeps the newest entry at the top of the log.
        logs.add(0, LogEntry(now, text))
        intent.getStringExtra(BleCollectorService.EXTRA_PHONE)?.let { phoneId = it }

        val bleName = intent.getStringExtra(BleCollectorService.EXTRA_BLE_NAME)
        // Without a battery value the broadcast counts as status only: status and log change, but
        // the reading and device table stay as they were.
        val batt = intent.getStringExtra(BleCollectorService.EXTRA_BATT) ?: return
        val mval = intent.getStringExtra(BleCollectorService.EXTRA_MVAL) ?: "-"
        val hx711 = intent.getStringExtra(BleCollectorService.EXTRA_HX711) ?: "-"
        // Follows whichever meter reported last, even when the reading carries no BLE name.
        latestReading = Triple(batt, mval, hx711)
        // Only named readings enter the per-meter table; lastTime is when the broadcast arrived on
        // this phone, not a time from the meter.
        if (bleName != null) {
            devices[bleName] = DeviceTransmitStatus(
                bleName = bleName,
                batt = batt,
                hx711 = hx711,
                serverStatus = intent.getStringExtra(BleCollectorService.EXTRA_SERVER) ?: "-",
                lastTime = formatTime(now)
            )
        }
    }

    /**
     * HH gives 24-hour time, so an arrival at five past one in the afternoon reads 13:05:00-style
     * as 13:05:09 with its seconds.
     */
    private fun formatTime(millis: Long): String =
        SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date(millis))

    /**
     * Reads the state fields above, so Compose redraws it whenever one changes; everything sits in
     * one scrolling column.
     */
    @Composable
    private fun MonitorScreen() {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp)
        ) {
            Text("IKS 소변량 모니터", style = MaterialTheme.typography.titleLarge)
            Text("상태: $status", style = MaterialTheme.typography.bodyLarge)
            Text("휴대폰 ID: $phoneId", style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(8.dp))

            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = commandText,
                    onValueChange = { commandText = it },
                    label = { Text("명령 값 (${CommandSettings.MIN_VALUE}~${CommandSettings.MAX_VALUE})") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier.weight(1f)
                )
                Button(onClick = { saveCommand(commandText) }, modifier = Modifier.padding(start = 8.dp)) {
                    Text("저장")
                }
            }
            // The preset goes through saveCommand like typed text, so it is range-checked and also
            // rewrites the field.
            OutlinedButton(onClick = { saveCommand(CommandSettings.TEN_MINUTE_VALUE.toString()) }) {
                Text("10분 (${CommandSettings.TEN_MINUTE_VALUE})")
            }
            if (commandMessage.isNotEmpty()) {
                Text(commandMessage, style = MaterialTheme.typography.bodySmall)
            }
            Spacer(Modifier.height(8.dp))

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = { requestPermissionsAndStart() }) { Text("시작") }
                OutlinedButton(onClick = { BleCollectorService.stopService(this@MainActivity) }) { Text("중지") }
            }
            Spacer(Modifier.height(16.dp))

            Text("최근 측정값", style = MaterialTheme.typography.titleMedium)
            MonitorRow("배터리", "MVAL", "HX711")
            MonitorRow(latestReading.first, latestReading.second, latestReading.third)
            Spacer(Modifier.height(16.dp))

            Text("측정기", style = MaterialTheme.typography.titleMedium)
            // Sorting by BLE name on each composition keeps rows in a fixed order whatever order
            // readings arrive in.
            devices.values.sortedBy { it.bleName }.forEach { DeviceStatusRow(it) }
            Spacer(Modifier.height(16.dp))

            Text("검색된 장치", style = MaterialTheme.typography.titleMedium)
            scanDevices.forEach { device ->
                Text("${device.name}  ${device.address}  RSSI ${device.rssi}", style = MaterialTheme.typography.bodySmall)
            }
            Spacer(Modifier.height(16.dp))

            Text("로그", style = MaterialTheme.typography.titleMedium)
            // Timestamps are formatted at draw time; the list is newest first.
            logs.forEach { entry ->
                Text("${formatTime(entry.timestamp)}  ${entry.text}", style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/**
 * Three columns weighted 0.34, 0.33 and 0.33 split the row width about evenly; used for both the
 * header row and the values.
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
        Text(value1, modifier = Modifier.weight(0.34f), style = MaterialTheme.typography.bodyLarge)
        Text(value2, modifier = Modifier.weight(0.33f), style = MaterialTheme.typography.bodyLarge)
        Text(value3, modifier = Modifier.weight(0.33f), style = MaterialTheme.typography.bodyLarge)
    }
}

/**
 * Name takes the spare width with the server status after it; time, battery and HX711 sit on the
 * line below.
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
            Text(device.bleName, modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
            Text(device.serverStatus, style = MaterialTheme.typography.bodyMedium)
        }
        Spacer(Modifier.height(4.dp))
        Text(
            "시간 ${device.lastTime}  ·  배터리 ${device.batt}  ·  HX711 ${device.hx711}",
            style = MaterialTheme.typography.bodySmall
        )
    }
}
