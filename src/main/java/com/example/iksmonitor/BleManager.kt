/*
 * Runs a repeating Bluetooth LE loop. It scans for a device whose name starts with the prefix,
 * connects to it, turns on notifications, writes one command and waits for a single 20-byte reply,
 * then hands the parsed result to the listener, disconnects and scans again. Control passes from
 * startScan through the scan callback to connectDevice, then through the GATT callbacks in a fixed
 * order: connection, service discovery, descriptor write, command write, notification. All timers
 * run on one main-thread Handler and are kept in fields so they can be cancelled, and the
 * connection, receive and disconnect stages share one timeout slot. Every failure path ends in
 * restartAfterError, which tears the connection down and schedules a new scan for as long as
 * autoScanEnabled stays set.
 */
package com.example.iksmonitor

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import java.util.UUID

class BleManager(private val context: Context) {
    /**
     * Events the manager reports. The four methods with empty default bodies are optional, while
     * onLog, onDeviceFound and onDataReceived must be implemented.
     */
    interface Listener {
        fun onStatusChanged(status: String) {}
        fun onLog(message: String)
        /**
         * Raised at each scan start, scan timeout, scan callback and GATT callback, so a listener
         * can track when the manager last did anything.
         */
        fun onActivity() {}
        fun onScanCycleStarted() {}
        /**
         * Reported for every scan result that has a usable name, including devices that do not
         * match the prefix. onDeviceFound fires only for the device that is taken.
         */
        fun onScanDeviceFound(deviceName: String, address: String, rssi: Int) {}
        fun onDeviceFound(deviceName: String)
        fun onDataReceived(data: IksData)
    }

    companion object {
        /**
         * A scan lasts 10 000 ms. When nothing matches, the next scan starts 5 000 ms later, so an
         * empty cycle takes about 15 s.
         */
        private const val SCAN_DURATION_MS = 10_000L
        private const val EMPTY_SCAN_RETRY_DELAY_MS = 5_000L

        /**
         * The command goes out 500 ms after notifications are on, and the reply is awaited for up
         * to 10 000 ms.
         */
        private const val COMMAND_DELAY_MS = 500L
        private const val RECEIVE_TIMEOUT_MS = 10_000L
        /**
         * Zero makes scheduleScanRestart post the restart at once instead of delaying it.
         */
        private const val DATA_RESTART_DELAY_MS = 0L
        /**
         * Limits each of the connect, discovery and descriptor-write steps separately, because the
         * timeout is re-armed before each one.
         */
        private const val CONNECTION_TIMEOUT_MS = 15_000L
        private const val ERROR_RESTART_DELAY_MS = 500L
        /**
         * A connection failing with status 133 waits 1 000 ms before rescanning, and any other
         * failing status waits 500 ms.
         */
        private const val GATT_133_RESTART_DELAY_MS = 1_000L

        /**
         * Matched without regard to case, so "iks_7" qualifies and "XIKS_7" does not.
         */
        private const val DEVICE_PREFIX = "IKS_"

        /**
         * Holds both the write and the notify characteristic. enableNotification and sendCommand
         * each look it up again from the GATT.
         */
        private val SERVICE_UUID: UUID = UUID.fromString(
            "6e400001-b5a3-f393-e0a9-e50e24dcca9e"
        )

        private val WRITE_UUID: UUID = UUID.fromString(
            "6e400002-b5a3-f393-e0a9-e50e24dcca9e"
        )

        private val NOTIFY_UUID: UUID = UUID.fromString(
            "6e400003-b5a3-f393-e0a9-e50e24dcca9e"
        )

        /**
         * The descriptor on the notify characteristic that enableNotification writes with
         * ENABLE_NOTIFICATION_VALUE. onDescriptorWrite ignores writes to any other descriptor.
         */
        private val CCCD_UUID: UUID = UUID.fromString(
            "00002902-0000-1000-8000-00805f9b34fb"
        )
    }

    /**
     * Every timer and restart is posted here. The runnables are held in fields so removeCallbacks
     * can remove them by identity.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private val bluetoothManager =
        context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager

    /**
     * Every call goes through ?., so events raised before setListener is called are dropped.
     */
    private var listener: Listener? = null

