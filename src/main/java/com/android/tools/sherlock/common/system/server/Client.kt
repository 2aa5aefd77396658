/*
 * Talks to a trace-processor server over a loopback socket. request gives each call an id,
 * registers a future in pending and writes one JSON line. A daemon reader thread matches each
 * answer line to its future by id and completes it. loadCaptureAwait and query build on request.
 * When the reader stops, the futures still pending are failed with the reason it stopped.
 */
package com.android.tools.sherlock.common.system.server

import com.android.tools.sherlock.common.system.utils.Scheduler
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import com.google.common.util.concurrent.SettableFuture
import com.google.gapid.proto.service.path.Path
import java.io.Closeable
import java.io.IOException
import java.net.InetAddress
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

/**
 * A connection to a trace-processor server on [port]. Requests go out as JSON lines and are
 * answered in order; each answer completes its future on [Scheduler.EXECUTOR], so callbacks never
 * hold up the reading thread.
 */
class Client(port: Int) : Closeable {
  /** A query's columns and rows; cells are Long, Double, String or null. */
  class QueryResult(val columns: List<String>, val rows: List<List<Any?>>)

  /** The server's answer to a failed request (bad trace, SQL error, unknown capture). */
  class ServerException(message: String) : IOException(message)

  /**
   * The socket connects in the constructor, so creating a Client blocks and throws if nothing
   * listens on port.
   */
  private val socket = Socket(InetAddress.getLoopbackAddress(), port)
  private val writer = socket.getOutputStream().bufferedWriter(Charsets.UTF_8)
  /**
   * Futures awaiting answers, keyed by request id; an entry is removed when it is answered or
   * failed, so each future is completed at most once.
   */
  private val pending = ConcurrentHashMap<Long, SettableFuture<JsonObject>>()
  private val nextId = AtomicLong(1)
  /**
   * Set by close and by the reader when it stops; request checks it under the writer lock.
   */
  @Volatile private var closed = false

  init {
    // The reader starts as soon as the socket exists; as a daemon thread it does not keep the JVM
    // alive.
    Thread(::readAnswers, "trace-processor-client").apply { isDaemon = true }.start()
  }

  /** Loads the trace at [path] on the server. */
  suspend fun loadCaptureAwait(path: String): Path.Capture {
    // Suspends until the answer arrives; a server error resumes with ServerException.
    val answer = request("load") { put("path", path) }.await()
    return Path.Capture(answer.getValue("capture").jsonPrimitive.content)
  }

  /** Runs [sql] on [capture] with [params] bound to its placeholders. */
  fun query(capture: Path.Capture, sql: String, params: List<Any?>): ListenableFuture<QueryResult> {
    val answer = request("query") {
      put("capture", capture.name)
      put("sql", sql)
      // Numbers stay JSON numbers, null becomes JSON null, and any other value is sent as its
      // toString text.
      put("params", JsonArray(params.map(::toJson)))
    }
    // Parsing runs on the thread that completes answer, a Scheduler.EXECUTOR thread, so it never
    // holds up the reader.
    return Futures.transform(answer, { json ->
      QueryResult(
        json.getValue("columns").jsonArray.map { it.jsonPrimitive.content },
        json.getValue("rows").jsonArray.map { row -> row.jsonArray.map(::fromJson) },
      )
    }, MoreExecutors.directExecutor())
  }

  /**
   * Closing the socket ends the reader's loop, which then fails every request still pending.
   */
  override fun close() {
    closed = true
    socket.close()
  }

  private fun request(method: String, fill: JsonObjectBuilder.() -> Unit): ListenableFuture<JsonObject> {
    val id = nextId.getAndIncrement()
    val future = SettableFuture.create<JsonObject>()
    // The future is registered before the line is written, so an answer that arrives at once still
    // finds it.
    pending[id] = future
    val line = buildJsonObject {
      put("id", id)
      put("method", method)
      fill()
    }.toString()
    try {
      // The lock keeps lines from concurrent callers from interleaving, and once closed is seen a
      // request fails at once without writing.
      synchronized(writer) {
        if (closed) throw IOException("Connection to the trace processor server is closed")
        writer.write(line)
        writer.write("\n")
        writer.flush()
      }
    } catch (e: IOException) {
      // After a failed write the entry is removed, so the reader cannot fail the same future a
      // second time.
      pending.remove(id)
      future.setException(e)
    }
    return future
  }

  /** Completes each answered request; when the connection ends, fails those still waiting. */
  private fun readAnswers() {
    val failure = try {
      socket.getInputStream().bufferedReader(Charsets.UTF_8).useLines { lines ->
        for (line in lines) {
          val answer = Json.parseToJsonElement(line).jsonObject
          // Answers whose id is no longer pending, such as requests whose write failed, are
          // skipped.
          val future = pending.remove(answer.getValue("id").jsonPrimitive.long) ?: continue
          // An answer carrying an error field fails its future; otherwise the whole object, id
          // included, becomes the result.
          val error = answer["error"]
          Scheduler.EXECUTOR.execute {
            if (error != null) future.setException(ServerException(error.jsonPrimitive.content)) else future.set(answer)
          }
        }
      }
      // A normal end of stream still fails the requests left waiting.
      IOException("Connection to the trace processor server closed")
    } catch (e: Exception) {
      // A line that does not parse or has no id also stops the reader, and its exception becomes
      // the failure of each pending request.
      e
    }
    closed = true
    // The keys are copied first; remove returns null for an entry already removed elsewhere, so no
    // future is failed twice.
    pending.keys.toList().forEach { id -> pending.remove(id)?.setException(failure) }
  }

  private companion object {
    fun toJson(value: Any?): JsonElement = when (value) {
      null -> JsonNull
      is Number -> JsonPrimitive(value)
      else -> JsonPrimitive(value.toString())
    }

    /** REAL cells always carry a '.' or an exponent; other numbers are INTEGER. */
    fun fromJson(cell: JsonElement): Any? {
      if (cell is JsonNull) return null
      val p = cell.jsonPrimitive
      return when {
        p.isString -> p.content
        // For example, 1.5 and 1e3 become the Doubles 1.5 and 1000.0, while 42 becomes the Long
        // 42.
        p.content.any { it == '.' || it == 'e' || it == 'E' } -> p.content.toDouble()
        else -> p.content.toLong()
      }
    }

    /**
     * Bridges a Guava future to a coroutine. An ExecutionException is unwrapped, so callers see
     * the server's own exception.
     */
    suspend fun <T> ListenableFuture<T>.await(): T = suspendCancellableCoroutine { cont ->
      addListener({
        try {
          cont.resume(Futures.getDone(this))
        } catch (e: ExecutionException) {
          cont.resumeWithException(e.cause ?: e)
        }
      }, MoreExecutors.directExecutor())
    }
  }
}
