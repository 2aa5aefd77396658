package com.android.tools.sherlock.common.system.perfetto.query

import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.Track
import com.google.common.util.concurrent.ListenableFuture

/** Computes a track's data of type [D] with SQL, over tables it sets up in [initialize]. */
interface SqlDataHandler<D> {
  /** Creates the tables the handler queries; runs before [computeData]. */
  fun initialize(): ListenableFuture<*>

  fun computeData(request: Track.DataRequest): ListenableFuture<D>

  /** A table name for this handler: [prefix], '_' and [id] with non-word characters turned into '_'. */
  fun tableName(prefix: String, id: String): String = "${prefix}_" + id.replace(Regex("\\W"), "_")
}
