package com.android.tools.sherlock.common.system.services

import com.android.tools.sherlock.common.system.views.constants.SherlockDarkTheme
import com.android.tools.sherlock.common.system.views.constants.SherlockLightTheme
import com.android.tools.sherlock.common.system.views.constants.ThemePalette
import com.intellij.ide.ui.LafManagerListener
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.util.EventDispatcher
import com.intellij.util.ui.UIUtil
import java.util.EventListener

@Service(Service.Level.APP)
class SherlockThemeService : Disposable {

    fun interface ThemeChangedListener : EventListener {
        /** Called when the theme is changed. */
        fun onThemeChanged(newPalette: ThemePalette)
    }

    private val eventDispatcher = EventDispatcher.create(ThemeChangedListener::class.java)

    /**
     * Written by the look-and-feel listener and read from any thread.
     */
    @Volatile
    var currentPalette: ThemePalette = determinePalette()
        private set

    init {
        // Connecting with this service as parent ends the subscription when the service is
        // disposed, which is why dispose has no body.
        val connection = ApplicationManager.getApplication().messageBus.connect(this)

        // This listener fires when the user changes the theme in IntelliJ's settings.
        connection.subscribe(
            LafManagerListener.TOPIC,
            LafManagerListener { _ ->
                updateTheme()
            },
        )
    }

    /**
     * Updates the UI theme for the Sherlock tooling window. The theme is either Dark or Light mode.
     */
    private fun updateTheme() {
        // Icons are reloaded before listeners are told, so they redraw with the new icons.
        ThemeIconLoaderService.getInstance().reloadIcons()
        val newPalette = determinePalette()
        currentPalette = newPalette
        // Notify all listeners of the theme change
        eventDispatcher.multicaster.onThemeChanged(newPalette)
    }

    /**
     * Determines the appropriate theme palette based on the current application theme.
     */
    private fun determinePalette(): ThemePalette = if (UIUtil.isUnderDarcula()) SherlockDarkTheme() else SherlockLightTheme()

    fun addListener(
        listener: ThemeChangedListener,
        disposable: Disposable,
    ) {
        // The listener is removed automatically when the given disposable is disposed.
        eventDispatcher.addListener(listener, disposable)
    }

    companion object {
        fun getInstance(): SherlockThemeService = ApplicationManager.getApplication().getService(SherlockThemeService::class.java)
    }

    override fun dispose() {}
}
