package com.android.tools.sherlock.common.system.views.constants

import com.android.tools.sherlock.common.system.services.ThemeIconLoaderService

/** The icon service Theme.kt asks for is the one that [ThemeIconLoaderService] reloads on a theme change. */
typealias IconLoaderService = ThemeIconLoaderService
