package com.android.tools.sherlock.common.system.common

import perfetto.protos.GpuCounterDescriptorOuterClass.GpuCounterDescriptor.GpuCounterGroup

/** Derives the group of a GPU counter from keywords, for devices that do not group their counters. */
object GpuCounterGroupMatcher {
  /** The display name of each group, e.g. "Ray Tracing" for RAY_TRACING. */
  val GPU_COUNTER_GROUP_NAMES: Map<GpuCounterGroup, String> = GpuCounterGroup.values().associateWith { group ->
    group.name.split('_').joinToString(" ") { word -> word.lowercase().replaceFirstChar { it.uppercaseChar() } }
  }

  /** Checked in this order; a keyword matches the start of a word. */
  private val KEYWORDS: List<Pair<GpuCounterGroup, List<String>>> = listOf(
    GpuCounterGroup.VERTICES to listOf("vert"),
    GpuCounterGroup.FRAGMENTS to listOf("fragment", "pixel"),
    GpuCounterGroup.PRIMITIVES to listOf("primitive", "triangle"),
    GpuCounterGroup.COMPUTE to listOf("compute", "kernel"),
    GpuCounterGroup.RAY_TRACING to listOf("ray"),
    GpuCounterGroup.MEMORY to listOf("memory", "bandwidth", "read", "write", "cache"),
    GpuCounterGroup.SYSTEM to listOf("utilization", "frequency", "clock", "busy", "power", "temperature"),
  )

  /**
   * The first group with a keyword in the counter's [name], else in its [description]; UNCLASSIFIED
   * when neither has one. E.g. "Vertex Instructions" gives VERTICES, "Read Bandwidth" MEMORY.
   */
  fun match(name: String, description: String): GpuCounterGroup =
    find(name) ?: find(description) ?: GpuCounterGroup.UNCLASSIFIED

  private fun find(text: String): GpuCounterGroup? {
    val words = text.lowercase().split(Regex("[^a-z0-9]+"))
    return KEYWORDS.firstOrNull { (_, keywords) -> words.any { word -> keywords.any { word.startsWith(it) } } }?.first
  }
}
