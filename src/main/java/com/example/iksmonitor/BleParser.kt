/*
 * Turns one 20-byte ASCII packet into an IksData, or returns null when the length, the "IK" prefix
 * or any number field is invalid.
 */
package com.example.iksmonitor

internal object BleParser {
    /**
     * BLE 데이터 규격:
     * BLE packet은 총 20바이트, ASCII 텍스트다.
     * 형식: IK{BATT:%05d}{MVAL:%03d}{hx711:%08d} + 나머지 2바이트
     */
    fun parse(packet: ByteArray, bleName: String, phoneId: String): IksData? {
        if (packet.size != 20) return null
        if (packet[0].toInt().toChar() != 'I' || packet[1].toInt().toChar() != 'K') return null
        return try {
            // Each field is cut at a fixed offset and trimmed, so space-padded digits still parse.
            val batt = String(packet, 2, 5, Charsets.US_ASCII).trim().toInt()
            val mval = String(packet, 7, 3, Charsets.US_ASCII).trim().toInt()
            val hx711 = String(packet, 10, 8, Charsets.US_ASCII).trim().toLong()
            // Keeps the text after the first "IKS_", e.g. "IKS_07" gives "07"; a name without that
            // prefix is used whole.
            val bleNumber = bleName.substringAfter("IKS_", bleName).trim()
            IksData(batt, mval, hx711, bleNumber, phoneId, String(packet, Charsets.US_ASCII))
        } catch (e: Throwable) {
            null
        }
    }
}
