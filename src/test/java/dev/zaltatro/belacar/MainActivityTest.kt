/*
 * Drives MainActivity under Robolectric through the permission gate, the paired-adapter picker,
 * the live dashboard and the error and disconnect paths. Each test first sets Bluetooth, the
 * paired devices and the car's values with pairStandIns. It then launches the activity, taps by
 * visible text and reads the screen with screenTexts. Order matters: pairStandIns leaves
 * BLUETOOTH_CONNECT denied, so launch must grant it afterwards whenever a test wants a granted
 * start.
 */
package dev.zaltatro.belacar

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import dev.zaltatro.belacar.stubs.Car
import dev.zaltatro.belacar.stubs.answerPermission
import dev.zaltatro.belacar.stubs.pairStandIns
import dev.zaltatro.belacar.stubs.screenTexts
import org.hamcrest.MatcherAssert.assertThat
import org.hamcrest.Matchers.hasItems
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Grants BLUETOOTH_CONNECT before the activity starts, so the first composition already sees
     * it; with granted false the denial left by pairStandIns stays and the screen opens on the
     * permission gate.
     */
    private fun launch(granted: Boolean = true): ActivityScenario<MainActivity> {
        if (granted) {
            shadowOf(ApplicationProvider.getApplicationContext<Application>())
                .grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        }
        return ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * Blocks up to 10 seconds until at least one node carries exactly this text, since the screen
     * changes some time after a tap and a single check could run too early.
     */
    private fun waitFor(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Pairs one adapter named OBDII for the given car, taps it, waits for until and hands every
     * screen text to check. refuse makes the connection fail at once; diesAfter makes it fail
     * after that many answered commands. The scenario closes when check returns.
     */
    private fun connect(car: Car, refuse: Boolean = false, diesAfter: Int = 0, until: String, check: (List<String>) -> Unit) {
        pairStandIns(listOf("OBDII"), car, refuse = refuse, diesAfter = diesAfter)
        launch().use {
            rule.onNodeWithText("OBDII").performClick()
            waitFor(until)
            check(screenTexts(rule))
        }
    }

    @Test
    fun startShowsTitleAndSubtitle() {
        // Without the permission the header still shows, so it does not depend on the gate.
        launch(granted = false).use {
            rule.onNodeWithText("belacar").assertExists()
            rule.onNodeWithText("Consumo en vivo · Rodius").assertExists()
        }
    }

    @Test
    fun permissionGateRequestsConnectThenShowsPicker() {
        // Pairs the device before launch so the picker has it to list once the permission arrives.
        pairStandIns(listOf("OBDII"), Car())
        launch(granted = false).use { scenario ->
            rule.onNodeWithText("OBDII").assertDoesNotExist()
            rule.onNodeWithText("Conceder permiso").performClick()
            scenario.onActivity {
                // The tap must request BLUETOOTH_CONNECT alone.
                assertEquals(listOf(Manifest.permission.BLUETOOTH_CONNECT), shadowOf(it).lastRequestedPermission.requestedPermissions.toList())
            }
            // Grants the permission and delivers the result to the activity; the picker must then
            // list OBDII without a relaunch.
            answerPermission(scenario, granted = true)
            rule.onNodeWithText("OBDII").assertExists()
        }
    }

    @Test
    fun pickerShowsDeviceNameOrAddress() {
        // The empty second name leaves that device unnamed, so the picker must show its hardware
        // address in its place.
        pairStandIns(listOf("OBDII", ""), Car())
        launch().use {
            assertThat(screenTexts(rule), hasItems("Desconectado", "OBDII", "00:1D:A5:68:98:8C"))
        }
    }

    @Test
    fun pickerTellsWhyNoDeviceShows() {
        for ((state, message) in listOf(
            "off" to "Bluetooth apagado. Activalo y vuelve a esta pantalla.",
            "unpaired" to "No hay dispositivos emparejados. Empareja el ELM327 en Ajustes de Bluetooth.",
            "absent" to "Este dispositivo no tiene Bluetooth.",
        )) {
            // launch() grants the permission, so each message comes from the adapter state and not
            // from the gate.
            pairStandIns(listOf("OBDII"), Car(), state)
            launch().use { rule.onNodeWithText(message).assertExists() }
        }
    }

    @Test
    fun connectPollsRpmSpeedAndFuel() {
        // 6.0 L/h at 80 km/h gives 6.0 × 100 / 80 = 7.5 L/100 km. The source line shows PID 0x5E
        // was used, although the default Car also offers MAF.
        connect(Car(rpm = 2000, speedKmh = 80, fuelRateLh = 6.0), until = "L/100 km") {
            assertThat(it, hasItems("Conectado", "2000", "80", "%.1f".format(6.0), "%.1f".format(7.5), "Fuente consumo: OBD 015E (real)"))
        }
    }

    @Test
    fun dashboardShowsLitresPerHourWhenStoppedAndDashWithoutFuelPid() {
        // At 0 km/h there is no per-distance figure, so the dashboard shows L/h with the stopped
        // label.
        connect(Car(speedKmh = 0, fuelRateLh = 4.0), until = "L/h (parado)") {
            assertThat(it, hasItems("%.1f".format(4.0), "Velocidad", "RPM", "Caudal"))
        }
        // With neither fuel PID the car still answers RPM and speed, but the consumption value is
        // a dash.
        connect(Car(fuelPids = emptySet()), until = "Fuente consumo: sin PID de consumo") {
            assertThat(it, hasItems("—", "sin PID de consumo"))
        }
    }

    @Test
    fun disconnectClosesSocketAndShowsPicker() {
        // Also while the adapter is still busy with its reset: that session must not come back.
        for (resetMs in listOf(0L, 2000L)) {
            // Keeps the socket so the test can check afterwards that the app closed it; resetMs
            // delays the ATZ answer by that many milliseconds.
            val socket = pairStandIns(listOf("OBDII"), Car(), resetMs = resetMs)!!
            launch().use {
                rule.onNodeWithText("OBDII").performClick()
                waitFor("Desconectar")
                // Scrolls first because the button may lie below the visible part of the
                // dashboard.
                rule.onNodeWithText("Desconectar").performScrollTo().performClick()
                waitFor("Elige el adaptador OBD:")
                // The picker reappearing is not enough: the socket itself must end up closed.
                rule.waitUntil(10_000) { !socket.isConnected }
                assertThat(screenTexts(rule), hasItems("Desconectado", "OBDII"))
            }
        }
    }

    @Test
    fun failedConnectOrReadEndsSessionWithError() {
        // refuse makes the socket's connect throw, so the session ends before any command and the
        // error carries the exception text.
        connect(Car(), refuse = true, until = "Error: Connection refused") {
            assertThat(it, hasItems("Desconectado", "OBDII"))
        }
        // The adapter answers the init, the probe and one poll, then goes dead.
        connect(Car(), diesAfter = 12, until = "Error: Pipe closed") {
            assertThat(it, hasItems("Desconectado", "OBDII"))
        }
    }
}
