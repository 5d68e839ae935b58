/*
 * Drives BleCollectorService end to end under Robolectric, with IksMeterStub as the meter and a
 * local UploadServer as the upload target. A start request from the app goes through Android, so
 * runRequestedService plays the host: it takes the next requested service intent and runs it. The
 * service's only visible output is its broadcasts. Tests read status texts and scan events from
 * them, and scanCycles counts scan starts. The stub advertises and answers on the paused main
 * looper, so tests move time forward with idleFor. Uploads run on the service's own thread, so
 * awaitStatus polls for their broadcast.
 */
package com.example.iksmonitor

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.Intent
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothDevice
import stubs.IksMeterStub
import stubs.UploadServer
import java.net.ServerSocket
import java.nio.file.Files
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BleCollectorServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val adapter = (app.getSystemService(BluetoothManager::class.java)).adapter
    private val uploads = Files.createTempDirectory("uploads")
    private var server: UploadServer? = null
    /**
     * From these values the stub answers with the 20-byte frame "IK" + "04012" + "321" +
     * "12345678" + "00".
     */
    private val meter = IksMeterStub("IKS_07", "00:11:22:33:44:07", -58, 4012, 321, 12345678)

    @Before
    fun setUp() {
        // The shadow adapter starts disabled, and scanning needs it enabled.
        shadowOf(adapter).setEnabled(true)
        startServer()
    }

    @After
    fun tearDown() {
        server?.close()
    }

    private fun startServer() {
        // Port 0 lets the server take any free port. baseUrl is global on ServerApi, so each
        // test's server replaces the address the last test set.
        server = UploadServer(0, uploads).also { ServerApi.baseUrl = "http://127.0.0.1:${it.port()}" }
    }

    private fun grantBluetooth() =
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)

    /** Does the host's part: runs the service that the app asked Android to start. */
    private fun runRequestedService(controller: ServiceController<BleCollectorService>? = null): ServiceController<BleCollectorService> {
        val intent = shadowOf(app).nextStartedService
        // With a controller, the new intent (for example the stop request) goes to the service
        // already running. Without one, a fresh service is built and created. startCommand passes
        // flags 0 and start id 1.
        return (controller?.withIntent(intent) ?: Robolectric.buildService(BleCollectorService::class.java, intent).create())
            .startCommand(0, 1)
    }

    private fun startService(): ServiceController<BleCollectorService> {
        BleCollectorService.startService(app)
        return runRequestedService()
    }

    /**
     * Moves the main looper's clock forward and runs every task due in that time, such as the
     * stub's advertisement each second.
     */
    private fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun broadcasts(): List<Intent> = shadowOf(app).broadcastIntents

    private fun statuses() = broadcasts().mapNotNull { it.getStringExtra(BleCollectorService.EXTRA_STATUS) }

    /**
     * A reading or a failed connection makes the service start a new scan, so this count shows how
     * many times scanning began.
     */
    private fun scanCycles() = broadcasts().count {
        it.getStringExtra(BleCollectorService.EXTRA_SCAN_EVENT) == BleCollectorService.SCAN_EVENT_STARTED
    }

    /** Uploads run on the service's own thread; this waits for their broadcast. */
    private fun awaitStatus(status: String): Intent {
        // Up to 200 rounds of 50 ms, about ten seconds. Each round idles the main looper so
        // broadcasts posted there are sent, then takes the newest one with the wanted status.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            broadcasts().lastOrNull { it.getStringExtra(BleCollectorService.EXTRA_STATUS) == status }?.let { return it }
            Thread.sleep(50)
        }
        // The failure lists every status seen, which shows where the flow stopped.
        throw AssertionError("no \"$status\" in ${statuses()}")
    }

    private fun activeScans() = shadowOf(adapter.bluetoothLeScanner).activeScans.size

    @Test
    fun startOnTheScreenRunsTheForegroundServiceAndStopEndsIt() {
        grantBluetooth()
        val screen = Screen(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        screen.tap("시작")
        val controller = runRequestedService()
        val service = controller.get()

        // A foreground notification is recorded only if the service called startForeground.
        val notification = shadowOf(service).lastForegroundNotification
        assertNotNull(notification)
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals(
            MainActivity::class.java.name,
            shadowOf(notification.contentIntent).savedIntent.component!!.className
        )
        assertTrue("소변량 측정기 검색 중" in statuses())
        assertEquals(1, activeScans())

        screen.tap("중지")
        // The stop request goes to the same running service, so its scan and notification can be
        // checked.
        runRequestedService(controller)
        assertEquals(0, activeScans())
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
    }

    @Test
    fun withoutBluetoothPermissionsNothingIsScanned() {
        // No permissions are granted here, so the service reports that it needs them instead of
        // scanning.
        startService()
        assertEquals("Bluetooth 권한이 필요합니다.", statuses().last())
        assertEquals(0, activeScans())
    }

    @Test
    fun everyNamedAdvertiserIsListedAndOnlyMetersAreConnected() {
        grantBluetooth()
        val buds = adapter.getRemoteDevice("AA:BB:CC:DD:EE:01").also { shadowOf(it).setName("Buds") }
        // This device has no name; the test expects it to be left out of the found list.
        val unnamed = adapter.getRemoteDevice("AA:BB:CC:DD:EE:02")
        val lowerCaseMeter = IksMeterStub("iks_09", "00:11:22:33:44:09", -61, 4000, 100, 1)
        startService()
        val scan = shadowOf(adapter.bluetoothLeScanner).scanCallbacks.first()
        // Results go straight to the first registered scan callback, in the order the test wants
        // to check.
        scan.onScanResult(0, ScanResult(unnamed, null, -80, 0))
        scan.onScanResult(0, ScanResult(buds, null, -70, 0))
        lowerCaseMeter.advertise(app)
        // idleFor(0) runs only tasks already due, here the lowercase meter's first advertisement.
        idleFor(0)

        assertEquals(1, scanCycles())
        val found = broadcasts().filter {
            it.getStringExtra(BleCollectorService.EXTRA_SCAN_EVENT) == BleCollectorService.SCAN_EVENT_DEVICE
        }.map {
            Triple(
                it.getStringExtra(BleCollectorService.EXTRA_SCAN_NAME),
                it.getStringExtra(BleCollectorService.EXTRA_SCAN_ADDRESS),
                it.getIntExtra(BleCollectorService.EXTRA_SCAN_RSSI, 0)
            )
        }
        // Found devices keep the order of their results, and the unnamed one is missing.
        assertEquals(listOf(Triple("Buds", "AA:BB:CC:DD:EE:01", -70), Triple("iks_09", "00:11:22:33:44:09", -61)), found)
        assertTrue(shadowOf(buds).bluetoothGatts.isEmpty())
        // The lowercase iks_09 still gets a connection, while the named Buds gets none.
        assertEquals(1, shadowOf(adapter.getRemoteDevice("00:11:22:33:44:09")).bluetoothGatts.size)
    }

    @Test
    fun readsAMeterWithTheSavedCommandThenScansAgain() {
        grantBluetooth()
        // A saved value of 42 must reach the meter zero-padded as C042, the only form the stub's C
        // followed by three digits pattern takes.
        CommandSettings.set(app, 42)
        startService()
        meter.advertise(app)
        // 1600 ms covers the connection, discovery, notification setup, the command write, the
        // reply and the restart of scanning.
        idleFor(1_600)

        assertEquals(listOf("C042"), meter.commands)
        val reading = broadcasts().first { it.getStringExtra(BleCollectorService.EXTRA_STATUS) == "07 측정 완료" }
        assertEquals("IKS_07", reading.getStringExtra(BleCollectorService.EXTRA_BLE_NAME))
        assertEquals("4012", reading.getStringExtra(BleCollectorService.EXTRA_BATT))
        assertEquals("321", reading.getStringExtra(BleCollectorService.EXTRA_MVAL))
        assertEquals("12345678", reading.getStringExtra(BleCollectorService.EXTRA_HX711))
        assertEquals(PhoneId.get(app), reading.getStringExtra(BleCollectorService.EXTRA_PHONE))
        val gatt = shadowOf(adapter.getRemoteDevice(meter.address)).bluetoothGatts.single()
        assertTrue(shadowOf(gatt).isClosed)
        // One cycle is the first scan. The second begins after the reading.
        assertEquals(2, scanCycles())
    }

    @Test
    fun aBadFrameIsReportedAndTheScanGoesOn() {
        grantBluetooth()
        // A 5-byte reply fails the length check before its shape is looked at.
        meter.reply = "IK123".toByteArray()
        startService()
        meter.advertise(app)
        idleFor(1_000)
        assertTrue("수신 길이 오류: 5 Byte" in statuses())

        // This reply has the right 20-byte length but the wrong header, so it gets past the length
        // check and fails the format check.
        meter.reply = ("XK" + "0".repeat(18)).toByteArray()
        // Two seconds allows the next advertisement, a new connection and a second command.
        idleFor(2_000)
        assertTrue("IKS 데이터 형식 오류" in statuses())
        assertEquals(2, meter.commands.size)
        assertTrue(statuses().none { it.endsWith("측정 완료") })
        // Three cycles: the first scan, plus one restart after each bad frame.
        assertEquals(3, scanCycles())
    }

    @Test
    fun readingsAreKeptWhileTheServerIsDownAndSentAfterARestart() {
        grantBluetooth()
        server!!.close()
        // A port that ServerSocket just freed, so nothing is expected to be listening and each
        // upload fails.
        ServerApi.baseUrl = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}"
        val first = startService()
        meter.advertise(app)
        idleFor(600)

        val waiting = awaitStatus("서버 연결 대기 중")
        // The failed upload leaves the reading queued as one waiting item.
        assertEquals("전송 대기 1건", waiting.getStringExtra(BleCollectorService.EXTRA_SERVER))
        // Destroying the service leaves the queued reading in SQLite.
        first.destroy()

        startServer()
        // Only create is called, with no start command. Creating the service is enough for it to
        // send what was left in the queue.
        Robolectric.buildService(BleCollectorService::class.java).create()
        val sent = awaitStatus("서버 전송 완료")
        assertEquals("IKS_07", sent.getStringExtra(BleCollectorService.EXTRA_BLE_NAME))
        // After a successful send, the server extra holds a time of the form hh:mm:ss.
        assertTrue(Regex("\\d\\d:\\d\\d:\\d\\d").matches(sent.getStringExtra(BleCollectorService.EXTRA_SERVER)!!))
        // The server writes each reading as one line in a file named after the meter.
        val saved = Files.readAllLines(uploads.resolve("IKS_07.jsonl")).single()
        // The saved JSON carries the raw hx711 value and one recorded attempt.
        assertTrue(saved, "\"hx711\":12345678" in saved && "\"attemptCount\":1" in saved)
        // A fresh store opens the same database, and the queue is now empty.
        PendingUploadStore(app).use { assertEquals(0, it.count()) }
    }

    @Test
    @Config(shadows = [ShadowDeviceWithoutGatt::class])
    fun aConnectionThatGetsNoGattScansAgain() {
        grantBluetooth()
        startService()
        meter.advertise(app)
        idleFor(600)
        // Two cycles show scanning started again after the null GATT, without waiting on a
        // callback.
        assertEquals(2, scanCycles())
    }

    @Test
    fun aConnectionLeftWaitingWhenScanningStopsEndsOnceScanningStartsAgain() {
        grantBluetooth()
        val readings = mutableListOf<IksData>()
        // BleManager is used directly here, with no service around it.
        val manager = BleManager(app)
        manager.setListener(object : BleManager.Listener {
            override fun onLog(message: String) {}
            override fun onDeviceFound(deviceName: String) {}
            override fun onDataReceived(data: IksData) { readings.add(data) }
        })
        manager.startScan()
        meter.advertise(app)
        idleFor(0)
        // The stub answers discovery on a later loop, so no command has been written yet while the
        // connection is pending.
        assertTrue(meter.commands.isEmpty())

        manager.stopScan()
        // The stop and the restart both happen while the connection is still waiting.
        manager.startScan()
        // Twenty seconds allows several advertising rounds and readings, which is why only
        // distinct meter numbers are compared.
        idleFor(20_000)
        assertTrue(meter.commands.isNotEmpty())
        assertEquals(listOf("07"), readings.map { it.bleNumber }.distinct())
    }

    /** Instrumenting the app's classes lets its System.currentTimeMillis follow the host's clock. */
    @Test
    @Config(instrumentedPackages = ["com.example.iksmonitor"])
    fun aSilentLinkIsRecoveredAfterFiveMinutes() {
        grantBluetooth()
        // A silent meter records each command but never acknowledges the write or sends a frame.
        meter.silent = true
        startService()
        meter.advertise(app)
        idleFor(Duration.ofMinutes(4).toMillis())
        // At four minutes there is still just the one command, C598, taken from the default value.
        assertEquals(listOf("C598"), meter.commands)

        // Two more minutes passes the five-minute mark. The service then recovers the link,
        // reconnects and writes the command again, which makes the second scan cycle.
        idleFor(Duration.ofMinutes(2).toMillis())
        assertTrue("BLE 5분 무응답 자동 복구" in statuses())
        assertEquals(listOf("C598", "C598"), meter.commands)
        assertEquals(2, scanCycles())
    }
}

/** The phone's Bluetooth going off just as a meter is found: connectGatt gives no GATT. */
@Implements(BluetoothDevice::class)
class ShadowDeviceWithoutGatt : ShadowBluetoothDevice() {
    /**
     * Returning null stands for a connection that gets no GATT at all.
     */
    @Implementation
    override fun connectGatt(context: Context, autoConnect: Boolean, callback: BluetoothGattCallback, transport: Int): BluetoothGatt? = null
}
