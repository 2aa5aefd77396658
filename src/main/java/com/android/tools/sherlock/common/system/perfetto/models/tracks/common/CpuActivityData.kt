package com.android.tools.sherlock.common.system.perfetto.models.tracks.common

/**
 * CPU utilisation per time bucket: bucket i starts at `request.range.startNs + i * bucketDurationNs`.
 *
 * @property bucketDurationNs the duration of each bucket.
 * @property utilizations the busy fraction (0..1) of each bucket.
 * @property concatenatedThreadIds per bucket, the comma-separated utids that ran in it ("" for none);
 *   null when the track does not compute them (a summary panel may fill them in).
 */
class CpuActivityData(
  request: Track.DataRequest,
  val bucketDurationNs: Long,
  val utilizations: DoubleArray?,
  var concatenatedThreadIds: List<String>? = null,
) : Track.Data(request)
