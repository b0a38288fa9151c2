/*
 * Draws the whole app as one Compose screen, driven by the ObdState that ObdViewModel publishes.
 * BelacarApp first gates on the Bluetooth connect permission, then shows DevicePicker while idle
 * or Dashboard while connecting or connected. Picking a paired device calls the view model's
 * connect, and the dashboard button calls disconnect. The UI itself holds only permission state;
 * every reading and status text comes from the view model's flow.
 */
package dev.zaltatro.belacar

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Compose UI root: BelacarApp drawn inside BelacarTheme, with no other setup.
        setContent { BelacarTheme { BelacarApp() } }
    }
}

/**
 * True on Android 12 (API S) and later, where BLUETOOTH_CONNECT must be granted at runtime; on
 * older versions the permission check is skipped entirely.
 */
private val needsConnectPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

@Composable
fun BelacarApp(vm: ObdViewModel = viewModel()) {
    // Each new ObdState recomposes the screen, and collection pauses while the lifecycle is below
    // STARTED.
    val state by vm.state.collectAsStateWithLifecycle()
    val context = LocalContext.current

    // Checked once when first composed and afterwards changed only by the launcher result, so a
    // grant made elsewhere is not seen until this state is recreated.
    var hasPermission by remember {
        mutableStateOf(
            !needsConnectPermission ||
                ContextCompat.checkSelfPermission(
                    context, Manifest.permission.BLUETOOTH_CONNECT
                ) == PackageManager.PERMISSION_GRANTED
        )
    }
    // A denial sets hasPermission to false, so the prompt stays up and the button can be tapped
    // again.
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted -> hasPermission = granted }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("belacar", fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Text("Consumo en vivo · Rodius", color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(20.dp))

        if (!hasPermission) {
            Text("Se necesita permiso de Bluetooth para hablar con el ELM327.")
            Spacer(Modifier.height(12.dp))
            Button(onClick = { permLauncher.launch(Manifest.permission.BLUETOOTH_CONNECT) }) {
                Text("Conceder permiso")
            }
            // Ends the Column content early, so neither the picker nor the dashboard is composed
            // without the permission.
            return@Column
        }

        // The dashboard is shown as soon as connecting is true, so the status steps appear there.
        // An error resets both flags, which brings the picker back with the error text.
        if (!state.connected && !state.connecting) {
            DevicePicker(onPick = vm::connect, status = state.status, error = state.error)
        } else {
            Dashboard(state, onDisconnect = vm::disconnect)
        }
    }
}

@Composable
private fun DevicePicker(onPick: (BluetoothDevice) -> Unit, status: String, error: String?) {
    val context = LocalContext.current
    // Null when the system has no BluetoothManager or no adapter, which selects the first branch
    // below.
    val adapter = remember {
        context.getSystemService(BluetoothManager::class.java)?.adapter
    }
    // Si leer bondedDevices falla, se usa una lista vacía.
    val bonded = remember(adapter) {
        runCatching { adapter?.bondedDevices?.toList() ?: emptyList() }.getOrDefault(emptyList())
    }

    Text(status)
    if (error != null) {
        Spacer(Modifier.height(6.dp))
        Text("Error: $error", color = MaterialTheme.colorScheme.error)
    }
    Spacer(Modifier.height(16.dp))

    // Order matters here. The null check comes first so the later branches can use adapter as
    // non-null, and a disabled adapter is reported before an empty bonded list.
    when {
        adapter == null ->
            Text("Este dispositivo no tiene Bluetooth.")
        !adapter.isEnabled ->
            Text("Bluetooth apagado. Activalo y vuelve a esta pantalla.")
        bonded.isEmpty() ->
            Text("No hay dispositivos emparejados. Empareja el ELM327 en Ajustes de Bluetooth.")
        else -> {
            Text("Elige el adaptador OBD:", fontWeight = FontWeight.Medium)
            Spacer(Modifier.height(8.dp))
            // One button per bonded device. Tapping it hands the device to onPick, and the view
            // model ignores further taps while a session is connecting or connected.
            bonded.forEach { device ->
                OutlinedButton(
                    onClick = { onPick(device) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp),
                ) {
                    // Falls back to the hardware address when the device name is null.
                    Text(device.name ?: device.address)
                }
            }
        }
    }
}

@Composable
private fun Dashboard(state: ObdState, onDisconnect: () -> Unit) {
    // Picks the large figure. L/100 km is used when known, otherwise litres per hour while
    // stopped, otherwise a dash with the fuel source label. For example, lPer100 = 6.84 shows
    // "6.8".
    val (bigValue, bigUnit) = when {
        // String.format uses the default locale, so under a comma-decimal locale 6.84 is shown as
        // "6,8".
        state.lPer100 != null -> String.format("%.1f", state.lPer100) to "L/100 km"
        state.fuelLh != null -> String.format("%.1f", state.fuelLh) to "L/h (parado)"
        else -> "—" to state.source.label
    }

    Text(state.status, color = MaterialTheme.colorScheme.onSurfaceVariant)
    Spacer(Modifier.height(12.dp))

    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(bigValue, fontSize = 64.sp, fontWeight = FontWeight.Bold)
            Text(bigUnit, fontSize = 18.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }

    Spacer(Modifier.height(16.dp))
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceEvenly,
    ) {
        // A null reading shows a dash, as happens before the first poll or when a read returns
        // null.
        Metric("Velocidad", state.speedKmh?.toString() ?: "—", "km/h")
        Metric("RPM", state.rpm?.toString() ?: "—", "rpm")
        // This shows the same fuel rate as the large figure, so it stays visible once L/100 km
        // takes the main card.
        Metric("Caudal", state.fuelLh?.let { String.format("%.1f", it) } ?: "—", "L/h")
    }

    Spacer(Modifier.height(16.dp))
    Text("Fuente consumo: ${state.source.label}", color = MaterialTheme.colorScheme.onSurfaceVariant)
    // Only an error still held in state appears here. A successful poll clears it.
    state.error?.let {
        Spacer(Modifier.height(6.dp))
        Text("Error: $it", color = MaterialTheme.colorScheme.error)
    }

    Spacer(Modifier.height(24.dp))
    Button(onClick = onDisconnect) { Text("Desconectar") }
}

/**
 * Stacks label, value and unit in a centred column, used for the three readings in the row.
 */
@Composable
private fun Metric(label: String, value: String, unit: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(label, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        Text(unit, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
