/*
 * Checks that header reading stops at the blank line and leaves the body unread, and that two
 * lines of about 150 KiB each, together, end in EOFException.
 */
package app.headers

import java.io.EOFException

import okio.Buffer

import org.junit.Assert.assertEquals
import org.junit.Test

class HeaderReaderTest {
  @Test
  fun readsLinesUpToTheBlankLine() {
    val source = Buffer().writeUtf8("A: 1\r\nB: 2\r\n\r\nbody")
    val headers = HeaderReader(source).readHeaders()
    assertEquals(listOf("A" to "1", "B" to "2"), headers.toList())
    assertEquals("body", source.readUtf8())
  }

  @Test(expected = EOFException::class)
  fun byteBudgetIsSharedAcrossLines() {
    val line = "X: " + "x".repeat(150 * 1024) + "\n"
    HeaderReader(Buffer().writeUtf8(line + line + "\n")).readHeaders()
  }
}
