/*
 * Exercises TrackConfig.Builder with one shared group UI: a track or group may name a parent that
 * is added later, children keep the order of their add calls, and build can be called again after
 * more adds.
 */
package com.android.tools.sherlock.common.system.perfetto.models.tracks.common

import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.TitlePanel
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.TrackUiFactory
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class TrackConfigTest {
  /**
   * One UI factory shared by every element; the tests only look at ids, names and pin flags.
   */
  private val ui = TrackUiFactory.group({ TitlePanel("") }, true)

  private fun TrackConfig.Element.ids(): List<String> = children.map { it.id }

  @Test
  fun childrenMayNameLaterParentsAndKeepCallOrder() {
    val builder = TrackConfig.Builder()
    builder.addTrack("group", "b", "B", ui)
    // Added before both its parent "inner" and inner's own parent exist, so it ends up two levels
    // deep.
    builder.addTrack("inner", "deep", "Deep", ui, pin = true)
    builder.addLabelGroup(null, "group", "Group", ui)
    builder.addTrack("group", "a", "A", ui)
    builder.addLabelGroup("group", "inner", "Inner", ui)
    builder.addLabelGroup(null, "other", "Other", ui)

    val config = builder.build()
    assertEquals(listOf("group", "other"), config.elements.map { it.id })
    // b was added before a, and the group "inner" was added last, so the children follow the order
    // of the add calls.
    assertEquals(listOf("b", "a", "inner"), config.elements[0].ids())
    val deep = config.findElement("deep")!!
    assertTrue(deep.pin)
    assertEquals("Deep", deep.name)
    assertNull(config.findElement("missing"))
  }

  @Test
  fun buildIsRepeatableAndLeavesTheBuilderOpen() {
    val builder = TrackConfig.Builder()
    builder.addLabelGroup(null, "group", "Group", ui)
    builder.addTrack("group", "a", "A", ui)
    assertEquals(listOf("a"), builder.build().elements[0].ids())

    builder.addTrack("group", "b", "B", ui)
    // A second build after another add includes both tracks in call order.
    assertEquals(listOf("a", "b"), builder.build().elements[0].ids())
  }
}
