/*
 * Checks request queueing in Track.WithQueryEngine with a fake track whose computeData returns a
 * future per request, and the test completes those futures by hand. While one request is
 * computing, a newer request replaces the pending one. getData returns the latest finished result,
 * which is null before any has finished, and a callback passed with a request runs once a
 * computation finishes. The query engine is a proxy that throws on any call, so the path tested
 * here runs without querying it.
 */
package com.android.tools.sherlock.common.system.perfetto.models.tracks.common

import com.android.tools.sherlock.common.system.perfetto.TimeSpan
import com.android.tools.sherlock.common.system.perfetto.query.QueryEngine
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture
import java.lang.reflect.Proxy
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class TrackTest {
  private class FakeTrack : Track.WithQueryEngine<String>(unusedQueryEngine(), "fake") {
    /**
     * Counts initialize calls; the test expects exactly one across several requests.
     */
    var initializations = 0
    /**
     * Each started computation, keyed by its request, so the test can see which requests ran and
     * complete them.
     */
    val computing = mutableMapOf<Track.DataRequest, SettableFuture<String>>()

    override fun initialize(): ListenableFuture<*> {
      initializations++
      return Futures.immediateFuture(null)
    }

    override fun computeData(request: Track.DataRequest): ListenableFuture<String> =
      SettableFuture.create<String>().also { computing[request] = it }
  }

  /**
   * Requests differ only by end time, and the map keys rely on DataRequest equality.
   */
  private fun request(endNs: Long) = Track.DataRequest(TimeSpan(0, endNs), 1)

  @Test
  fun getDataComputesOneRequestAtATimeAndTheNewestNext() {
    val track = FakeTrack()
    var notified = 0
    assertNull(track.getData(request(1)) { notified++ })
    assertNull(track.getData(request(2)) { notified++ })
    assertNull(track.getData(request(3)) { notified++ })
    assertEquals(setOf(request(1)), track.computing.keys)

    track.computing.getValue(request(1)).set("one")
    // Finishing request(1) fired only one of the three callbacks passed so far.
    assertEquals(1, notified)
    // request(2) was overtaken while request(1) ran, so only request(3) is computed next.
    assertEquals(setOf(request(1), request(3)), track.computing.keys)
    // request(3) is still computing, so getData returns the last finished result, "one".
    assertEquals("one", track.getData(request(3)) { notified++ })

    track.computing.getValue(request(3)).set("three")
    assertEquals(2, notified)
    assertEquals("three", track.getData(request(3)) { notified++ })
    assertEquals(1, track.initializations)
  }

  private companion object {
    /**
     * A dynamic proxy implementing QueryEngine whose every method throws, so any use of it fails
     * the test.
     */
    fun unusedQueryEngine(): QueryEngine =
      Proxy.newProxyInstance(TrackTest::class.java.classLoader, arrayOf(QueryEngine::class.java)) { _, _, _ ->
        error("unused")
      } as QueryEngine
  }
}
