package dev.zaltatro.belacar.obd

/**
 * Calcula consumo de combustible para diesel a partir del caudal masico
 * de aire (MAF) devuelto por el ECU.
 *
 *   fuel_ls = MAF[g/s] / AFR / densidad_fuel[g/L]
 *   L/h     = fuel_ls * 3600
 *
 * El AFR es ajustable; por defecto 18.
 */
object FuelCalculator {
    const val DIESEL_DENSITY_G_PER_L = 835.0

    @Volatile
    var afr: Double = 18.0

    fun fuelRateLhFromMaf(mafGs: Double): Double {
        // At AFR 18, 10 g/s of air gives 0.556 g/s fuel, 0.000665 L/s, about 2.4 L/h.
        val fuelLs = mafGs / afr / DIESEL_DENSITY_G_PER_L
        return fuelLs * 3600.0
    }

    fun lPer100km(fuelLh: Double, speedKmh: Double): Double? =
        if (speedKmh > 1.0) fuelLh / speedKmh * 100.0 else null
}
