/*
 * Checks BleParser.parse on ASCII frames: fields come from fixed positions, the meter number comes
 * from the name, and malformed frames give null.
 */
package com.example.iksmonitor

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class BleParserTest {
    private fun parse(frame: String, name: String = "IKS_07") =
        BleParser.parse(frame.toByteArray(Charsets.US_ASCII), name, "phone-1")

    @Test
    fun readsEachFieldFromItsPositionAndTheMetersNumberFromItsName() {
        // Read as "IK", batt 04012, mval 321, hx711 12345678, and two trailing bytes that are not
        // parsed.
        val frame = "IK04012321" + "12345678" + "xy"
        assertEquals(IksData(4012, 321, 12345678L, "07", "phone-1", frame), parse(frame))
        assertEquals("MTR_3", parse(frame, name = "MTR_3")!!.bleNumber)
    }

    @Test
    fun refusesFramesOfTheWrongLengthOrShapeOrWithNonNumericFields() {
        assertNull(parse("IK0401232112345678"))
        assertNull(parse("IK0401232112345678xyz"))
        assertNull(parse("XK0401232112345678xy"))
        assertNull(parse("IK04O12321123456780x"))
    }
}
