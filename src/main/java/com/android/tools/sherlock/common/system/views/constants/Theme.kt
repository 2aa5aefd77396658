package com.android.tools.sherlock.common.system.views.constants

import com.android.tools.sherlock.common.system.perfetto.models.ThreadInfo
import com.android.tools.sherlock.common.system.services.SherlockThemeService
import com.android.tools.sherlock.common.system.services.ThemeIconLoaderService
import com.google.common.collect.HashMultimap
import com.intellij.openapi.components.service
import com.intellij.ui.JBColor

// service to obtain color palettes based on the current theme.
fun getThemeService(): SherlockThemeService {
  return service<SherlockThemeService>()
}

// service to load the icons used by the panel.
fun getIconLoaderService(): ThemeIconLoaderService {
  return service<ThemeIconLoaderService>()
}

/** Singleton containing UI constants such as colors and icons. */
object Theme {

  /** Colors specific to the UI. If possible, prefer SharedColors. */
  object Color {
    /** Background */
    val BACKGROUND: java.awt.Color
      get() = getThemeService().currentPalette.background

    /** SELECTION_BACKGROUND */
    val SELECTION_BACKGROUND: java.awt.Color
      get() = getThemeService().currentPalette.selectionBackground

    /** TextMain */
    val TEXT_MAIN: java.awt.Color
      get() = getThemeService().currentPalette.textMain

    /** TextAlt */
    val TEXT_ALT: java.awt.Color
      get() = getThemeService().currentPalette.textAlt

    /** TextTrackEvent */
    val TEXT_TRACK_EVENT: java.awt.Color
      get() = getThemeService().currentPalette.textTrackEvent
    /** TextTrackEventAlt */
    val TEXT_TRACK_EVENT_ALT: java.awt.Color
      get() = getThemeService().currentPalette.textTrackEventAlt

    /** TimelineRuler */
    val TIMELINE_RULER: java.awt.Color
      get() = getThemeService().currentPalette.timelineRuler

    /** Loading text in track view */
    val LOADING_TEXT: java.awt.Color
      get() = getThemeService().currentPalette.loadingText

    /** Loading background in ruler view */
    val LOADING_BACKGROUND: java.awt.Color
      get() = getThemeService().currentPalette.loadingBackground

    /** Gridline */
    val GRIDLINE: java.awt.Color
      get() = getThemeService().currentPalette.gridLine

    /** Track graph border */
    val PANEL_BORDER: java.awt.Color
      get() = getThemeService().currentPalette.panelBorder

    /** Expanded track background */
    val EXPANDED_TRACK_BACKGROUND: java.awt.Color
      get() = getThemeService().currentPalette.expandedTrackBackground

    /** Primary alternating color for transparent slices on a timeline. */
    val INDENT_PRIMARY_COLOR: java.awt.Color
      get() = getThemeService().currentPalette.indentPrimaryColor

    /** Contrasting alternating color for transparent slices on a timeline. */
    val INDENT_CONTRASTING_COLOR: java.awt.Color
      get() = getThemeService().currentPalette.indentContrastingColor

    fun getAlternatingIndentColor(depth: Int): java.awt.Color {
      // An even depth gives the primary color. An odd depth, including a negative one (remainder
      // -1), gives the contrasting color.
      return if (depth % 2 == 0) INDENT_PRIMARY_COLOR else INDENT_CONTRASTING_COLOR
    }

    /** VSync highlight color. */
    val VSYNC_HIGHLIGHT: java.awt.Color
      get() = getThemeService().currentPalette.vsyncHighlight

    /** Counter fill */
    val MAIN_TRACK_COUNTER_FILL: java.awt.Color
      get() = getThemeService().currentPalette.mainTrackCounterFill

    val MAIN_TRACK_SELECTION: java.awt.Color
      get() = getThemeService().currentPalette.mainTrackSelection

    val TOOLTIP_BACKGROUND: java.awt.Color
      get() = getThemeService().currentPalette.tooltipBackground

    val COUNTER_HOVER_FILL: java.awt.Color
      get() = getThemeService().currentPalette.counterHoverFill

    val FLAG_LINE: java.awt.Color
      get() = getThemeService().currentPalette.flagLine

    val FLAG_HOVER: java.awt.Color
      get() = getThemeService().currentPalette.flagHover

    /**
     * The color of the circle shown when the user hovers over a slice with indication of the exact
     * position.
     */
    val CURSOR_INDICATION_CIRCLE: java.awt.Color
      get() = getThemeService().currentPalette.cursorIndicationCircle

