/*
 * Immutable snapshot that the view model replaces on each step. The UI draws a null reading as a
 * dash.
 */
package dev.zaltatro.belacar

data class ObdState(
    val status: String = "Desconectado",
    val connected: Boolean = false,
    val connecting: Boolean = false,
    val rpm: Int? = null,
    val speedKmh: Int? = null,
    val fuelLh: Double? = null,
    val lPer100: Double? = null,
    val source: FuelSource = FuelSource.NONE,
    val error: String? = null,
)
