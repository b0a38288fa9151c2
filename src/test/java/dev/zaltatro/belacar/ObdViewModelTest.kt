/*
 * Checks how ObdViewModel picks its fuel source, straight from the model with no screen. For each
 * PID set it pairs one adapter and grants BLUETOOTH_CONNECT again, because pairStandIns leaves it
 * denied. It then connects to the first bonded device and polls every 20 ms, for up to 10 seconds,
 * until the first RPM arrives, before reading source and fuel rate.
 */
package dev.zaltatro.belacar

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import androidx.test.core.app.ApplicationProvider
import dev.zaltatro.belacar.obd.FuelCalculator
import dev.zaltatro.belacar.obd.Obd
import dev.zaltatro.belacar.stubs.Car
import dev.zaltatro.belacar.stubs.pairStandIns
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ObdViewModelTest {
    @Test
    fun fuelSourcePrefersFuelRateThenMafThenNone() {
        val both = setOf(Obd.PID_FUEL_RATE, Obd.PID_MAF)
        // Both PIDs: the direct 5.5 L/h wins. MAF alone: 25 g/s converted by the same
        // FuelCalculator function. Neither: no rate.
        for ((pids, source, lph) in listOf(
            Triple(both, FuelSource.FUEL_RATE, 5.5),
            Triple(setOf(Obd.PID_MAF), FuelSource.MAF, FuelCalculator.fuelRateLhFromMaf(25.0)),
            Triple(emptySet(), FuelSource.NONE, null),
        )) {
            pairStandIns(listOf("OBDII"), Car(mafGs = 25.0, fuelRateLh = 5.5, fuelPids = pids))
            shadowOf(ApplicationProvider.getApplicationContext<Application>())
                .grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
            val vm = ObdViewModel()
            vm.connect(BluetoothAdapter.getDefaultAdapter().bondedDevices.first())
            val end = System.currentTimeMillis() + 10_000
            while (vm.state.value.rpm == null && System.currentTimeMillis() < end) Thread.sleep(20)
            assertEquals(source, vm.state.value.source)
            assertEquals(lph, vm.state.value.fuelLh)
            // Disconnects before the next case pairs again.
            vm.disconnect()
        }
    }
}