    val TIME_HIGHLIGHT_BORDER: java.awt.Color
      get() = getThemeService().currentPalette.timeHighlightBorder

    val TIME_HIGHLIGHT_COVER: java.awt.Color
      get() = getThemeService().currentPalette.timeHighlightCover

    /**
     * This is a fixed color, independent of the current palette.
     */
    val TIME_HIGHLIGHT_EMPHASIZE: java.awt.Color = SharedColors.EMPHASIS_YELLOW

    val FLOW_ARROW: java.awt.Color = SharedColors.FLOW_RED

    // IntelliJ specific
    val SPLIT_PANE_DIVIDER: java.awt.Color = JBColor.border()

    val DISABLED = SharedColors.GRAY_8
    /**
     * This is read once when Color is initialized, so it keeps the palette of that moment rather
     * than following later theme changes.
     */
    val MEM_BUFFCACHE_SELECTION_INDICATOR = COUNTER_HOVER_FILL
    val MEM_SUMMARY_USED_SELECTION_INDICATOR = SharedColors.PACIFIC_BLUE
    val CURRENT_IN_SELECTION_INDICATOR = SharedColors.GREEN
    val CURRENT_OUT_SELECTION_INDICATOR = SharedColors.ORANGE
  }

  /** Colors associated with threads. */
  object Thread {
    /**
     * The slice color functions index this list modulo its size, so reordering or resizing it
     * changes which color each thread or title gets.
     */
    val threadColors: List<java.awt.Color> =
      listOf(
        SharedColors.BLUE,
        SharedColors.ORANGE,
        SharedColors.GREEN,
        SharedColors.PURPLE,
        SharedColors.PINK,
        SharedColors.TURQUOISE,
        SharedColors.TAN,
        SharedColors.TEAL,
        SharedColors.DARK_ORANGE,
        SharedColors.LIME,
        SharedColors.MAGENTA,
        SharedColors.CORAL,
        SharedColors.SEAFOAM,
        SharedColors.LAVENDER,
        SharedColors.GOLD,
        SharedColors.SKY_BLUE,
        SharedColors.ROSE,
        SharedColors.MINT,
      )

    /**
     * The alpha of 90 out of 255 keeps the hue while letting the background show through.
     */
    private fun java.awt.Color.faded(): java.awt.Color = java.awt.Color(red, green, blue, 90)

    /**
     * Gets the color to use for the slice in the thread.
     *
     * Colors are distributed by upid, or by utid when the upid is 0. When threads are selected,
     * unselected threads of a selected process are faded and all other threads are disabled.
     */
    fun getSliceColorForThread(
      thread: ThreadInfo,
      selectedThreads: HashMultimap<Long, Long>,
    ): java.awt.Color {
      // Threads of the same process share a color because upid is used when nonzero; a utid is
      // used only when upid is 0. Example: upid 0, utid 25 gives 25 % 18 = 7, the eighth entry.
      val factor = if (thread.upid != 0L) thread.upid else thread.utid
      val color = threadColors[factor.hashCode() % threadColors.size]
      // selectedThreads maps a upid to its selected utids. An empty map means nothing is selected,
      // so every thread keeps its color.
      return if (selectedThreads.isEmpty() || selectedThreads.containsValue(thread.utid)) {
        color
      } else if (selectedThreads.containsKey(thread.upid)) {
        color.faded()
      } else {
        Color.DISABLED
      }
    }

    fun getActivitySliceColorForThread(title: String, depth: Int): java.awt.Color {
      // Only the text before the first comma is hashed, so "Foo,1" and "Foo,2" get the same color.
      // A title without a comma is hashed whole.
      val commaIndex = title.indexOf(',')
      val activityNameHashCode = if (commaIndex == -1) title.hashCode() else title.substring(0, commaIndex).hashCode()
      // Mixes the depth into the hash of the activity name so that nested slices get
      // different colors.
      val colorCode = activityNameHashCode xor depth
      // Masking with 0x7fffffff clears the sign bit so the modulo never yields a negative index.
      // Example: Int.MIN_VALUE + 8 masks to 8, and 8 % 18 = 8.
      return threadColors[((colorCode + 8) and 0x7fffffff) % threadColors.size]
    }

    /** Gets the color to use for the slice. */
    fun getSliceColor(title: String): java.awt.Color {
      // Depth 0 leaves the hash unchanged by the xor, so this matches the top-level activity color
      // for the same title.
      return getActivitySliceColorForThread(title, 0)
    }

    object State {
      /** All tasks having at least one thread in Runnable (R) or Runnable (Preempted, R+) state.  */
      val RUNNABLE = SharedColors.PACIFIC_BLUE

