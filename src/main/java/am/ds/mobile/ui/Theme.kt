/*
 * Defines a fixed blue-based Material 3 light and dark color scheme and applies one of them to a
 * composable subtree according to the system dark-mode setting. The two private schemes are
 * reached only through DsTheme. The public status tones sit outside MaterialTheme, so callers must
 * choose the light or dark variant themselves.
 */
package am.ds.mobile.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Primary and surfaceTint share one blue, and inversePrimary equals the Dark primary, so the two
 * schemes mirror each other's accents; all surface container roles are set explicitly rather than
 * left to the library defaults.
 */
private val Light = lightColorScheme(
    primary = Color(0xFF1B589F), onPrimary = Color.White,
    primaryContainer = Color(0xFFD6E4F7), onPrimaryContainer = Color(0xFF0A2A52),
    inversePrimary = Color(0xFF9CC4F5),
    secondary = Color(0xFF3E7FC5), onSecondary = Color.White,
    secondaryContainer = Color(0xFFDCE8F7), onSecondaryContainer = Color(0xFF0F2F55),
    tertiary = Color(0xFF1F7A99), onTertiary = Color.White,
    tertiaryContainer = Color(0xFFD2EEF7), onTertiaryContainer = Color(0xFF002B3A),
    background = Color(0xFFF8FAFD), onBackground = Color(0xFF191C20),
    surface = Color(0xFFF8FAFD), onSurface = Color(0xFF191C20),
    surfaceVariant = Color(0xFFE1E8F2), onSurfaceVariant = Color(0xFF43505F),
    surfaceTint = Color(0xFF1B589F),
    inverseSurface = Color(0xFF2E3136), inverseOnSurface = Color(0xFFEFF1F6),
    outline = Color(0xFF73808F), outlineVariant = Color(0xFFC3CCD8),
    surfaceBright = Color(0xFFF8FAFD),
    surfaceContainer = Color(0xFFECF1F8), surfaceContainerHigh = Color(0xFFE6ECF5),
    surfaceContainerHighest = Color(0xFFE0E7F1), surfaceContainerLow = Color(0xFFF2F6FB),
    surfaceContainerLowest = Color.White, surfaceDim = Color(0xFFD8DEE7),
)

/**
 * Background, surface and surfaceDim share one near-black, while surfaceBright and the container
 * steps grow lighter as elevation rises.
 */
private val Dark = darkColorScheme(
    primary = Color(0xFF9CC4F5), onPrimary = Color(0xFF002E5C),
    primaryContainer = Color(0xFF0E3F73), onPrimaryContainer = Color(0xFFD6E4F7),
    inversePrimary = Color(0xFF1B589F),
    secondary = Color(0xFFA9C8EC), onSecondary = Color(0xFF0F2F55),
    secondaryContainer = Color(0xFF274669), onSecondaryContainer = Color(0xFFDCE8F7),
    tertiary = Color(0xFF86D1EC), onTertiary = Color(0xFF00354A),
    tertiaryContainer = Color(0xFF004D67), onTertiaryContainer = Color(0xFFD2EEF7),
    background = Color(0xFF0F1419), onBackground = Color(0xFFE1E3E8),
    surface = Color(0xFF0F1419), onSurface = Color(0xFFE1E3E8),
    surfaceVariant = Color(0xFF3F4854), onSurfaceVariant = Color(0xFFC3CCD8),
    surfaceTint = Color(0xFF9CC4F5),
    inverseSurface = Color(0xFFE1E3E8), inverseOnSurface = Color(0xFF2E3136),
    outline = Color(0xFF8D96A2), outlineVariant = Color(0xFF3F4854),
    surfaceBright = Color(0xFF353A41),
    surfaceContainer = Color(0xFF1B2128), surfaceContainerHigh = Color(0xFF252B33),
    surfaceContainerHighest = Color(0xFF30363E), surfaceContainerLow = Color(0xFF171C22),
    surfaceContainerLowest = Color(0xFF0A0F14), surfaceDim = Color(0xFF0F1419),
)

/** Статусные тона, согласованные со светлым/тёмным фоном. */
val PlusLight = Color(0xFF1A7F37); val PlusDark = Color(0xFF56D364)
/**
 * Each tone is a light/dark pair kept out of the color scheme, so a caller reading
 * MaterialTheme.colorScheme will not find them.
 */
val MinusLight = Color(0xFFB3261E); val MinusDark = Color(0xFFF2B8B5)
val WarnLight = Color(0xFF9A6700); val WarnDark = Color(0xFFE3B341)

/**
 * Wrap screen content once near the root so that nested Material components read these colors.
 */
@Composable
fun DsTheme(content: @Composable () -> Unit) {
    // There is no in-app override: the scheme always follows the system setting, checked each time
    // this composes.
    MaterialTheme(colorScheme = if (isSystemInDarkTheme()) Dark else Light, content = content)
}
