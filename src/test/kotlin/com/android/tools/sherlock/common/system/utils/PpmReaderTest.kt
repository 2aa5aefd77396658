/*
 * Checks PpmReader on the binary P6 and plain-text P3 forms of PPM, including header comments and
 * a maxval below 255 that is scaled up, and checks that it throws IOException for another magic
 * number and for a maxval of 65535.
 */
package com.android.tools.sherlock.common.system.utils

import java.io.IOException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class PpmReaderTest {
  @Test
  fun readsBinaryWithComments() {
    val header = "P6\n# a comment\n2 1\n255\n".toByteArray()
    val pixels = byteArrayOf(255.toByte(), 0, 0, 0, 128.toByte(), 255.toByte())
    val image = PpmReader.read((header + pixels).inputStream())
    assertEquals(2, image.width)
    assertEquals(1, image.height)
    assertEquals(0xFF0000, image.getRGB(0, 0) and 0xFFFFFF)
    // Bytes are red, green and blue for each pixel in turn, so the second pixel's 0, 128, 255
    // reads as 0x0080FF.
    assertEquals(0x0080FF, image.getRGB(1, 0) and 0xFFFFFF)
  }

  @Test
  fun readsPlainTextScalingTheMaxval() {
    val image = PpmReader.read("P3 1 1 15 15 0 5".byteInputStream())
    // Samples are scaled from 0..15 to 0..255: 15 becomes 0xFF, 0 stays 0, and 5 becomes 0x55 (5 *
    // 17).
    assertEquals(0xFF0055, image.getRGB(0, 0) and 0xFFFFFF)
  }

  @Test
  fun rejectsOtherFormats() {
    assertThrows(IOException::class.java) { PpmReader.read("P5 1 1 255 x".byteInputStream()) }
    assertThrows(IOException::class.java) { PpmReader.read("P6 1 1 65535 ".byteInputStream()) }
  }
}
