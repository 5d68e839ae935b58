package com.example.iksmonitor

import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Sends queued readings to the upload server, one POST of JSON each.
 */
internal object ServerApi {
    /**
     * The upload server's address, on this machine; the start and the tests set its port.
     */
    @Volatile
    var baseUrl = "http://127.0.0.1:8080"

    private const val UPLOAD_PATH = "/upload"
    private const val TIMEOUT_MS = 10_000

    /**
     * The server's answer: the file it saved the reading in, the bytes written and when.
     */
    data class UploadResult(
        val file: String,
        val savedBytes: Long,
        val savedAt: String,
    )

    /**
     * No connection, a time-out or an answer other than 2xx all give a failure.
     */
    fun send(upload: PendingUpload): Result<UploadResult> = runCatching {
        val body = JSONObject()
            .put("id", upload.id)
            .put("batt", upload.batt)
            .put("mval", upload.mval)
            .put("hx711", upload.hx711)
            .put("bleNumber", upload.bleNumber)
            .put("phoneId", upload.phoneId)
            .put("rawData", upload.rawData)
            .put("receivedAtMillis", upload.receivedAtMillis)
            .put("attemptCount", upload.attemptCount)
            .toString()
            .toByteArray(Charsets.UTF_8)

        val connection = URL(baseUrl + UPLOAD_PATH).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.outputStream.use { it.write(body) }

            val code = connection.responseCode
            if (code !in 200..299) {
                throw IOException("서버 응답 오류: $code")
            }
            val answer = JSONObject(connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() })
            UploadResult(
                file = answer.getString("file"),
                savedBytes = answer.getLong("savedBytes"),
                savedAt = answer.getString("savedAt")
            )
        } finally {
            connection.disconnect()
        }
    }
}