    /**
     * The connection in progress. Each GATT callback compares its gatt with this field and ignores
     * or closes any other one, so callbacks from an earlier connection cannot drive the loop.
     */
    private var bluetoothGatt: BluetoothGatt? = null

    /**
     * Set by startScan and cleared only by stopScan and close. scheduleScanRestart does nothing
     * while it is false, which is what ends the loop.
     */
    private var autoScanEnabled = false

    private var isScanning = false

    /**
     * Set when a matching device is taken and held until clearConnectionState. While it is set,
     * later scan results, scan timeouts and scan restarts all back off.
     */
    private var isConnecting = false

    private var currentDeviceName = ""

    private var currentDeviceAddress = ""

    /**
     * Holds the text of the last command written, so the write callbacks can name it in their
     * logs.
     */
    private var lastSentCommand = "C300"

    private var pendingCommandRunnable: Runnable? = null

    /**
     * One slot shared by the connection, receive and disconnect timeouts. Arming any of them
     * cancels whichever one was pending.
     */
    private var pendingTimeoutRunnable: Runnable? = null

    private fun getBluetoothAdapter(): BluetoothAdapter? {
        return bluetoothManager.adapter
    }

    private fun getBluetoothScanner(): BluetoothLeScanner? {
        return getBluetoothAdapter()?.bluetoothLeScanner
    }

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    /**
     * Public entry to the loop. Each failed precondition logs a message and retries after 5 s, or
     * after 10 s when the device has no adapter. On success it starts an unfiltered low-latency
     * scan and arms scanTimeoutRunnable to end that scan after 10 s.
     */
    @SuppressLint("MissingPermission")
    fun startScan() {
        autoScanEnabled = true

        // Drops any queued restart, so a direct call and a pending restart cannot both start a
        // scan.
        mainHandler.removeCallbacks(restartScanRunnable)

        // autoScanEnabled stays set even when this returns early, so the loop resumes once the
        // connection ends. A connection left with neither timeout nor command, as stopScan leaves
        // one, gets its timeout again so that it does end.
        if (isConnecting || isScanning) {
            if (isConnecting && pendingTimeoutRunnable == null && pendingCommandRunnable == null) {
                scheduleConnectionTimeout(bluetoothGatt)
            }
            return
        }

        if (!hasScanPermission()) {
            listener?.onLog("BLE 검색 권한이 없습니다.")

            scheduleScanRestart(EMPTY_SCAN_RETRY_DELAY_MS)

            return
        }

        val adapter = getBluetoothAdapter()

        if (adapter == null) {
            listener?.onLog("Bluetooth를 지원하지 않는 기기입니다.")

            scheduleScanRestart(10_000L)

            return
        }

        if (!adapter.isEnabled) {
            listener?.onLog("Bluetooth가 꺼져 있습니다.")

            scheduleScanRestart(EMPTY_SCAN_RETRY_DELAY_MS)

            return
        }

        val scanner = getBluetoothScanner()

        if (scanner == null) {
            listener?.onLog("BLE 스캐너를 사용할 수 없습니다.")

            scheduleScanRestart(EMPTY_SCAN_RETRY_DELAY_MS)

            return
        }

        // A report delay of 0 asks for each result as it is seen rather than in batches.
        val scanSettings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .setReportDelay(0)
            .build()

        try {
            // With no filters every advertisement reaches handleScanResult, and the names are
            // matched there.
            scanner.startScan(
                null,
                scanSettings,
                scanCallback
            )

            isScanning = true

            listener?.onActivity()

            listener?.onScanCycleStarted()

            listener?.onStatusChanged("BLE 검색 중")

            listener?.onLog("BLE 검색 시작")

            // Removed before it is posted again, so only one scan timeout is ever pending.
            mainHandler.removeCallbacks(scanTimeoutRunnable)

            mainHandler.postDelayed(
                scanTimeoutRunnable,
                SCAN_DURATION_MS
            )
        } catch (exception: SecurityException) {
            isScanning = false

            listener?.onLog(
                "BLE 검색 권한 오류: ${exception.message}"
            )

            scheduleScanRestart(EMPTY_SCAN_RETRY_DELAY_MS)
        } catch (exception: Exception) {
            isScanning = false

            listener?.onLog(
                "BLE 검색 시작 오류: ${exception.message}"
            )

            scheduleScanRestart(EMPTY_SCAN_RETRY_DELAY_MS)
        }
    }

