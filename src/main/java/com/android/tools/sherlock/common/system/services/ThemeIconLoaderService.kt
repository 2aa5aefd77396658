package com.android.tools.sherlock.common.system.services

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.util.IconLoader
import java.util.concurrent.ConcurrentHashMap
import javax.swing.Icon

/**
 * Loads the panel icons from `/icons/<path>` (IconLoader takes the `_dark` sibling under a dark
 * look-and-feel) and caches them until [reloadIcons].
 */
@Service(Service.Level.APP)
class ThemeIconLoaderService {
  private val icons = ConcurrentHashMap<String, Icon>()

  fun getIcon(path: String): Icon = icons.computeIfAbsent(path) { IconLoader.getIcon("/icons/$path", javaClass) }

  /** Drops the cached icons, so the next [getIcon] loads the current theme's variant. */
  fun reloadIcons() {
    icons.clear()
  }

  companion object {
    fun getInstance(): ThemeIconLoaderService =
      ApplicationManager.getApplication().getService(ThemeIconLoaderService::class.java)
  }
}
