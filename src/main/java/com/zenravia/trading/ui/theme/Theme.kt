/*
 * Builds a private dark Material 3 color scheme from public palette colors and applies it to
 * content through one composable wrapper.
 */
package com.zenravia.trading.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val Navy = Color(0xFF07111F)
val NavyRaised = Color(0xFF0D1B2E)
val NavyCard = Color(0xFF11233A)
val Mint = Color(0xFF19CFA2)
val Amber = Color(0xFFFFB447)
val Danger = Color(0xFFFF6B7A)
val SoftText = Color(0xFFA9B8CC)

/**
 * Each fill role pairs with a contrasting on-color, and onSurface and onBackground share one
 * near-white.
 */
private val ZenraviaColors = darkColorScheme(
    primary = Mint,
    onPrimary = Navy,
    secondary = Amber,
    onSecondary = Navy,
    surface = NavyRaised,
    surfaceVariant = NavyCard,
    onSurface = Color(0xFFF5F8FC),
    onSurfaceVariant = SoftText,
    error = Danger,
    background = Navy,
    onBackground = Color(0xFFF5F8FC)
)

@Composable
fun ZenraviaTheme(content: @Composable () -> Unit) {
    // Typography is read from the enclosing MaterialTheme and passed on unchanged, so only colors
    // change.
    MaterialTheme(colorScheme = ZenraviaColors, typography = MaterialTheme.typography, content = content)
}
