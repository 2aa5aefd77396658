package com.android.tools.sherlock.common.system.perfetto.models.tracks.slices

import com.google.common.util.concurrent.ListenableFuture

/** A slice track that knows the row a slice is drawn on, where it differs from the slice depth. */
interface SliceDepthResolver {
  fun resolveDepth(sliceId: Long): ListenableFuture<Int>
}