    /**
     * Clears the loop flag, cancels every timer and stops a running scan, but it does not touch
     * bluetoothGatt. A connection in progress keeps receiving its callbacks, but with the flag
     * cleared none of them can restart scanning.
     */
    fun stopScan() {
        autoScanEnabled = false

        cancelAllPendingTasks()

        stopCurrentScan()

        listener?.onLog("BLE 자동 검색 중지")
    }

    @SuppressLint("MissingPermission")
    private fun stopCurrentScan() {
        mainHandler.removeCallbacks(scanTimeoutRunnable)

        if (!isScanning) {
            return
        }

        isScanning = false

        try {
            getBluetoothScanner()?.stopScan(scanCallback)
        } catch (e: Exception) {
        }
    }

    /**
     * Ends an empty scan only while the loop is on, a scan is running and no device has been
     * taken. If a device was taken, handleScanResult has already stopped the scan.
     */
    private val scanTimeoutRunnable = Runnable {
        if (!autoScanEnabled) {
            return@Runnable
        }

        if (!isScanning) {
            return@Runnable
        }

        if (isConnecting) {
            return@Runnable
        }

        stopCurrentScan()

        listener?.onActivity()
        listener?.onStatusChanged("BLE 검색 실패 · 5초 후 재검색")

        scheduleScanRestart(EMPTY_SCAN_RETRY_DELAY_MS)
    }

    /**
     * Replaces any earlier queued restart, so at most one restart is pending. A delay of 0 or less
     * posts it immediately.
     */
    private fun scheduleScanRestart(delayMillis: Long) {
        if (!autoScanEnabled) {
            return
        }

        mainHandler.removeCallbacks(restartScanRunnable)

        if (delayMillis <= 0L) {
            mainHandler.post(restartScanRunnable)
            return
        }

        mainHandler.postDelayed(
            restartScanRunnable,
            delayMillis
        )
    }

    /**
     * Checks the state again when it runs, because it may have been queued before a connection or
     * another scan began.
     */
    private val restartScanRunnable = Runnable {
        if (!autoScanEnabled) {
            return@Runnable
        }

        if (isConnecting || isScanning) {
            return@Runnable
        }

        startScan()
    }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(
            callbackType: Int,
            result: ScanResult
        ) {
            listener?.onActivity()
            handleScanResult(result)
        }

        override fun onBatchScanResults(results: MutableList<ScanResult>) {
            listener?.onActivity()
            for (result in results) {
                handleScanResult(result)

                // Stops at the first match, so only one device from a batch is connected to.
                if (isConnecting) {
                    break
                }
            }
        }

