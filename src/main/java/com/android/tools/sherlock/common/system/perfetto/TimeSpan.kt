package com.android.tools.sherlock.common.system.perfetto

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlin.math.abs

/** A span of trace time in nanoseconds, from [startNs] to [endNs]. */
data class TimeSpan(val startNs: Long, val endNs: Long) {
  /** Whether the whole of [other] lies within this span. */
  fun contains(other: TimeSpan): Boolean = other.startNs >= startNs && other.endNs <= endNs

  companion object {
    private val UNITS = listOf(1_000_000_000L to "s", 1_000_000L to "ms", 1_000L to "µs")

    /** A duration in the largest unit it fills, e.g. "1.5 ms", "2 s" or "300 ns". */
    fun timeToString(ns: Long): String {
      val format = DecimalFormat("0.###", DecimalFormatSymbols(Locale.US))
      val (scale, unit) = UNITS.firstOrNull { abs(ns) >= it.first } ?: return "$ns ns"
      return "${format.format(ns.toDouble() / scale)} $unit"
    }
  }
}
