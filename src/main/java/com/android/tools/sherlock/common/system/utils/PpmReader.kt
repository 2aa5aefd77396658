package com.android.tools.sherlock.common.system.utils

import java.awt.image.BufferedImage
import java.io.EOFException
import java.io.IOException
import java.io.InputStream

/** Reads PPM images: binary (P6) or plain (P3), with a maxval of at most 255. */
object PpmReader {
  fun read(stream: InputStream): BufferedImage {
    val magic = token(stream)
    if (magic != "P6" && magic != "P3") throw IOException("Not a PPM image: $magic")
    val width = token(stream).toInt()
    val height = token(stream).toInt()
    val maxval = token(stream).toInt()
    if (maxval !in 1..255) throw IOException("Unsupported PPM maxval $maxval")
    val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
    // In P6 the single whitespace after maxval, already consumed by token(), precedes the samples.
    val sample: () -> Int = if (magic == "P6") {
      { stream.read().also { if (it < 0) throw EOFException("PPM image data ends early") } }
    } else {
      { token(stream).toInt() }
    }
    for (y in 0 until height) {
      for (x in 0 until width) {
        val r = sample() * 255 / maxval
        val g = sample() * 255 / maxval
        val b = sample() * 255 / maxval
        image.setRGB(x, y, (r shl 16) or (g shl 8) or b)
      }
    }
    return image
  }

  /** The next whitespace-separated token, skipping `#` comments; consumes one whitespace after it. */
  private fun token(stream: InputStream): String {
    val sb = StringBuilder()
    while (true) {
      val c = stream.read()
      when {
        c < 0 -> if (sb.isEmpty()) throw EOFException("PPM header ends early") else return sb.toString()
        c == '#'.code && sb.isEmpty() -> while (stream.read().let { it >= 0 && it != '\n'.code }) {}
        Character.isWhitespace(c) -> if (sb.isNotEmpty()) return sb.toString()
        else -> sb.append(c.toChar())
      }
    }
  }
}
