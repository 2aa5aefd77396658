// Stands in for GAPID's com.google.gapid.proto.service.path.Path (only Path.Capture, the path of a loaded capture).
package com.google.gapid.proto.service.path

object Path {
  /** Names a capture that the trace-processor server has loaded; queries address it by [name]. */
  data class Capture(val name: String)
}
