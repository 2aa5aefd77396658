package com.android.tools.sherlock.common.perfetto

import com.android.tools.sherlock.common.system.server.Client
import com.android.tools.sherlock.common.system.server.Server
import com.google.gapid.proto.service.path.Path
import com.intellij.openapi.diagnostic.Logger

/**
 * The [PerfettoClientExecutor] contains logic to execute a GAPIS client with a Perfetto file.
 */
object PerfettoClientExecutor {

    private val LOG by lazy {
        Logger.getInstance(
            PerfettoClientExecutor::class.java
        )
    }

    /**
     * Runs the [block] using a client created with the given [perfettoFilename].
     *
     * @param perfettoFilename Path to the perfetto file to load.
     * @param block Function that defines the client usage.
     */
    suspend fun <T> run(perfettoFilename: String, block: suspend (client: Client, capture: Path.Capture) -> T): T {
        // Created outside the try, so the finally block disconnects the server even when
        // connecting or loading the capture fails.
        val server = Server.createServer()
        try {
            server.connectAwait()
            val client = server.getClient()
            val capture = client.loadCaptureAwait(perfettoFilename)
            return block(client, capture)
        } finally {
            // A failed disconnect is only logged, so it never replaces the block's result or an
            // exception it threw.
            try {
                server.disconnect()
            } catch (e: Exception) {
                LOG.warn("Server disconnect failed: $e")
            }
        }
    }
}
