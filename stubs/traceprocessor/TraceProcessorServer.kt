// Stand-in for the trace processor server binary (a separate JVM program the plug-in starts).
package stubs.traceprocessor

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kotlin.system.exitProcess

/**
 * Stands in for the trace processor server binary that the plug-in starts. Listens on 127.0.0.1
 * (free port, printed as `PORT <n>`) and answers JSON lines: `load` (a trace file into a new
 * capture) and `query` (Perfetto SQL with bound parameters, answered as columns and typed rows).
 * Any failure is answered as `{"id":N,"error":"..."}`. Exits when its stdin closes.
 */
object TraceProcessorServer {
  private val captures = ConcurrentHashMap<String, Capture>()
  private val nextCapture = AtomicInteger(1)

  @JvmStatic
  fun main(args: Array<String>) {
    val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    println("PORT ${server.localPort}")
    System.out.flush()
    thread(isDaemon = true, name = "stdin-watch") {
      val buf = ByteArray(256)
      while (System.`in`.read(buf) >= 0) {}
      exitProcess(0)
    }
    while (true) {
      val socket = server.accept()
      thread(isDaemon = true, name = "client") { serve(socket) }
    }
  }

  private fun serve(socket: Socket) {
    socket.use {
      val reader = it.getInputStream().bufferedReader(Charsets.UTF_8)
      val writer = it.getOutputStream().bufferedWriter(Charsets.UTF_8)
      while (true) {
        val line = reader.readLine() ?: break
        if (line.isBlank()) continue
        writer.write(answer(line).toString())
        writer.write("\n")
        writer.flush()
      }
    }
  }

  private fun answer(line: String): JsonObject {
    var id: JsonElement = JsonNull
    return try {
      val request = kotlinx.serialization.json.Json.parseToJsonElement(line).jsonObject
      id = request["id"] ?: JsonNull
      when (val method = request.string("method")) {
        "load" -> {
          val path = request.string("path")
          val capture = try {
            Capture(Path.of(path))
          } catch (e: Exception) {
            throw IllegalArgumentException("not a valid trace: $path: $e", e)
          }
          val name = "capture-${nextCapture.getAndIncrement()}"
          captures[name] = capture
          buildJsonObject {
            put("id", id)
            put("capture", name)
          }
        }
        "query" -> {
          val name = request.string("capture")
          val capture = captures[name] ?: throw IllegalArgumentException("unknown capture: $name")
          val params = request["params"]?.jsonArray ?: JsonArray(emptyList())
          val table = capture.query(request.string("sql"), params)
          buildJsonObject {
            put("id", id)
            put("columns", JsonArray(table.columns.map { JsonPrimitive(it) }))
            put("rows", JsonArray(table.rows.map { row -> JsonArray(row.map(::cell)) }))
          }
        }
        else -> throw IllegalArgumentException("unknown method: $method")
      }
    } catch (e: Exception) {
      buildJsonObject {
        put("id", id)
        put("error", e.message ?: e.toString())
      }
    }
  }

  private fun JsonObject.string(key: String): String =
    this[key]?.jsonPrimitive?.content ?: throw IllegalArgumentException("missing \"$key\"")

  /** INTEGER as a JSON integer, REAL as a number with a '.' or exponent, TEXT as a string. */
  private fun cell(v: Any?): JsonElement = when (v) {
    is Long -> JsonPrimitive(v)
    is Double -> JsonPrimitive(v)
    is String -> JsonPrimitive(v)
    else -> JsonNull
  }
}
