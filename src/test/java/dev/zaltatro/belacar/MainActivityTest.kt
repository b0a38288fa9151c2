package dev.zaltatro.belacar

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun startShowsTitleAndPermissionGate() {
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("belacar").assertIsDisplayed()
            rule.onNodeWithText("Consumo en vivo · Rodius").assertIsDisplayed()
            rule.onNodeWithText("Conceder permiso").assertIsDisplayed()
        }
    }

    @Test
    fun grantedPermissionShowsPicker() {
        shadowOf(ApplicationProvider.getApplicationContext<Application>())
            .grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("Desconectado").assertIsDisplayed()
            rule.onNodeWithText("Conceder permiso").assertDoesNotExist()
        }
    }
}
