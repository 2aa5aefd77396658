// Stands in for Jewel's org.jetbrains.jewel.foundation.theme.JewelTheme (the IDE-matching Compose theme).
package org.jetbrains.jewel.foundation.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color
import com.intellij.util.ui.UIUtil

interface JewelTheme {
  companion object {
    /** The theme's colours, following the host's light or dark look-and-feel. */
    val globalColors: GlobalColors
      @Composable @ReadOnlyComposable get() = if (UIUtil.isUnderDarcula()) DARK else LIGHT

    private val LIGHT = GlobalColors(BorderColors(disabled = Color(0xFFEBECF0)))
    private val DARK = GlobalColors(BorderColors(disabled = Color(0xFF43454A)))
  }
}

class GlobalColors(val borders: BorderColors)

class BorderColors(val disabled: Color)
