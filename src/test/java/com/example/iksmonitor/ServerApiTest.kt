/*
 * Checks that ServerApi.send fails with an IOException both when nothing listens at the address
 * and when the server answers with a status outside 2xx.
 */
package com.example.iksmonitor

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.UploadServer
import java.io.IOException
import java.net.ServerSocket
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class ServerApiTest {
    private val upload = PendingUpload("id-1", 4012, 321, 12345678L, "07", "phone-1", "IK...", 1_000, 1)

    @Test
    fun failsWhenNoServerAnswersOrTheAnswerIsNot2xx() {
        // The port was just freed by ServerSocket, so the connection is expected to be refused.
        ServerApi.baseUrl = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}"
        assertTrue(ServerApi.send(upload).exceptionOrNull() is IOException)

        UploadServer(0, Files.createTempDirectory("uploads")).use { server ->
            // Nothing is served under this path, so the server answers 404.
            ServerApi.baseUrl = "http://127.0.0.1:${server.port()}/missing"
            val failure = ServerApi.send(upload).exceptionOrNull()
            // The exception message carries the response code, here 404.
            assertTrue("$failure", failure is IOException && "404" in failure.message!!)
        }
    }
}
