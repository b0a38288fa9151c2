/*
 * Runs one OBD session at a time on the IO dispatcher and publishes its progress as an ObdState
 * flow. connect launches a coroutine that opens the client, initialises it, and probes supported
 * PIDs to choose a FuelSource. It then polls rpm, speed and fuel in a loop until it is cancelled
 * or throws. Every state write goes through the scope-bound update helper, and once the client has
 * been constructed it is closed in finally.
 */
package dev.zaltatro.belacar

import android.bluetooth.BluetoothDevice
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.zaltatro.belacar.obd.Elm327Client
import dev.zaltatro.belacar.obd.FuelCalculator
import dev.zaltatro.belacar.obd.Obd
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Holds the OBD2 polling session. The polling coroutine runs in viewModelScope
 * and is cancelled by disconnect() or when the ViewModel is cleared.
 */
class ObdViewModel : ViewModel() {

    /**
     * Only this class writes the state, and observers get the read-only view.
     */
    private val _state = MutableStateFlow(ObdState())
    val state: StateFlow<ObdState> = _state.asStateFlow()

    /**
     * The current session's coroutine. It is replaced by connect and cancelled by disconnect or
     * onCleared.
     */
    private var job: Job? = null

    // Atomic, and only while the session is active: a session cancelled by disconnect() stops here
    // instead of writing over the reset state.
    private fun CoroutineScope.update(f: ObdState.() -> ObdState) {
        _state.update { ensureActive(); it.f() }
    }

    fun connect(device: BluetoothDevice) {
        // A repeat call during a live or starting session returns without changing anything.
        if (_state.value.connecting || _state.value.connected) return
        job?.cancel()
        job = viewModelScope.launch(Dispatchers.IO) {
            val client = Elm327Client(device)
            try {
                update { copy(status = "Conectando a ${device.name ?: "ELM327"}…", connecting = true) }
                client.connect()

                update { copy(status = "Inicializando ELM327…") }
                Obd.init(client)

                update { copy(status = "Sondeando PIDs del coche…") }
                val supported = Obd.probeSupported(client)
                // The direct fuel-rate PID is preferred when both it and MAF are reported as
                // supported.
                val source = when {
                    Obd.PID_FUEL_RATE in supported -> FuelSource.FUEL_RATE
                    Obd.PID_MAF in supported -> FuelSource.MAF
                    else -> FuelSource.NONE
                }
                update { copy(status = "Conectado", connected = true, connecting = false, source = source) }

                // There is no delay between iterations, so polling runs as fast as the three reads
                // return, and cancellation is checked once per pass.
                while (isActive) {
                    val rpm = Obd.readRpm(client)
                    val v = Obd.readSpeedKmh(client)
                    val lph = when (source) {
                        FuelSource.FUEL_RATE -> Obd.readFuelRateLh(client)
                        FuelSource.MAF -> Obd.readMafGs(client)?.let { FuelCalculator.fuelRateLhFromMaf(it) }
                        FuelSource.NONE -> null
                    }
                    // Needs both values. If either is null, l100 stays null and the dashboard
                    // falls back to showing L/h.
                    val l100 = if (lph != null && v != null) FuelCalculator.lPer100km(lph, v.toDouble()) else null
                    update { copy(rpm = rpm, speedKmh = v, fuelLh = lph, lPer100 = l100, error = null) }
                }
            } catch (e: Exception) {
                // Cancellation also lands here, but update calls ensureActive, which throws again,
                // so a cancelled session writes no error.
                update { copy(error = e.message ?: e.javaClass.simpleName, status = "Desconectado", connected = false, connecting = false) }
            } finally {
                // Runs on normal exit, on error and on cancellation alike.
                client.close()
            }
        }
    }

    fun disconnect() {
        job?.cancel()
        job = null
        // The reset happens at once without waiting for the coroutine to finish. Any late write
        // from that coroutine is stopped by the update guard.
        _state.value = ObdState(status = "Desconectado")
    }

    override fun onCleared() {
        job?.cancel()
        super.onCleared()
    }
}
