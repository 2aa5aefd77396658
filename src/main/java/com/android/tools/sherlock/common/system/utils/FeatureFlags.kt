package com.android.tools.sherlock.common.system.utils

/** Feature switches, read from system properties. */
object FeatureFlags {
  /** The new trace panel architecture (NewTraceComponent); on unless `sherlock.newTracePanelArch=false`. */
  fun isNewTracePanelArchEnabled(): Boolean = System.getProperty("sherlock.newTracePanelArch", "true").toBoolean()

  /** All traces of a folder share one "screenshots" folder; off unless `sherlock.screenshots.newDirStructure=true`. */
  val newDirStructureEnabled: Boolean
    get() = System.getProperty("sherlock.screenshots.newDirStructure", "false").toBoolean()
}
