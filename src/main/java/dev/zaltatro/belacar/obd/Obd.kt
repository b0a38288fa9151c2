package dev.zaltatro.belacar.obd

/** PIDs OBD-II estandar en modo 0x01. */
object Obd {
    const val PID_RPM        = 0x0C
    const val PID_SPEED      = 0x0D
    const val PID_IAT        = 0x0F  // temperatura aire de admision
    const val PID_MAF        = 0x10  // caudal masico de aire, g/s (A*256+B)/100
    const val PID_MAP        = 0x0B  // presion colector admision
    const val PID_FUEL_RATE  = 0x5E  // caudal de combustible, L/h (A*256+B)/20

    /** Secuencia de inicializacion. */
    fun init(client: Elm327Client): String {
        // Reset, echo off, linefeeds off, headers off, automatic protocol; the 0100 reply follows
        // the protocol search.
        client.command("ATZ"); client.command("ATE0"); client.command("ATL0")
        client.command("ATH0"); client.command("ATSP0")
        return client.command("0100")
    }

    /** Parsea una respuesta "41 xx AA BB ..." y devuelve los bytes de datos. */
    fun parseData(resp: String, pid: Int): IntArray? {
        // Stripping non-hex chars turns "41 0C 1A F8" into "410C1AF8"; data is every full byte
        // after the first marker, and a trailing odd digit is ignored.
        val clean = resp.replace(Regex("[^0-9A-Fa-f]"), "").uppercase()
        val marker = "41${"%02X".format(pid)}"
        val i = clean.indexOf(marker)
        if (i < 0) return null
        val hex = clean.substring(i + marker.length)
        val out = ArrayList<Int>()
        var j = 0
        while (j + 1 < hex.length) {
            out.add(hex.substring(j, j + 2).toInt(16)); j += 2
        }
        return if (out.isEmpty()) null else out.toIntArray()
    }

    /** Decodifica el bitmap de PIDs soportados de una respuesta "41 base AABBCCDD". */
    fun supportedPids(resp: String, base: Int): Set<Int> {
        val bytes = parseData(resp, base) ?: return emptySet()
        val set = HashSet<Int>()
        for (byteIdx in 0 until minOf(4, bytes.size)) {
            val b = bytes[byteIdx]
            for (bit in 0 until 8) {
                // Byte 0 bit 7 is PID base+1; with base 0x00, first byte 0xBE marks PIDs 1, 3, 4,
                // 5, 6 and 7.
                if (((b shr (7 - bit)) and 1) == 1) set.add(byteIdx * 8 + base + bit + 1)
            }
        }
        return set
    }

    /** PIDs soportados: bloques 0x00, 0x20, 0x40. */
    fun probeSupported(client: Elm327Client): Set<Int> {
        val all = HashSet<Int>()
        for (base in intArrayOf(0x00, 0x20, 0x40)) {
            val resp = client.command("01${"%02X".format(base)}")
            all.addAll(supportedPids(resp, base))
        }
        return all
    }

    fun readRpm(client: Elm327Client): Int? {
        val d = parseData(client.command("010C"), PID_RPM) ?: return null
        if (d.size < 2) return null
        // Quarter-rpm units: 1A F8 gives 6904 / 4 = 1726 rpm.
        return (d[0] * 256 + d[1]) / 4
    }

    fun readSpeedKmh(client: Elm327Client): Int? {
        val d = parseData(client.command("010D"), PID_SPEED) ?: return null
        // parseData never returns an empty array, so index 0 exists.
        return d[0]
    }

    fun readMafGs(client: Elm327Client): Double? {
        val d = parseData(client.command("0110"), PID_MAF) ?: return null
        if (d.size < 2) return null
        return (d[0] * 256 + d[1]) / 100.0
    }

    /** Caudal de combustible reportado por el ECU (PID 0x5E), en L/h. null si no soportado/invalido. */
    fun readFuelRateLh(client: Elm327Client): Double? {
        val d = parseData(client.command("015E"), PID_FUEL_RATE) ?: return null
        if (d.size < 2) return null
        // Units of 0.05 L/h: 00 64 gives 5.0 L/h.
        return (d[0] * 256 + d[1]) / 20.0
    }
}
