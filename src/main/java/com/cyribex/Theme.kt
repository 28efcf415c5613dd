/*
 * Builds the Compose Material 3 colours and type the app's theme uses. Each colour scheme sets
 * only primary, onPrimary, background and surface, so every other role keeps the library default
 * for light or dark. The typography keeps Material's default sizes, weights and spacing and
 * changes only the font family of each of the fifteen styles. The light scheme must be called from
 * composition because it reads a colour resource.
 */
package com.cyribex

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

private val IcashBlue = Color(0xFF1565C0)
private val IcashLightBlue = Color(0xFF90CAF9)
private val IcashDarkBackground = Color(0xFF121417)
private val IcashDarkSurface = Color(0xFF1E2226)

/**
 * The light scheme draws on the window background of the app theme (app_background), so the
 * Compose surface and the window behind it have the same colour.
 */
@Composable
fun icashLightColorScheme(): ColorScheme = lightColorScheme(
    primary = IcashBlue,
    onPrimary = Color.White,
    background = colorResource(R.color.app_background),
    surface = Color.White,
)

/**
 * Built only from constants, so unlike the light scheme it does not follow the window background
 * resource.
 */
@Composable
fun icashDarkColorScheme(): ColorScheme = darkColorScheme(
    primary = IcashLightBlue,
    onPrimary = Color.Black,
    background = IcashDarkBackground,
    surface = IcashDarkSurface,
)

/**
 * Only these four weights have their own font file; a style asking for another weight gets the
 * closest match the font system picks from these.
 */
private val FiraSans = FontFamily(
    Font(R.font.fira_sans_regular, FontWeight.Normal),
    Font(R.font.fira_sans_medium, FontWeight.Medium),
    Font(R.font.fira_sans_semibold, FontWeight.SemiBold),
    Font(R.font.fira_sans_bold, FontWeight.Bold),
)

/**
 * Material's default sizes and weights, every style set in Fira Sans.
 */
fun firaSansTypography(): Typography {
    // A default Typography supplies the base values of every style.
    val base = Typography()
    // copy keeps size, weight, line height and letter spacing of the base style and replaces only
    // the font family.
    fun TextStyle.fira() = copy(fontFamily = FiraSans)
    return Typography(
        displayLarge = base.displayLarge.fira(),
        displayMedium = base.displayMedium.fira(),
        displaySmall = base.displaySmall.fira(),
        headlineLarge = base.headlineLarge.fira(),
        headlineMedium = base.headlineMedium.fira(),
        headlineSmall = base.headlineSmall.fira(),
        titleLarge = base.titleLarge.fira(),
        titleMedium = base.titleMedium.fira(),
        titleSmall = base.titleSmall.fira(),
        bodyLarge = base.bodyLarge.fira(),
        bodyMedium = base.bodyMedium.fira(),
        bodySmall = base.bodySmall.fira(),
        labelLarge = base.labelLarge.fira(),
        labelMedium = base.labelMedium.fira(),
        labelSmall = base.labelSmall.fira(),
    )
}
