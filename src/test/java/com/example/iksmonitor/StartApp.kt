/*
 * Runs the whole app under Robolectric as a demonstration. An upload server and a stub meter stand
 * in for the real ones, and the test itself plays the user granting permissions and Android
 * running the requested service. It waits until the screen shows the uploaded state, prints every
 * text on the screen and saves a rendered screenshot. Native graphics mode and a fixed screen size
 * make the drawn bitmap a real image of the layout.
 */
package com.example.iksmonitor

import android.bluetooth.BluetoothManager
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.IksMeterStub
import stubs.UploadServer
import java.io.File
import java.time.Duration

/**
 * Starts the app under Robolectric, its host here, with a meter and the upload server standing
 * in: `mvn -q test -Dtest=StartApp`. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // Uploads go to target/uploads so they can be looked at after the run.
        val server = UploadServer(0, File("target/uploads").toPath())
        ServerApi.baseUrl = "http://127.0.0.1:${server.port()}"
        shadowOf((app.getSystemService(BluetoothManager::class.java)).adapter).setEnabled(true)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = Screen(activity)
        // Tapping start asks for permissions, which gets this test's answer below before any
        // service runs.
        screen.tap("시작")

        // The host's part: the user allows what is asked, and Android runs the requested service.
        val request = shadowOf(activity).lastRequestedPermission
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        // Each requested permission is reported back to the activity as granted, the same as a
        // user allowing all of them.
        activity.onRequestPermissionsResult(
            request.requestCode,
            request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED }
        )
        Robolectric.buildService(BleCollectorService::class.java, shadowOf(app).nextStartedService)
            .create()
            .startCommand(0, 1)

        IksMeterStub("IKS_07", "00:11:22:33:44:07", -58, 4012, 321, 12345678).advertise(app)
        // 600 ms lets the first advertisement lead to a connection and a reading.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        // The upload runs on the service's own thread.
        for (attempt in 1..100) {
            // Polls up to 100 times at 50 ms, about five seconds, for the upload's status to reach
            // the screen.
            if ("상태: 서버 전송 완료" in screen.texts()) break
            Thread.sleep(50)
        }

        screen.texts().forEach(::println)
        val view = activity.window.decorView
        // The bitmap takes the decor view's size as laid out for the configured screen qualifiers.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screenshot.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/screenshot.png; uploads: target/uploads")
        // The server is closed only after the screenshot, so any late upload still finds it.
        server.close()
    }
}
