/*
 * Unit-tests the OBD decoding: parsing a mode 01 reply into data bytes, reading supported-PID
 * bitmaps, turning raw bytes into units through a connected Elm327Client, and the fuel arithmetic.
 */
package dev.zaltatro.belacar.obd

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ObdTest {
    @Test
    fun parseDataTakesFullBytesAfterTheMarker() {
        // Text before the 41 0C marker is skipped and the lone trailing 7 is dropped, leaving 1A
        // F8; NO DATA, a reply for another PID and a half byte each give null.
        assertArrayEquals(intArrayOf(0x1A, 0xF8), Obd.parseData("SEARCHING...\r41 0C 1A F8 7\r\r", 0x0C))
        assertNull(Obd.parseData("NO DATA", 0x0C))
        assertNull(Obd.parseData("41 0D 5A", 0x0C))
        assertNull(Obd.parseData("41 0C 1", 0x0C))
    }

    @Test
    fun supportedPidsDecodesEachBase() {
        // Bit 7 of the first byte stands for base+1. BE sets PIDs 1, 3, 4, 5, 6 and 7, and the
        // final 01 sets base+0x20, here 0x20.
        assertEquals(setOf(0x01, 0x03, 0x04, 0x05, 0x06, 0x07, 0x20), Obd.supportedPids("41 00 BE 00 00 01", 0x00))
        assertEquals(setOf(0x21, 0x40), Obd.supportedPids("41 20 80 00 00 01", 0x20))
        // 04 in the fourth byte is bit offset 29, so PID 0x40 + 30 = 0x5E.
        assertEquals(setOf(0x5E), Obd.supportedPids("41 40 00 00 00 04", 0x40))
        assertEquals(emptySet<Int>(), Obd.supportedPids("NO DATA", 0x20))
    }

    @Test
    fun readersDecodeUnitsAndGiveNullOnShortData() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:1D:A5:68:98:8B")
        // The feeder fills the input of the socket the client opens, so each read gets the reply
        // written just before it.
        val feeder = shadowOf(device.createRfcommSocketToServiceRecord(Elm327Client.SPP_UUID)).inputStreamFeeder
        val client = Elm327Client(device).apply { connect() }
        fun <T> read(reply: String, reader: (Elm327Client) -> T): T {
            feeder.write("$reply\r\r>".toByteArray())
            return reader(client)
        }
        // 0x1AF8 = 6904, and 6904 / 4 = 1726 rpm. MAF 0x09C4 = 2500 / 100 = 25.0 g/s, and fuel
        // rate 0x0064 = 100 / 20 = 5.0 L/h. Each reader needs both bytes.
        assertEquals(1726, read("41 0C 1A F8", Obd::readRpm))
        assertNull(read("41 0C 1A", Obd::readRpm))
        assertEquals(90, read("41 0D 5A", Obd::readSpeedKmh))
        assertNull(read("NO DATA", Obd::readSpeedKmh))
        assertEquals(25.0, read("41 10 09 C4", Obd::readMafGs))
        assertNull(read("41 10 09", Obd::readMafGs))
        assertEquals(5.0, read("41 5E 00 64", Obd::readFuelRateLh))
        assertNull(read("41 5E 00", Obd::readFuelRateLh))
    }

    @Test
    fun fuelCalculatorEstimatesFromMafAndNeedsSpeed() {
        assertEquals(2.395, FuelCalculator.fuelRateLhFromMaf(10.0), 0.001)
        // 4.8 L/h at 80 km/h gives 4.8 × 100 / 80 = 6.0. At 1 km/h the result is null, so a speed
        // that low gives no figure.
        assertEquals(6.0, FuelCalculator.lPer100km(4.8, 80.0)!!, 1e-9)
        assertNull(FuelCalculator.lPer100km(4.8, 1.0))
    }
}
