/*
 * Draws frame screenshot thumbnails along the timeline. Frame events come from frameTrack and the
 * images from ScreenshotService. The images for the whole trace are fetched once, by
 * requestThumbnails on the first render. Until they arrive, each render draws only the loading
 * state and returns; their arrival triggers a full repaint. Each thumbnail is matched to its event
 * by frame number.
 */
package com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.slices

import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.SliceTrack
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.frames.FrameEventsSliceDataHandler
import com.android.tools.sherlock.common.system.services.ScreenshotService
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Area
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Loading
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Panel
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.RenderContext
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.TrackPanel
import java.awt.image.BufferedImage

/**
 * Draws the screenshot thumbnail of each frame event of [frameTrack] at the event's start. A
 * thumbnail that would overlap the one before it is left out.
 */
class ScreenshotPanel(
  state: PerfettoTraceState,
  private val frameTrack: SliceTrack<FrameEventsSliceDataHandler.Data>,
) : TrackPanel<ScreenshotPanel>(state) {
  /** Thumbnails by frame number; null until loaded. */
  private var thumbnails: Map<Long, BufferedImage?>? = null
  /**
   * Stops a second request while the first is pending. It is never reset, so each panel asks for
   * thumbnails at most once.
   */
  private var requested = false

  /**
   * One 64 px thumbnail plus 4 px above and below gives 72 px.
   */
  override val preferredHeight: Double
    get() = THUMBNAIL_HEIGHT + 2 * PADDING

  override fun renderTrack(ctx: RenderContext, repainter: Panel.Repainter, width: Double, height: Double) {
    val data = frameTrack.getData(state.toRequest(), onUiThread(repainter))
    Loading.drawLoading(ctx, data, state, height)
    val images = thumbnails
    if (images == null) {
      requestThumbnails(repainter)
      return
    }
    if (data == null) {
      return
    }
    // This is the right edge of the last drawn thumbnail, and events starting left of it are
    // skipped. For example, with 32 px wide images at x = 100 and x = 120, only the first is
    // drawn.
    var nextFreeX = Double.NEGATIVE_INFINITY
    for (i in data.ids.indices) {
      val x = state.timeToPx(data.starts[i])
      // Frames with no entry in the map, or a null image, are skipped.
      val image = images[data.frameNumbers[i]] ?: continue
      // Thumbnails ending left of 0 or starting past the width are off screen and skipped.
      if (x < nextFreeX || x + image.width < 0 || x > width) {
        continue
      }
      ctx.drawImage(image, x, PADDING)
      nextFreeX = x + image.width
    }
  }

  private fun requestThumbnails(repainter: Panel.Repainter) {
    if (requested) {
      return
    }
    requested = true
    val service = state.qe.project.getService(ScreenshotService::class.java)
    // The thumbnail size is passed to the service. On the UI thread the result replaces thumbnails
    // and the whole panel is repainted.
    state.thenOnUiThread(service.listScreenshots(state.qe.traceFile, THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT.toInt())) {
      thumbnails = it
      repainter.repaint(Area.FULL)
    }
  }

  companion object {
    private const val THUMBNAIL_WIDTH = 32
    private const val THUMBNAIL_HEIGHT = 64.0
    private const val PADDING = 4.0
  }
}
