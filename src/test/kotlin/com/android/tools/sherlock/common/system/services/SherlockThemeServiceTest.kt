/*
 * Switches the IDE look and feel from light to dark and checks that SherlockThemeService swaps in
 * the dark palette and tells a registered listener exactly once. It also checks that Theme's
 * colour values follow the new palette and that the icons repaint differently. The listener is
 * tied to a disposable, and the finally block disposes it and switches back to light so later
 * tests start from the light theme.
 */
package com.android.tools.sherlock.common.system.services

import com.android.tools.sherlock.common.system.views.constants.SherlockDarkTheme
import com.android.tools.sherlock.common.system.views.constants.Theme
import com.android.tools.sherlock.common.system.views.constants.ThemePalette
import com.intellij.ide.ui.LafManager
import com.intellij.openapi.util.Disposer
import java.awt.image.BufferedImage
import javax.swing.Icon
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SherlockThemeServiceTest {
  @Test
  fun darkLookAndFeelSwapsPaletteAndIconsThenTellsListeners() {
    val laf = LafManager.getInstance()
    laf.setDark(false)
    val service = SherlockThemeService.getInstance()
    // Sampled while the light theme is active, so the dark icon can be compared with it.
    val lightFold = centre(Theme.Icon.ARROW_DOWN.get())
    val told = mutableListOf<ThemePalette>()
    val disposable = Disposer.newDisposable()
    // Registered after the switch to light, so only the switch to dark is recorded.
    service.addListener({ told.add(it) }, disposable)
    try {
      laf.setDark(true)
      assertTrue(service.currentPalette is SherlockDarkTheme)
      assertEquals(listOf(service.currentPalette), told)
      assertEquals(SherlockDarkTheme().background, Theme.Color.BACKGROUND)
      assertNotEquals(lightFold, centre(Theme.Icon.ARROW_DOWN.get()))
    } finally {
      Disposer.dispose(disposable)
      laf.setDark(false)
    }
  }

  /** The colour at the centre of the painted icon. */
  private fun centre(icon: Icon): Int {
    // ARGB, so alpha is part of the compared value.
    val image = BufferedImage(icon.iconWidth, icon.iconHeight, BufferedImage.TYPE_INT_ARGB)
    icon.paintIcon(null, image.createGraphics(), 0, 0)
    // Integer division picks the centre pixel, e.g. (8, 8) for a 16 by 16 icon.
    return image.getRGB(icon.iconWidth / 2, icon.iconHeight / 2)
  }
}
