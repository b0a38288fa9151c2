// The start: MainActivity run in Robolectric, the host. This launcher does the host's part alone:
// it pairs stand-in ELM327 adapters, sets the car and the Bluetooth state from -D options, plays
// the user's taps and prints the screen's texts after each step. README: mvn test -Dtest=Launcher.
package dev.zaltatro.belacar.stubs

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.pm.PackageManager
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import dev.zaltatro.belacar.MainActivity
import dev.zaltatro.belacar.obd.Elm327Client
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowBluetoothDevice
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class Launcher {
    @get:Rule
    val rule = createEmptyComposeRule()

    private fun opt(name: String, default: String): String = System.getProperty(name) ?: default

    @Test
    fun start() {
        val car = Car(
            opt("rpm", "1800").toInt(), opt("speed", "90").toInt(), opt("maf", "25").toDouble(),
            opt("fuelRate", "5.5").toDouble(),
            opt("fuelPids", "5E,10").split(",").filter { it.isNotBlank() && it != "none" }.map { it.trim().toInt(16) }.toSet(),
        )
        pairStandIns(
            opt("devices", "OBDII").split(","), car, opt("bluetooth", "on"),
            opt("refuse", "false").toBoolean(), opt("diesAfter", "0").toInt(), opt("resetMs", "0").toLong(),
        )
        val granted = opt("permission", "granted") == "granted"
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            show("start")
            for (tap in opt("taps", "Conceder permiso,OBDII,Desconectar").split(",").filter { it.isNotEmpty() }) {
                rule.onNodeWithText(tap).performScrollTo().performClick()
                answerPermission(scenario, granted)
                Thread.sleep(opt("wait", "1500").toLong())
                show("tap: $tap")
            }
        }
    }

    private fun show(step: String) {
        println("== $step")
        screenTexts(rule).forEach { println("   $it") }
    }
}

/**
 * Bluetooth [state] on, off, unpaired (on, nothing paired) or absent (no Bluetooth). Pairs one
 * adapter per name ("": no name) and starts the ELM327 stand-in on their socket, which refuses the
 * connection when [refuse] is set. Gives their socket.
 */
fun pairStandIns(names: List<String>, car: Car, state: String = "on", refuse: Boolean = false, diesAfter: Int = 0, resetMs: Long = 0): BluetoothSocket? {
    val app = ApplicationProvider.getApplicationContext<Application>()
    ShadowBluetoothAdapter.setIsBluetoothSupported(state != "absent")
    val adapter = app.getSystemService(BluetoothManager::class.java)?.adapter ?: return null
    shadowOf(adapter).setEnabled(state != "off")
    val devices = names.takeIf { state != "unpaired" }.orEmpty().mapIndexed { i, name ->
        adapter.getRemoteDevice("00:1D:A5:68:98:%02X".format(0x8B + i)).also { if (name.isNotEmpty()) shadowOf(it).setName(name) }
    }
    shadowOf(adapter).setBondedDevices(devices.toSet())
    if (devices.isEmpty()) return null
    // Robolectric hands every device one shared socket, and only with BLUETOOTH_CONNECT: the
    // stand-in takes a new one before the app, with the permission granted for that moment alone.
    ShadowBluetoothDevice.reset()
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
    val socket = devices.first().createRfcommSocketToServiceRecord(Elm327Client.SPP_UUID)
    shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
    if (refuse) {
        // The shadow socket throws this exception from connect() once it is closed.
        shadowOf(socket).setConnectException(IOException("Connection refused"))
        socket.close()
    } else {
        Elm327StandIn(socket, car, diesAfter, resetMs).start()
    }
    return socket
}

private val answered = HashSet<Any>()

/** Answers the activity's last permission request, once, as the user would in the system dialog. */
fun answerPermission(scenario: ActivityScenario<MainActivity>, granted: Boolean) = scenario.onActivity { activity ->
    val request = shadowOf(activity).lastRequestedPermission
    if (request == null || !answered.add(request)) return@onActivity
    val permissions = request.requestedPermissions
    if (granted) shadowOf(activity.application).grantPermissions(*permissions)
    val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
    @Suppress("DEPRECATION")
    activity.onRequestPermissionsResult(request.requestCode, permissions, IntArray(permissions.size) { result })
}

/** Every text on the screen, in order, once the main thread is idle. */
fun screenTexts(rule: ComposeTestRule): List<String> {
    rule.waitForIdle()
    val texts = ArrayList<String>()
    fun walk(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts.add(it.text) }
        node.children.forEach(::walk)
    }
    walk(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
    return texts
}
