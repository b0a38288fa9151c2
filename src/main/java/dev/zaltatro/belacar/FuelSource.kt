/*
 * Fuel-consumption sources, each with the label the dashboard shows.
 */
package dev.zaltatro.belacar

enum class FuelSource(val label: String) {
    NONE("sin PID de consumo"),
    FUEL_RATE("OBD 015E (real)"),
    MAF("MAF estimado"),
}
