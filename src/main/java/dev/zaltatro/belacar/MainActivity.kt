package dev.zaltatro.belacar

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Compose UI root: TripScreen drawn inside BelacarTheme, with no other setup.
        setContent { BelacarTheme { TripScreen() } }
    }
}