        // Clears both flags first. Because isScanning is already false, the stopCurrentScan below
        // only removes the scan timeout. Resource and registration errors back off for 30 s and
        // the rest for 5 s. For example, SCAN_FAILED_SCANNING_TOO_FREQUENTLY waits 30 000 ms,
        // while SCAN_FAILED_ALREADY_STARTED waits 5 000 ms.
        override fun onScanFailed(errorCode: Int) {
            isScanning = false
            isConnecting = false

            listener?.onActivity()

            val message = when (errorCode) {
                SCAN_FAILED_ALREADY_STARTED ->
                    "BLE 검색이 이미 실행 중입니다."

                SCAN_FAILED_APPLICATION_REGISTRATION_FAILED ->
                    "BLE 스캐너 등록 실패"

                SCAN_FAILED_INTERNAL_ERROR ->
                    "Android BLE 내부 오류"

                SCAN_FAILED_FEATURE_UNSUPPORTED ->
                    "BLE 검색 기능 미지원"

                SCAN_FAILED_OUT_OF_HARDWARE_RESOURCES ->
                    "BLE 하드웨어 리소스 부족"

                SCAN_FAILED_SCANNING_TOO_FREQUENTLY ->
                    "BLE 검색을 너무 자주 시작했습니다."

                else ->
                    "BLE 검색 오류: $errorCode"
            }

            listener?.onLog(message)

            stopCurrentScan()

            val restartDelay = when (errorCode) {
                SCAN_FAILED_APPLICATION_REGISTRATION_FAILED,
                SCAN_FAILED_INTERNAL_ERROR,
                SCAN_FAILED_OUT_OF_HARDWARE_RESOURCES,
                SCAN_FAILED_SCANNING_TOO_FREQUENTLY -> {
                    30_000L
                }

                else -> {
                    EMPTY_SCAN_RETRY_DELAY_MS
                }
            }

            scheduleScanRestart(restartDelay)
        }
    }

    /**
     * Picks a name, reports the device, and connects when the name has the prefix. The trimmed
     * advertised name is used if it is not blank; otherwise the trimmed system name is used. For
     * example, an advertised "  " with a system name of "IKS_A1 " gives "IKS_A1". When both are
     * blank or missing, the result is dropped without being reported.
     */
    @SuppressLint("MissingPermission")
    private fun handleScanResult(result: ScanResult) {
        if (!autoScanEnabled) {
            return
        }

        if (isConnecting) {
            return
        }

        val advertisedName = result.scanRecord?.deviceName

        val systemName = try {
            result.device.name
        } catch (e: SecurityException) {
            null
        }

        val deviceName = advertisedName
            ?.trim()
            ?.takeIf { name ->
                name.isNotEmpty()
            }
            ?: systemName
                ?.trim()
                ?.takeIf { name ->
                    name.isNotEmpty()
                }
            ?: return

        // Falls back to an empty string when reading the address is refused.
        val deviceAddress = try {
            result.device.address
        } catch (e: SecurityException) {
            ""
        }

        listener?.onScanDeviceFound(
            deviceName = deviceName,
            address = deviceAddress,
            rssi = result.rssi
        )

        if (!deviceName.startsWith(
                DEVICE_PREFIX,
                ignoreCase = true
            )
        ) {
            return
        }

        // Set before the scan is stopped, so further results and the scan timeout back off right
        // away.
        isConnecting = true

        currentDeviceName = deviceName
        currentDeviceAddress = deviceAddress

        mainHandler.removeCallbacks(restartScanRunnable)

        stopCurrentScan()

        listener?.onLog("IKS 장치 발견: $deviceName")

        listener?.onDeviceFound(deviceName)

        connectDevice(
            device = result.device,
            deviceName = deviceName
        )
    }

    /**
     * Closes any earlier connection first, then makes a direct LE connection with autoConnect off.
     * The 15 s timeout tears down an attempt that never reports a state change.
     */
    @SuppressLint("MissingPermission")
    private fun connectDevice(
        device: BluetoothDevice,
        deviceName: String
    ) {
        // Without the permission, no GATT is opened and recovery schedules a new scan.
        if (!hasConnectPermission()) {
            listener?.onLog("BLUETOOTH_CONNECT 권한이 없습니다.")
            restartAfterError(bluetoothGatt)
            return
        }

        forceCloseGatt(bluetoothGatt)

        listener?.onLog("$deviceName 연결 시도")

        try {
            bluetoothGatt = device.connectGatt(
                context,
                false,
                gattCallback,
                BluetoothDevice.TRANSPORT_LE
            )

            // connectGatt gives null when it can't connect, for example while Bluetooth is being
            // switched off; nothing would end such a connection, so it is recovered at once.
            if (bluetoothGatt == null) {
                restartAfterError(null)
                return
            }

            scheduleConnectionTimeout(bluetoothGatt)
        } catch (exception: Exception) {
            listener?.onLog(
                "BLE 연결 시작 오류: ${exception.message}"
            )

            restartAfterError(bluetoothGatt)
        }
    }

    /**
     * Steps of one connection. Each handler first checks that its gatt is the current one. It then
     * cancels or re-arms the shared timeout and either moves on to the next step or calls
     * restartAfterError.
     */
    private val gattCallback = object : BluetoothGattCallback() {
        @SuppressLint("MissingPermission")
        override fun onConnectionStateChange(
            gatt: BluetoothGatt,
            status: Int,
            newState: Int
        ) {
            listener?.onActivity()

            if (bluetoothGatt != gatt) {
                forceCloseGatt(gatt)
                return
            }

            // The status is checked before newState, so a failure reported together with any state
            // goes through restartAfterError. For example, status 133 leads to a rescan after 1
            // 000 ms and status 8 after 500 ms.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                val message = when (status) {
                    8 -> "BLE 연결 시간 초과"
                    133 -> "Android GATT 내부 오류"
                    147 -> "BLE 연결 혼잡"
                    else -> "BLE 연결 오류"
                }

                listener?.onLog("$message: status=$status")

                val restartDelay = if (status == 133) {
                    GATT_133_RESTART_DELAY_MS
                } else {
                    ERROR_RESTART_DELAY_MS
                }

                restartAfterError(
                    gatt = gatt,
                    delayMillis = restartDelay
                )

                return
            }

            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    // Cancels the connect timeout. A new timeout is armed only after discovery has
                    // started, so discovery gets its own 15 s.
                    cancelTimeout()

                    listener?.onLog(
                        "$currentDeviceName 연결 완료"
                    )

                    val discoveryStarted = try {
                        gatt.discoverServices()
                    } catch (e: Exception) {
                        false
                    }

                    if (!discoveryStarted) {
                        listener?.onLog(
                            "GATT 서비스 검색 시작 실패"
                        )

                        restartAfterError(gatt)

                        return
                    }

                    scheduleConnectionTimeout(gatt)
                }

                // Normal end after requestDisconnect, or a drop by the device. The gatt is closed,
                // the flags are cleared and a new scan is posted at once.
                BluetoothProfile.STATE_DISCONNECTED -> {
                    cancelTimeout()

                    listener?.onLog("BLE 연결 해제")

                    forceCloseGatt(gatt)
                    clearConnectionState()

                    scheduleScanRestart(DATA_RESTART_DELAY_MS)
                }
            }
        }

        override fun onServicesDiscovered(
            gatt: BluetoothGatt,
            status: Int
        ) {
            listener?.onActivity()

            if (bluetoothGatt != gatt) {
                forceCloseGatt(gatt)
                return
            }

            // Cancelled before the status is checked, so the discovery timeout cannot fire after
            // discovery has reported.
            cancelTimeout()

            if (status != BluetoothGatt.GATT_SUCCESS) {
                listener?.onLog(
                    "서비스 검색 실패: $status"
                )

                restartAfterError(gatt)

                return
            }

            val service = gatt.getService(SERVICE_UUID)

            if (service == null) {
                listener?.onLog(
                    "IKS UART Service를 찾지 못했습니다."
                )

                restartAfterError(gatt)

                return
            }

            listener?.onLog(
                "GATT 서비스 검색 완료"
            )

            enableNotification(gatt)
        }

        override fun onDescriptorWrite(
            gatt: BluetoothGatt,
            descriptor: BluetoothGattDescriptor,
            status: Int
        ) {
            listener?.onActivity()

            if (bluetoothGatt != gatt) {
                return
            }

            // Only the write that enables notifications belongs to the sequence.
            if (descriptor.uuid != CCCD_UUID) {
                return
            }

            cancelTimeout()

            if (status != BluetoothGatt.GATT_SUCCESS) {
                listener?.onLog(
                    "Notify 설정 실패: $status"
                )

                restartAfterError(gatt)

                return
            }

            listener?.onLog(
                "Notify 설정 완료"
            )

            // The command goes out 500 ms later. No timeout is armed during that wait; the command
            // runnable re-checks the state when it runs.
            scheduleCommandSend(gatt)
        }

        override fun onCharacteristicWrite(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int
        ) {
            listener?.onActivity()

            if (bluetoothGatt != gatt) {
                return
            }

            if (characteristic.uuid != WRITE_UUID) {
                return
            }

            // The command is written with WRITE_TYPE_DEFAULT, so this callback carries its result.
            // On success the 10 s receive timeout is armed below.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                listener?.onLog(
                    "$lastSentCommand 전송 실패: $status"
                )

                restartAfterError(gatt)

                return
            }

            listener?.onLog(
                "$lastSentCommand 전송 완료"
            )

            scheduleReceiveTimeout(gatt)
        }

        // Form of the notify callback used by older API levels, which reads the value from the
        // characteristic. A null value is ignored.
        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic
        ) {
            listener?.onActivity()

            if (bluetoothGatt != gatt) {
                return
            }

            if (characteristic.uuid != NOTIFY_UUID) {
                return
            }

            val value = characteristic.value ?: return

            handleReceivedData(
                gatt = gatt,
                value = value
            )
        }

        // Form used from API 33, which passes the value directly. Both forms feed
        // handleReceivedData.
        override fun onCharacteristicChanged(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray
        ) {
            listener?.onActivity()

            if (bluetoothGatt != gatt) {
                return
            }

            if (characteristic.uuid != NOTIFY_UUID) {
                return
            }

            handleReceivedData(
                gatt = gatt,
                value = value
            )
        }
    }

    /**
     * Turns on notifications locally, then writes the descriptor to the device. The descriptor
     * write is the step that onDescriptorWrite waits for. A missing service, characteristic or
     * descriptor, or a call that reports failure, leads to restartAfterError.
     */
    @SuppressLint("MissingPermission")
    private fun enableNotification(gatt: BluetoothGatt) {
        if (!hasConnectPermission()) {
            restartAfterError(gatt)
            return
        }

        val characteristic = gatt
            .getService(SERVICE_UUID)
            ?.getCharacteristic(NOTIFY_UUID)

        if (characteristic == null) {
            listener?.onLog(
                "Notify Characteristic을 찾지 못했습니다."
            )

            restartAfterError(gatt)

            return
        }

        val notificationEnabled = try {
            gatt.setCharacteristicNotification(
                characteristic,
                true
            )
        } catch (e: Exception) {
            false
        }

        if (!notificationEnabled) {
            listener?.onLog("Notify 활성화 실패")

            restartAfterError(gatt)

            return
        }

        val descriptor = characteristic.getDescriptor(
            CCCD_UUID
        )

        if (descriptor == null) {
            listener?.onLog(
                "CCCD Descriptor를 찾지 못했습니다."
            )

            restartAfterError(gatt)

            return
        }

        listener?.onLog("Notify 설정 중")

        // Armed before the write, so a descriptor write that never gets a callback is recovered
        // after 15 s.
        scheduleConnectionTimeout(gatt)

        // From API 33 the write returns a status code that is compared with GATT_SUCCESS. Older
        // levels set the value on the descriptor and get back a Boolean.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val result = gatt.writeDescriptor(
                descriptor,
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            )

            if (result != BluetoothGatt.GATT_SUCCESS) {
                listener?.onLog(
                    "Notify 설정 시작 실패: $result"
                )

                restartAfterError(gatt)
            }
        } else {
            @Suppress("DEPRECATION")
            descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE

            @Suppress("DEPRECATION")
            val result = gatt.writeDescriptor(descriptor)

            if (!result) {
                listener?.onLog(
                    "Notify 설정 시작 실패"
                )

                restartAfterError(gatt)
            }
        }
    }

    /**
     * Replaces any command still pending. When it runs, the runnable first clears its own slot,
     * then does nothing if the loop has stopped, the connection was cleared or another gatt has
     * become current.
     */
    private fun scheduleCommandSend(gatt: BluetoothGatt) {
        cancelPendingCommand()

        val runnable = Runnable {
            pendingCommandRunnable = null

            if (!autoScanEnabled) {
                return@Runnable
            }

            if (!isConnecting) {
                return@Runnable
            }

            if (bluetoothGatt != gatt) {
                return@Runnable
            }

            sendCommand(gatt)
        }

        pendingCommandRunnable = runnable

        mainHandler.postDelayed(
            runnable,
            COMMAND_DELAY_MS
        )
    }

    /**
     * Reads the command setting, formats it, stores the text in lastSentCommand and sends it as
     * US-ASCII bytes. A write that fails to start leads to recovery; a write that starts continues
     * in onCharacteristicWrite.
     */
    @Suppress("DEPRECATION")
    @SuppressLint("MissingPermission")
    private fun sendCommand(gatt: BluetoothGatt) {
        if (bluetoothGatt != gatt) {
            restartAfterError(gatt)
            return
        }

        if (!hasConnectPermission()) {
            restartAfterError(gatt)
            return
        }

        val characteristic = gatt
            .getService(SERVICE_UUID)
            ?.getCharacteristic(WRITE_UUID)

        if (characteristic == null) {
            listener?.onLog(
                "Write Characteristic을 찾지 못했습니다."
            )

            restartAfterError(gatt)

            return
        }

        val commandValue =
            CommandSettings.get(context)

        lastSentCommand =
            CommandSettings.formatCommand(
                commandValue
            )

        val commandBytes =
            lastSentCommand.toByteArray(
                Charsets.US_ASCII
            )

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val result = gatt.writeCharacteristic(
                characteristic,
                commandBytes,
                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            )

            if (result != BluetoothGatt.GATT_SUCCESS) {
                listener?.onLog(
                    "$lastSentCommand 전송 시작 실패: $result"
                )

                restartAfterError(gatt)
            }
        } else {
            characteristic.writeType =
                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT

            characteristic.value = commandBytes

            val success = gatt.writeCharacteristic(
                characteristic
            )

            if (!success) {
                listener?.onLog(
                    "$lastSentCommand 전송 시작 실패"
                )

                restartAfterError(gatt)
            }
        }
    }

    /**
     * Cancels the receive timeout before checking the data, so the timeout cannot fire during
     * parsing. Exactly 20 bytes are accepted: a 19-byte notification is logged and triggers
     * recovery. A valid reply is reported and then the device is disconnected, so each connection
     * yields one reading.
     */
    private fun handleReceivedData(
        gatt: BluetoothGatt,
        value: ByteArray
    ) {
        cancelTimeout()

        if (value.size != 20) {
            listener?.onLog(
                "수신 길이 오류: ${value.size} Byte"
            )

            restartAfterError(gatt)

            return
        }

        val iksData = BleParser.parse(
            value,
            currentDeviceName,
            PhoneId.get(context)
        )

        // A null result from BleParser.parse is treated as malformed data and leads to a rescan.
        if (iksData == null) {
            listener?.onLog("IKS 데이터 형식 오류")

            restartAfterError(gatt)

            return
        }

        listener?.onLog("데이터 해석 완료")

        listener?.onDataReceived(iksData)

        requestDisconnect(gatt)
    }

    /**
     * Cancels every timer first. A gatt that is no longer current is closed and a rescan is posted
     * at once. Otherwise it asks the device to disconnect and relies on STATE_DISCONNECTED, or on
     * the 1 s fallback, to close the gatt. If disconnect throws, the gatt is closed directly.
     */
    @SuppressLint("MissingPermission")
    private fun requestDisconnect(gatt: BluetoothGatt) {
        cancelAllPendingTasks()

        if (bluetoothGatt != gatt) {
            forceCloseGatt(gatt)
            clearConnectionState()

            scheduleScanRestart(DATA_RESTART_DELAY_MS)

            return
        }

        try {
            gatt.disconnect()

            scheduleDisconnectFallback(gatt)
        } catch (e: Exception) {
            forceCloseGatt(gatt)
            clearConnectionState()

            scheduleScanRestart(DATA_RESTART_DELAY_MS)
        }
    }

    /**
     * Common recovery path, with a default delay of 500 ms. It stops timers and the scan, closes
     * the given gatt, clears bluetoothGatt and the flags, and schedules a new scan if the loop is
     * still on. The gatt may be null.
     */
    private fun restartAfterError(
        gatt: BluetoothGatt?,
        delayMillis: Long = ERROR_RESTART_DELAY_MS
    ) {
        cancelAllPendingTasks()

        stopCurrentScan()

        forceCloseGatt(gatt)

        // Covers callers whose gatt is not the current one, such as a null gatt, so the current
        // connection is not left open.
        if (bluetoothGatt != null && bluetoothGatt != gatt) {
            forceCloseGatt(bluetoothGatt)
        }

        bluetoothGatt = null

        clearConnectionState()

        listener?.onLog(
            "BLE 오류 복구 후 재검색"
        )

        scheduleScanRestart(delayMillis)
    }

    /**
     * Disconnects only when the connect permission is granted, always closes, and swallows errors
     * from both calls. The field is cleared only when it holds this same object, so closing a
     * stray gatt does not drop the current connection.
     */
    @SuppressLint("MissingPermission")
    private fun forceCloseGatt(gatt: BluetoothGatt?) {
        if (gatt == null) {
            return
        }

        try {
            if (hasConnectPermission()) {
                gatt.disconnect()
            }
        } catch (e: Exception) {
        }

        try {
            gatt.close()
        } catch (e: Exception) {
        }

        if (bluetoothGatt == gatt) {
            bluetoothGatt = null
        }
    }

    /**
     * Resets only the flags and names. It neither stops the scanner nor closes a gatt; callers do
     * that beforehand.
     */
    private fun clearConnectionState() {
        isScanning = false
        isConnecting = false

        currentDeviceName = ""
        currentDeviceAddress = ""
    }

    /**
     * Does nothing for a null gatt. When it fires, the runnable acts only if a connection is still
     * in progress and this gatt is still current, so a timeout whose connection has already ended
     * does nothing.
     */
    private fun scheduleConnectionTimeout(
        gatt: BluetoothGatt?
    ) {
        if (gatt == null) {
            return
        }

        cancelTimeout()

        val runnable = Runnable {
            pendingTimeoutRunnable = null

            if (!isConnecting) {
                return@Runnable
            }

            if (bluetoothGatt != gatt) {
                return@Runnable
            }

            listener?.onLog(
                "BLE 연결 처리 시간 초과"
            )

            restartAfterError(gatt)
        }

        pendingTimeoutRunnable = runnable

        mainHandler.postDelayed(
            runnable,
            CONNECTION_TIMEOUT_MS
        )
    }

    /**
     * Armed after the command write succeeds and shares the same slot and checks as the connection
     * timeout, but waits 10 s for the reply.
     */
    private fun scheduleReceiveTimeout(
        gatt: BluetoothGatt
    ) {
        cancelTimeout()

        val runnable = Runnable {
            pendingTimeoutRunnable = null

            if (!isConnecting) {
                return@Runnable
            }

            if (bluetoothGatt != gatt) {
                return@Runnable
            }

            listener?.onLog(
                "BLE 데이터 수신 시간 초과"
            )

            restartAfterError(gatt)
        }

        pendingTimeoutRunnable = runnable

        mainHandler.postDelayed(
            runnable,
            RECEIVE_TIMEOUT_MS
        )
    }

    // Closes the connection if no disconnect callback arrives in time.
    private fun scheduleDisconnectFallback(
        gatt: BluetoothGatt
    ) {
        cancelTimeout()

        val runnable = Runnable {
            pendingTimeoutRunnable = null

            // Checks only identity, not isConnecting. If STATE_DISCONNECTED arrives first,
            // forceCloseGatt has already cleared bluetoothGatt and cancelTimeout has removed this
            // runnable, which would otherwise fire after 1 000 ms.
            if (bluetoothGatt != gatt) {
                return@Runnable
            }

            forceCloseGatt(gatt)

            clearConnectionState()

            scheduleScanRestart(DATA_RESTART_DELAY_MS)
        }

        pendingTimeoutRunnable = runnable

        mainHandler.postDelayed(
            runnable,
            1_000L
        )
    }

    private fun cancelPendingCommand() {
        pendingCommandRunnable?.let { runnable ->
            mainHandler.removeCallbacks(runnable)
        }

        pendingCommandRunnable = null
    }

    /**
     * When nothing is pending, it only sets the field to null.
     */
    private fun cancelTimeout() {
        pendingTimeoutRunnable?.let { runnable ->
            mainHandler.removeCallbacks(runnable)
        }

        pendingTimeoutRunnable = null
    }

    /**
     * Removes all four kinds of pending work: the scan restart, the scan timeout, the delayed
     * command and the shared timeout.
     */
    private fun cancelAllPendingTasks() {
        mainHandler.removeCallbacks(
            restartScanRunnable
        )

        mainHandler.removeCallbacks(
            scanTimeoutRunnable
        )

        cancelPendingCommand()

        cancelTimeout()
    }

    /**
     * Like stopScan, but it also closes the current gatt and clears the state. Afterwards
     * scheduleScanRestart does nothing, and callbacks from the closed gatt fail the identity
     * check.
     */
    @SuppressLint("MissingPermission")
    fun close() {
        autoScanEnabled = false

        cancelAllPendingTasks()

        stopCurrentScan()

        forceCloseGatt(bluetoothGatt)

        bluetoothGatt = null

        clearConnectionState()
    }

    /**
     * From API 31 scanning needs BLUETOOTH_SCAN; earlier levels need ACCESS_FINE_LOCATION.
     */
    private fun hasScanPermission(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.BLUETOOTH_SCAN
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        }
    }

    private fun hasConnectPermission(): Boolean {
        // Below API 31 there is no runtime connect permission, so this check always passes there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return true
        }

        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.BLUETOOTH_CONNECT
        ) == PackageManager.PERMISSION_GRANTED
    }
}