      /** All tasks having at least one thread in Running state.  */
      val RUNNING = SharedColors.GREEN

      /**
       * All tasks which have no threads in Running / Runnable / Runnable (Preempt) and have at least
       * one thread in a sleeping state (any of S, I, D).
       */
      val SLEEPING = SharedColors.GREY

      /**
       * All tasks which are non sleeping (Running, Runnable, Runnable (Preempt)) and have at least
       * one thread in a warning state (any of S / D / I).
       */
      val BLOCKED_WARN = SharedColors.DARK_ORANGE
    }
  }

  /** Colors associated with frames. */
  object Frame {
    /**
     * Gets the color to use for the slice in a frame.
     *
     * If the frame number is not found in the selectedFrames parameter then alternating shades of
     * grey are used. Otherwise, the color of the slice is based on its title.
     */
    fun getSliceColorForFrame(
      title: String,
      frameNumber: Long,
      selectedFrameNumbers: Set<Long>,
    ): java.awt.Color {
      // An empty set means no frame is selected, so every frame is colored by its title.
      return if (selectedFrameNumbers.isEmpty() || selectedFrameNumbers.contains(frameNumber)) {
        Thread.getSliceColor(title)
      } else if (frameNumber % 2 == 0L) {
        Color.DISABLED
      } else {
        Color.DISABLED.darker()
      }
    }
  }

  /** Colors associated with CPU. */
  object Cpu {
    /** Color to use for idle periods of CPU rectangles. */
    val CPU_FREQ_IDLE: java.awt.Color
      get() = getThemeService().currentPalette.cpuFreqIdle

    val cpuColors: List<java.awt.Color> =
      listOf(
        SharedColors.BLUE,
        SharedColors.ORANGE,
        SharedColors.GREEN,
        SharedColors.PURPLE,
        SharedColors.PINK,
        SharedColors.TURQUOISE,
        SharedColors.TAN,
        SharedColors.TEAL,
        SharedColors.DARK_ORANGE,
        SharedColors.LIME,
        SharedColors.MAGENTA,
        SharedColors.CORAL,
        SharedColors.SEAFOAM,
        SharedColors.LAVENDER,
        SharedColors.GOLD,
        SharedColors.SKY_BLUE,
        SharedColors.ROSE,
        SharedColors.MINT,
      )

    fun getColorForCpu(cpu: Int): java.awt.Color {
      // Expects cpu >= 0. Past the list size the colors wrap, so cpu 20 gives index 2.
      val colorIndex = cpu % cpuColors.size
      return cpuColors[colorIndex]
    }

    /**
     * Get a darker shade of the color for CPU borders. This improves visual separation between
     * slices.
     */
    fun getBorderColorForCpu(cpu: Int): java.awt.Color {
      val baseColor = getColorForCpu(cpu)
      // Make the color 30% darker for borders
      return getDarkerColor(baseColor)
    }

    /**
     * Darkens a color by a given factor.
     * @param color The color to darken
     * @param factor A factor between 0 and 1, where 0 is completely black and 1 is unchanged
     */
    private fun getDarkerColor(color: java.awt.Color, factor: Float = 0.7f): java.awt.Color {
      // toInt truncates, so 255 * 0.7 = 178.5 becomes 178. The result is opaque because the alpha
      // of the input is dropped.
      val red = (color.red * factor).toInt()
      val green = (color.green * factor).toInt()
      val blue = (color.blue * factor).toInt()
      return java.awt.Color(red, green, blue)
    }
  }

  /** Colors associated with memory tracks. */
  object Memory {
    val UNUSED_BACKGROUND = SharedColors.GRAY_14
    /**
     * This is captured once at initialization, unlike the getters in Color that read the current
     * palette on every access.
     */
    val BUFFERS_BACKGROUND = Color.MAIN_TRACK_COUNTER_FILL
    val USED_BACKGROUND = SharedColors.PACIFIC_BLUE
  }

  /** Colors associated with memory process tracks. */
  object Process {
    /**
     * This is captured once at initialization, so it does not follow later theme changes.
     */
    val RSS_SHARED_BACKGROUND = Color.MAIN_TRACK_COUNTER_FILL
    val RSS_ANON_BACKGROUND = Memory.USED_BACKGROUND
    val RSS_FILE_BACKGROUND = SharedColors.VIVID_BLUE
    val RSS_SWAP_BACKGROUND = SharedColors.DARK_ORANGE
  }

  /** Colors associated with Battery charge/discharge tracks. */
  object Battery {
    val BATTERY_IN_BACKGROUND = SharedColors.GREEN
    val BATTERY_OUT_BACKGROUND = SharedColors.ORANGE
  }

