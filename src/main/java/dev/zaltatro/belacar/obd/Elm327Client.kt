package dev.zaltatro.belacar.obd

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID

/**
 * Cliente Bluetooth SPP minimo para adaptadores ELM327.
 * Un socket a la vez, sin reconexion automatica.
 */
class Elm327Client(private val device: BluetoothDevice) {

    private var socket: BluetoothSocket? = null
    private var input: InputStream? = null
    private var output: OutputStream? = null

    @SuppressLint("MissingPermission")
    fun connect() {
        // Standard Serial Port Profile UUID; the socket is kept first so that close() releases it
        // after a failed connect, and the streams are set only after connect succeeds.
        val s = device.createRfcommSocketToServiceRecord(SPP_UUID)
        socket = s
        s.connect()
        input = s.inputStream
        output = s.outputStream
    }

    fun close() {
        // Close errors are ignored; clearing the fields makes later commands fail with "no
        // conectado".
        try { socket?.close() } catch (_: Exception) {}
        socket = null
        input = null
        output = null
    }

    val isConnected: Boolean get() = socket?.isConnected == true

    /** Envia un comando AT/PID y devuelve la respuesta hasta el prompt '>'. */
    fun command(cmd: String): String {
        val out = output ?: error("no conectado")
        // The ELM327 runs a command on carriage return.
        out.write((cmd + "\r").toByteArray(Charsets.US_ASCII))
        out.flush()
        return readUntilPrompt()
    }

    private fun readUntilPrompt(): String {
        val inp = input ?: error("no conectado")
        val sb = StringBuilder()
        val buf = ByteArray(128)
        while (true) {
            val n = inp.read(buf)
            if (n < 0) break
            for (i in 0 until n) {
                // One byte per char; anything after the first '>' in the buffer is dropped, and
                // end of stream returns what was read.
                val c = buf[i].toInt().toChar()
                if (c == PROMPT) return sb.toString()
                sb.append(c)
            }
        }
        return sb.toString()
    }

    companion object {
        private const val PROMPT = '>'
        val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }
}
