/*
 * Runs a foreground service that keeps a BLE scanner alive, shows its progress in a persistent
 * notification and in in-app broadcasts, and queues every received measurement for upload. Each
 * measurement is written to PendingUploadStore first. A single-thread executor then drains the
 * queue through ServerApi and stops at the first failure, and a main-looper handler asks for
 * another drain every 30 seconds. The same handler checks every minute and rebuilds the BleManager
 * after five minutes without BLE activity, but only while collection is on. serviceRunning gates
 * collection, and the status strings are written from both the main thread and the executor
 * thread.
 */
package com.example.iksmonitor

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class BleCollectorService : Service() {

    companion object {
        const val ACTION_START = "com.example.iksmonitor.action.START_BLE_SERVICE"
        const val ACTION_STOP = "com.example.iksmonitor.action.STOP_BLE_SERVICE"
        const val ACTION_STATUS = "com.example.iksmonitor.action.BLE_STATUS"
        const val EXTRA_STATUS = "status"
        const val EXTRA_BLE_NAME = "ble_name"
        const val EXTRA_BATT = "batt"
        const val EXTRA_MVAL = "mval"
        const val EXTRA_HX711 = "hx711"
        const val EXTRA_PHONE = "phone"
        const val EXTRA_SERVER = "server"
        const val EXTRA_SCAN_EVENT = "scan_event"
        const val EXTRA_SCAN_NAME = "scan_name"
        const val EXTRA_SCAN_ADDRESS = "scan_address"
        const val EXTRA_SCAN_RSSI = "scan_rssi"
        const val SCAN_EVENT_STARTED = "started"
        const val SCAN_EVENT_DEVICE = "device"

        private const val TAG = "BleCollectorService"
        private const val CHANNEL_ID = "iks_ble_collector_channel"
        private const val CHANNEL_NAME = "IKS BLE 데이터 수집"
        private const val NOTIFICATION_ID = 1001
        private const val WATCHDOG_INTERVAL_MS = 60_000L
        private const val BLE_STALL_TIMEOUT_MS = 5 * 60_000L
        private const val RETRY_INTERVAL_MS = 30_000L

        /**
         * Uses startForegroundService so the start is allowed from the background on API 26+;
         * onCreate meets the matching requirement by calling startForeground right away.
         */
        fun startService(context: Context) {
            val intent = Intent(context, BleCollectorService::class.java).apply {
                action = ACTION_START
            }
            ContextCompat.startForegroundService(context, intent)
        }

        /**
         * Sends ACTION_STOP through startService instead of calling stopService, so that
         * onStartCommand runs the teardown. If the service is not running, this intent first
         * creates it, which runs onCreate and startForeground, and then stops it at once.
         */
        fun stopService(context: Context) {
            val intent = Intent(context, BleCollectorService::class.java).apply {
                action = ACTION_STOP
            }
            context.startService(intent)
        }
    }

    private lateinit var bleManager: BleManager
    /**
     * Both runnables are posted here, so the watchdog, the retry tick and restartBleManager all
     * run on the main thread.
     */
    private val watchdogHandler = Handler(Looper.getMainLooper())
    /**
     * Starts at construction time and is reset by markBleActivity. The watchdog measures stalls
     * against this value.
     */
    private var lastBleActivityTime = System.currentTimeMillis()
    /**
     * True only between a start that passed the permission check and the next stopBleCollection.
     * The watchdog and restartBleManager only rescan while it is set.
     */
    private val serviceRunning = AtomicBoolean(false)
    /**
     * Volatile because drainPendingUploads writes it from the executor thread, while listener
     * callbacks and onStartCommand read and write it elsewhere.
     */
    @Volatile
    private var currentStatus = "서비스 시작 중"
    private var currentBleName = "-"
    @Volatile
    private var currentServerStatus = "-"
    private lateinit var networkExecutor: ExecutorService
    private lateinit var pendingUploadStore: PendingUploadStore

    /**
     * Because the check runs every 60 seconds against a 5-minute timeout, a stall is caught
     * between 5 and 6 minutes after the last activity. For example, activity at 0:30 is detected
     * at the 6:00 tick. The restart resets the activity time, so the next restart cannot come
     * sooner than another 5 minutes. The task reposts itself even when collection is off.
     */
    private val watchdogRunnable = object : Runnable {
        override fun run() {
            val stalledForMs = System.currentTimeMillis() - lastBleActivityTime

            if (serviceRunning.get() && stalledForMs >= BLE_STALL_TIMEOUT_MS) {
                Log.w(TAG, "BLE 무응답 감지: BleManager 재생성")
                restartBleManager("BLE 5분 무응답 자동 복구")
            }

            watchdogHandler.postDelayed(this, WATCHDOG_INTERVAL_MS)
        }
    }

    /**
     * Drains on every tick, whether or not anything is queued. This is how uploads that failed
     * earlier get retried every 30 seconds.
     */
    private val retryRunnable = object : Runnable {
        override fun run() {
            requestPendingUploadDrain()
            watchdogHandler.postDelayed(this, RETRY_INTERVAL_MS)
        }
    }

    override fun onCreate() {
        super.onCreate()
        // The executor and the store must exist before the retry task is posted below, because
        // that task drains right away.
        networkExecutor = Executors.newSingleThreadExecutor()
        pendingUploadStore = PendingUploadStore(applicationContext)
        createNotificationChannel()
        // Must run before the first scan and soon after startForegroundService, or the system may
        // stop the service.
        startForeground(NOTIFICATION_ID, createNotification("BLE 수집 서비스 시작 중"))
        createBleManager()

        watchdogHandler.postDelayed(watchdogRunnable, WATCHDOG_INTERVAL_MS)
        // Posted without delay, so any uploads left from an earlier run are drained immediately.
        watchdogHandler.post(retryRunnable)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent falls into the else branch, so a START_STICKY restart by the system
        // resumes collection.
        when (intent?.action) {
            ACTION_STOP -> {
                stopBleCollection()
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
                return START_NOT_STICKY
            }

            else -> {
                // Reposts the foreground notification with the last status on every start request.
                startForeground(NOTIFICATION_ID, createNotification(currentStatus))
                startBleCollection()
            }
        }

        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // Removes both pending tasks first so neither the watchdog nor the retry tick can fire
        // during or after teardown.
        watchdogHandler.removeCallbacksAndMessages(null)
        stopBleCollection()
        // The isInitialized checks keep teardown from failing if the fields were never assigned.
        if (::networkExecutor.isInitialized) {
            // Interrupts a drain that is in progress. Entries that were not removed stay in the
            // store for the next run.
            networkExecutor.shutdownNow()
        }
        if (::pendingUploadStore.isInitialized) {
            pendingUploadStore.close()
        }
        super.onDestroy()
    }

    /**
     * Replaces the bleManager field with a new instance and its own listener. Marking activity
     * here gives the new manager a full stall window before the watchdog can act again.
     */
    private fun createBleManager() {
        bleManager = BleManager(applicationContext).also { manager ->
            manager.setListener(createBleListener())
        }
        markBleActivity()
    }

    private fun createBleListener(): BleManager.Listener {
        return object : BleManager.Listener {
            /**
             * Every log line counts as activity, even one that handleBleLog ignores for display.
             */
            override fun onLog(message: String) {
                markBleActivity()
                Log.d(TAG, "BLE: $message")
                handleBleLog(message)
            }

            override fun onDeviceFound(deviceName: String) {
                markBleActivity()
                currentBleName = deviceName
                currentStatus = "측정기 연결 중"
                updateNotification("연결 중: $deviceName")
                sendStatusBroadcast(status = currentStatus, bleName = currentBleName)
            }

            /**
             * Sets the server status to the sending state and broadcasts the readings before
             * handing them to the queue, so the UI shows the data even if the upload fails.
             */
            override fun onDataReceived(data: IksData) {
                markBleActivity()
                currentBleName = "IKS_${data.bleNumber}"
                currentStatus = "${data.bleNumber} 측정 완료"
                currentServerStatus = "전송 중"
                updateNotification("데이터 수신: $currentBleName")
                sendStatusBroadcast(
                    status = currentStatus,
                    bleName = currentBleName,
                    batt = data.batt.toString(),
                    mval = data.mval.toString(),
                    hx711 = data.hx711.toString(),
                    phone = data.phoneId,
                    server = currentServerStatus
                )
                sendDataToServer(data, System.currentTimeMillis())
            }

            override fun onStatusChanged(status: String) {
                // Status changes replace the displayed status but do not mark BLE activity, so
                // they do not hold off the watchdog.
                currentStatus = status
                updateNotification(currentStatus)
                sendStatusBroadcast(status = currentStatus, bleName = currentBleName, server = currentServerStatus)
            }

            override fun onScanCycleStarted() {
                sendScanBroadcast(SCAN_EVENT_STARTED)
            }

            override fun onScanDeviceFound(deviceName: String, address: String, rssi: Int) {
                sendScanBroadcast(SCAN_EVENT_DEVICE, deviceName, address, rssi)
            }

            override fun onActivity() {
                markBleActivity()
            }
        }
    }

    private fun startBleCollection() {
        // If collection is already running, a repeated start only calls startScan again on the
        // current manager and skips the permission check and status reset.
        if (!serviceRunning.compareAndSet(false, true)) {
            if (::bleManager.isInitialized) {
                bleManager.startScan()
            }
            return
        }

        if (!hasBluetoothPermissions()) {
            // Clears the flag it just set, so a later start request goes through the full path
            // again once permission is granted.
            serviceRunning.set(false)
            currentStatus = "Bluetooth 권한이 필요합니다."
            updateNotification(currentStatus)
            sendStatusBroadcast(status = currentStatus)
            return
        }

        currentStatus = "소변량 측정기 검색 중"
        currentServerStatus = "-"
        updateNotification(currentStatus)
        sendStatusBroadcast(status = currentStatus, server = currentServerStatus)

        markBleActivity()
        bleManager.startScan()
    }

    /**
     * Closes the old manager and always builds a new one. It only scans if collection is on and
     * permission is still granted, so after a stop the new manager stays idle.
     */
    private fun restartBleManager(reason: String) {
        try {
            if (::bleManager.isInitialized) {
                bleManager.close()
            }
        } catch (exception: Exception) {
            Log.e(TAG, "기존 BleManager 종료 오류", exception)
        }

        createBleManager()
        currentStatus = reason
        updateNotification(currentStatus)
        sendStatusBroadcast(status = currentStatus)

        if (serviceRunning.get() && hasBluetoothPermissions()) {
            bleManager.startScan()
        }
    }

    private fun markBleActivity() {
        lastBleActivityTime = System.currentTimeMillis()
    }

    private fun stopBleCollection() {
        // Cleared before close so a watchdog tick during shutdown does not rebuild the manager.
        serviceRunning.set(false)
        try {
            if (::bleManager.isInitialized) {
                bleManager.close()
            }
        } catch (exception: Exception) {
            Log.e(TAG, "BLE 종료 오류", exception)
        }
    }

    /**
     * The measurement is stored before any network attempt, so it survives a failed upload. If
     * storing itself fails, the status reports this and the data is not retried.
     */
    private fun sendDataToServer(data: IksData, receivedAtMs: Long) {
        try {
            pendingUploadStore.enqueue(data, receivedAtMs)
            requestPendingUploadDrain()
        } catch (error: Exception) {
            Log.e(TAG, "전송 대기 데이터 저장 실패", error)
            currentServerStatus = "대기함 저장 실패"
            currentStatus = "데이터 보관 실패"
            sendStatusBroadcast(status = currentStatus, bleName = "IKS_${data.bleNumber}", server = currentServerStatus)
        }
    }

    /**
     * Returns quietly before onCreate sets up the executor or after onDestroy shuts it down.
     * Because the executor has a single thread, drains queued from both the retry tick and new
     * data run one after another, never at the same time.
     */
    private fun requestPendingUploadDrain() {
        if (!::networkExecutor.isInitialized) {
            return
        }
        if (networkExecutor.isShutdown) {
            return
        }

        networkExecutor.execute { drainPendingUploads() }
    }

    /**
     * Sends entries in the order given by oldest(). Each attempt is recorded before the network
     * call. An entry is removed only when its send reports success. The server status then shows
     * the current time, plus the remaining count when it is above zero.
     */
    private fun drainPendingUploads() {
        val pendingUploads = pendingUploadStore.oldest()
        for (pendingUpload in pendingUploads) {
            // The store records this attempt before the network call is made.
            pendingUploadStore.markAttempt(pendingUpload.id)
            val sent = ServerApi.send(pendingUpload)

            // The return in onFailure is a non-local return out of drainPendingUploads, which fold
            // allows because it is inline. It ends the loop. For example, with three entries where
            // the second fails, the first is removed, and the count of 2 is reported and kept for
            // the next retry.
            sent.fold(
                onSuccess = { result ->
                    pendingUploadStore.remove(pendingUpload.id)
                    val transmittedBleName = "IKS_${pendingUpload.bleNumber}"
                    Log.i(TAG, "서버 저장 확인: ${result.file}, ${result.savedBytes} bytes, ${result.savedAt}")
                    val pendingCount = pendingUploadStore.count()
                    currentServerStatus = "${SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())}${if (pendingCount > 0) " · 대기 ${pendingCount}건" else ""}"
                    currentStatus = "서버 전송 완료"
                    updateNotification("전송 완료: $transmittedBleName")
                    sendStatusBroadcast(
                        status = currentStatus,
                        bleName = transmittedBleName,
                        batt = pendingUpload.batt.toString(),
                        mval = pendingUpload.mval.toString(),
                        hx711 = pendingUpload.hx711.toString(),
                        phone = pendingUpload.phoneId,
                        server = currentServerStatus
                    )
                },
                onFailure = { error ->
                    val pendingCount = pendingUploadStore.count()
                    currentServerStatus = "전송 대기 ${pendingCount}건"
                    currentStatus = "서버 연결 대기 중"
                    updateNotification("서버 연결 대기 · ${pendingCount}건 보관")
                    sendStatusBroadcast(
                        status = currentStatus,
                        bleName = "IKS_${pendingUpload.bleNumber}",
                        batt = pendingUpload.batt.toString(),
                        mval = pendingUpload.mval.toString(),
                        hx711 = pendingUpload.hx711.toString(),
                        phone = pendingUpload.phoneId,
                        server = currentServerStatus
                    )
                    Log.e(TAG, "서버 전송 실패 · 휴대폰에 보관됨", error)
                    // Remaining uploads stay queued until the next retry.
                    return
                }
            )
        }
    }

    /**
     * Uses substring matching, so any message that contains one of these fragments is ignored,
     * even a longer one. Every other message becomes the displayed status.
     */
    private fun handleBleLog(message: String) {
        // Routine progress messages don't replace the displayed status.
        when {
            message.contains("검색 중") -> return
            message.contains("검색 시작") -> return
            message.contains("장치 발견") -> return
            message.contains("연결 완료") -> return
            message.contains("서비스 검색 완료") -> return
            message.contains("Notify 설정 완료") -> return
            message.contains("Notify 설정 중") -> return
            message.contains("데이터 해석 완료") -> return
            message.contains("전송 완료") -> return
            message.contains("연결 해제") -> return
            message.contains("수신 준비 완료") -> return
            message.contains("연결 시도") -> return
        }

        currentStatus = message
        updateNotification(currentStatus)
        sendStatusBroadcast(status = currentStatus, bleName = currentBleName, server = currentServerStatus)
    }

    /**
     * Shares ACTION_STATUS with status broadcasts but never sets EXTRA_STATUS, so receivers can
     * tell the two apart by EXTRA_SCAN_EVENT. Null arguments leave their extras out.
     */
    private fun sendScanBroadcast(
        event: String,
        deviceName: String? = null,
        address: String? = null,
        rssi: Int? = null
    ) {
        Intent(ACTION_STATUS).apply {
            // Limiting the broadcast to this app's package keeps it inside the app.
            setPackage(packageName)
            putExtra(EXTRA_SCAN_EVENT, event)
            deviceName?.let { putExtra(EXTRA_SCAN_NAME, it) }
            address?.let { putExtra(EXTRA_SCAN_ADDRESS, it) }
            rssi?.let { putExtra(EXTRA_SCAN_RSSI, it) }
        }.also { sendBroadcast(it) }
    }

    private fun hasBluetoothPermissions(): Boolean {
        // API 31 and later need both BLUETOOTH_SCAN and BLUETOOTH_CONNECT. Older versions need
        // fine location to scan instead.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
        } else {
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        }
    }

    private fun createNotificationChannel() {
        // Notification channels exist only on API 26 and later. Older versions use the builder's
        // priority instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

        val channel = NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "IKS BLE 측정 데이터를 지속적으로 수집합니다."
            setShowBadge(false)
        }

        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(channel)
    }

    private fun createNotification(status: String): Notification {
        val launchIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }

        // Uses request code 0 with FLAG_UPDATE_CURRENT, so each rebuild reuses one PendingIntent.
        // FLAG_IMMUTABLE is required on API 31 and later.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
            .setContentTitle("IKS 소변량 수집기")
            .setContentText(status)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    /**
     * Reposting with NOTIFICATION_ID replaces the foreground notification in place instead of
     * adding a new one. It is called from both the main thread and the executor thread.
     */
    private fun updateNotification(status: String) {
        val manager = getSystemService(NotificationManager::class.java)
        manager.notify(NOTIFICATION_ID, createNotification(status))
    }

    /**
     * Only the status is required. Each null argument leaves its extra out of the intent, so a
     * receiver sees only the fields that this call supplied.
     */
    private fun sendStatusBroadcast(
        status: String,
        bleName: String? = null,
        batt: String? = null,
        mval: String? = null,
        hx711: String? = null,
        phone: String? = null,
        server: String? = null
    ) {
        Intent(ACTION_STATUS).apply {
            setPackage(packageName)
            putExtra(EXTRA_STATUS, status)
            bleName?.let { putExtra(EXTRA_BLE_NAME, it) }
            batt?.let { putExtra(EXTRA_BATT, it) }
            mval?.let { putExtra(EXTRA_MVAL, it) }
            hx711?.let { putExtra(EXTRA_HX711, it) }
            phone?.let { putExtra(EXTRA_PHONE, it) }
            server?.let { putExtra(EXTRA_SERVER, it) }
        }.also { sendBroadcast(it) }
    }
}