  /** Colors associated with the jank tracks. */
  object Jank {
    val SELF_JANK = java.awt.Color(0xFF5722)
    val OTHER_JANK = java.awt.Color(0xFFEB3B)
    val DROPPED_FRAME = java.awt.Color(0x03A9F4)
    val BUFFER_STUFFING = java.awt.Color(0xC0D588)
    val NO_JANK = java.awt.Color(0x4CAF50)
    val DISPLAY_OFF_OR_NON_ANIMATING = java.awt.Color(0xF5F5F5)
    val DEFAULT_JANK = java.awt.Color(0xF515E0)

    val PARTIAL_SELF_JANK = java.awt.Color(0xEF9A9A)
    val PARTIAL_OTHER_JANK = java.awt.Color(0xFFF9C4)
    val PARTIAL_DROPPED_FRAME = java.awt.Color(0x90CAF9)
    val PARTIAL_BUFFER_STUFFING = java.awt.Color(0xDCEDC8)
    val PARTIAL_NO_JANK = java.awt.Color(0xA5D6A7)
    val PARTIAL_DEFAULT_JANK = java.awt.Color(0xF48FB1)

    /**
     * Scheme which assigns colors to the jank type of frames.
     *
     * @param jankTag: The type of Jank that this frame is associated with.
     * @param jankSeverityType: The severity of that frame's jank, whether it is partial or full.
     */
    fun getColorSchemeForJank(jankTag: String?, jankSeverityType: String?): java.awt.Color {
      // Any severity other than "Partial", including null, uses the full-jank colors. A null or
      // unknown tag falls through to the default color.
      return if (jankSeverityType == "Partial") {
        when (jankTag) {
          "Self Jank" -> { PARTIAL_SELF_JANK }
          "Other Jank" -> { PARTIAL_OTHER_JANK }
          "Dropped Frame" -> { PARTIAL_DROPPED_FRAME }
          "Buffer Stuffing" -> { PARTIAL_BUFFER_STUFFING }
          "SurfaceFlinger Stuffing" -> { PARTIAL_BUFFER_STUFFING }
          "No Jank" -> { PARTIAL_NO_JANK }
          "Non Animating" -> { DISPLAY_OFF_OR_NON_ANIMATING }
          "Display not ON" -> { DISPLAY_OFF_OR_NON_ANIMATING }
          else -> { PARTIAL_DEFAULT_JANK }
        }
      } else {
        when (jankTag) {
          "Self Jank" -> { SELF_JANK }
          "Other Jank" -> { OTHER_JANK }
          "Dropped Frame" -> { DROPPED_FRAME }
          "Buffer Stuffing" -> { BUFFER_STUFFING }
          "SurfaceFlinger Stuffing" -> { BUFFER_STUFFING }
          "No Jank" -> { NO_JANK }
          "Non Animating" -> { DISPLAY_OFF_OR_NON_ANIMATING }
          "Display not ON" -> { DISPLAY_OFF_OR_NON_ANIMATING }
          else -> { DEFAULT_JANK }
        }
      }
    }
  }

  object Async {
    fun getAsyncSliceColor(
      trackName: String,
      eventTitle: String,
      jankTag: String?,
      jankSeverityType: String?,
    ): java.awt.Color {
      // Only these two exact track names get jank coloring. Every other track is colored by the
      // hash of the event title.
      return when (trackName) {
        "Actual Timeline" -> {
          Jank.getColorSchemeForJank(jankTag, jankSeverityType)
        }
        "Expected Timeline" -> {
          // Expected frames always show as no jank, whatever tag or severity is passed.
          Jank.NO_JANK
        }
        else -> {
          Thread.getSliceColor(eventTitle)
        }
      }
    }
  }

  /** All icons used by the panel. */
  enum class Icon(val iconPath: String, val preferredSize: Int) {
    ARROW_DOWN("fold/fold.svg", 18),
    ARROW_RIGHT("fold/unfold.svg", 18),
    PIN_ACTIVE("pin/pinSelected.svg", 16),
    PIN_INACTIVE("pin/pin.svg", 16),
    UNFOLD_LESS("expand/collapse.svg", 18),
    UNFOLD_MORE("expand/expand.svg", 18),
    FLAG("flag/flag.svg", 24),
    FLAG_FILLED("flag/flag_filled.svg", 24),
    FLAG_GREYED("flag/flag_greyed.svg", 24),
    ;

    fun get(): javax.swing.Icon {
      return getIconLoaderService().getIcon(iconPath)
    }
  }
}
