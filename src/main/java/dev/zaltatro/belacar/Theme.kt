package dev.zaltatro.belacar

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/** The app's Material 3 theme, with the default colour scheme that the screens read. */
@Composable
fun BelacarTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
