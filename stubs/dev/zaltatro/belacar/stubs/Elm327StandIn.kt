// Stand-in for a device: an ELM327 OBD-II adapter and the diesel car behind it. It is not the
// adapter's firmware; it answers the app's commands over the streams of Robolectric's shadow
// Bluetooth socket as an ELM327 does, with the bytes computed from the car's values.
package dev.zaltatro.belacar.stubs

import android.bluetooth.BluetoothSocket
import dev.zaltatro.belacar.obd.Obd
import org.robolectric.Shadows.shadowOf
import java.io.IOException
import kotlin.concurrent.thread
import kotlin.math.roundToInt

/** What the car reports: rpm, speed, MAF (g/s), fuel rate (L/h) and which of PIDs 0x10, 0x5E it has. */
data class Car(
    val rpm: Int = 1800,
    val speedKmh: Int = 90,
    val mafGs: Double = 25.0,
    val fuelRateLh: Double = 5.5,
    val fuelPids: Set<Int> = setOf(Obd.PID_MAF, Obd.PID_FUEL_RATE),
)

/**
 * Answers on [socket] until it goes dead after [diesAfter] commands (0: never); ATZ, the adapter's
 * reset, takes [resetMs] milliseconds.
 */
class Elm327StandIn(private val socket: BluetoothSocket, private val car: Car, private val diesAfter: Int = 0, private val resetMs: Long = 0) {
    private val pids = setOf(Obd.PID_RPM, Obd.PID_SPEED) + car.fuelPids

    /** The car's PIDs plus each range PID (0x20, 0x40, ...) below a PID that the car has. */
    private val supported = pids + pids.flatMap { p -> (0x20 until p step 0x20).toList() }

    fun start() {
        thread(isDaemon = true, name = "elm327-stand-in") { serve() }
    }

    private fun serve() {
        val input = shadowOf(socket).outputStreamSink
        val output = shadowOf(socket).inputStreamFeeder
        val cmd = StringBuilder()
        var answered = 0
        try {
            while (true) {
                val b = input.read()
                if (b < 0) return
                if (b != '\r'.code) { cmd.append(b.toChar()); continue }
                if (answered++ == diesAfter && diesAfter > 0) break
                output.write("${reply(cmd.toString().trim().uppercase())}\r\r>".toByteArray(Charsets.US_ASCII))
                output.flush()
                cmd.clear()
            }
        } catch (_: IOException) {
        }
        input.close()
        output.close()
    }

    private fun reply(cmd: String): String = when {
        cmd == "ATZ" -> { Thread.sleep(resetMs); "ELM327 v1.5" }
        cmd.startsWith("AT") -> "OK"
        cmd.length == 4 && cmd.startsWith("01") -> {
            val pid = cmd.substring(2).toInt(16)
            data(pid)?.joinToString(" ", "41 %02X ".format(pid)) { "%02X".format(it) } ?: "NO DATA"
        }
        else -> "?"
    }

    private fun data(pid: Int): List<Int>? = when {
        pid % 0x20 == 0 -> if (pid == 0 || pid in supported) bitmap(pid) else null
        pid !in pids -> null
        pid == Obd.PID_RPM -> word(car.rpm * 4)
        pid == Obd.PID_SPEED -> listOf(car.speedKmh)
        pid == Obd.PID_MAF -> word((car.mafGs * 100).roundToInt())
        pid == Obd.PID_FUEL_RATE -> word((car.fuelRateLh * 20).roundToInt())
        else -> null
    }

    /** Bit 7 of the first byte is PID base+1, bit 0 of the fourth PID base+0x20. */
    private fun bitmap(base: Int): List<Int> {
        val bytes = IntArray(4)
        for (p in supported) if (p in base + 1..base + 0x20) {
            val i = p - base - 1
            bytes[i / 8] = bytes[i / 8] or (0x80 shr (i % 8))
        }
        return bytes.toList()
    }

    private fun word(v: Int) = listOf(v / 256 % 256, v % 256)
}
