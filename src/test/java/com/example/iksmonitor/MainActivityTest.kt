/*
 * Checks the Compose monitor screen through Screen. The tests cover its first texts, input and
 * saving of the command value, and how it shows the service's status broadcasts. broadcast stands
 * in for the service by sending ACTION_STATUS intents to the app's own package. The screen's
 * receiver updates the status, the latest reading, the meter list, the found devices and the log.
 */
package com.example.iksmonitor

import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Each test gets its own activity, built up to resumed.
     */
    private val screen = Screen(Robolectric.buildActivity(MainActivity::class.java).setup().get())

    private fun broadcast(vararg extras: Pair<String, Any>) {
        val intent = Intent(BleCollectorService.ACTION_STATUS).setPackage(app.packageName)
        extras.forEach { (key, value) ->
            if (value is Int) intent.putExtra(key, value) else intent.putExtra(key, value.toString())
        }
        app.sendBroadcast(intent)
        // Idling the main looper delivers the broadcast before the test reads the screen.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun opensTheMonitorScreen() {
        val texts = screen.texts()
        listOf(
            "상태: 대기 중", "휴대폰 ID: ${PhoneId.get(app)}", "598", "시작", "중지",
            "최근 측정값", "측정기", "검색된 장치", "로그"
        ).forEach { assertTrue("$it in $texts", it in texts) }
    }

    @Test
    fun setsTheCommandValueAndRefusesBadInput() {
        // Rejected inputs: empty, not a number, and 0 and 601, just outside the range 1 to 600.
        // After each one the saved value stays at the default.
        for (bad in listOf("", "abc", "0", "601")) {
            screen.type(bad)
            screen.tap("저장")
            assertTrue("명령 값은 1~600 사이의 숫자여야 합니다." in screen.texts())
            assertEquals(CommandSettings.DEFAULT_VALUE, CommandSettings.get(app))
        }

        screen.type("42")
        screen.tap("저장")
        assertEquals(42, CommandSettings.get(app))
        // The confirmation shows the value zero-padded into its C042 command form.
        assertTrue("명령 값 저장: C042" in screen.texts())

        // The preset button saves TEN_MINUTE_VALUE and puts 598 in the field.
        screen.tap("10분 (598)")
        assertEquals(CommandSettings.TEN_MINUTE_VALUE, CommandSettings.get(app))
        assertTrue("598" in screen.texts())
    }

    @Test
    fun showsStatusReadingsMetersAndTheCurrentScan() {
        broadcast(BleCollectorService.EXTRA_SCAN_EVENT to BleCollectorService.SCAN_EVENT_STARTED)
        broadcast(
            BleCollectorService.EXTRA_SCAN_EVENT to BleCollectorService.SCAN_EVENT_DEVICE,
            BleCollectorService.EXTRA_SCAN_NAME to "Buds",
            BleCollectorService.EXTRA_SCAN_ADDRESS to "AA:BB:CC:DD:EE:01",
            BleCollectorService.EXTRA_SCAN_RSSI to -70
        )
        // A found device shows as name, address and RSSI, separated by two spaces.
        assertTrue("Buds  AA:BB:CC:DD:EE:01  RSSI -70" in screen.texts())
        broadcast(BleCollectorService.EXTRA_SCAN_EVENT to BleCollectorService.SCAN_EVENT_STARTED)
        // A new scan start clears the devices listed for the previous scan.
        assertTrue(screen.texts().none { it.startsWith("Buds") })

        val reading = arrayOf(
            BleCollectorService.EXTRA_BLE_NAME to "IKS_07",
            BleCollectorService.EXTRA_BATT to "4012",
            BleCollectorService.EXTRA_MVAL to "321",
            BleCollectorService.EXTRA_HX711 to "12345678",
            BleCollectorService.EXTRA_PHONE to "phone-1"
        )
        broadcast(BleCollectorService.EXTRA_STATUS to "07 측정 완료", *reading, BleCollectorService.EXTRA_SERVER to "전송 중")
        // The second status replaces the first one's server text, but the meter is not listed a
        // second time.
        broadcast(BleCollectorService.EXTRA_STATUS to "서버 전송 완료", *reading, BleCollectorService.EXTRA_SERVER to "12:00:00")

        val texts = screen.texts()
        listOf("상태: 서버 전송 완료", "휴대폰 ID: phone-1", "4012", "321", "12345678", "12:00:00")
            .forEach { assertTrue("$it in $texts", it in texts) }
        assertEquals(1, texts.count { it == "IKS_07" })
        assertTrue("전송 중" !in texts)
        // Each status is also logged, with the status text after two spaces at the end of the
        // line.
        assertTrue(texts.any { it.endsWith("  07 측정 완료") })
        assertTrue(texts.any { it.endsWith("  서버 전송 완료") })
    }
}
