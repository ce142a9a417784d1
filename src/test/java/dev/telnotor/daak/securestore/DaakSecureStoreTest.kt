/*
 * Tests DaakSecureStore through the Console harness: set, get and remove round trips, how a value
 * is stored, and rejections for oversized values and damaged blobs. The test opens the same
 * SharedPreferences file the module writes, where each key holds the Base64 of a sealed blob. This
 * lets it inspect what set stored and write altered blobs back for get to read.
 */
package dev.telnotor.daak.securestore

import android.content.Context
import android.util.Base64

import dev.telnotor.daak.console.Console

import java.io.ByteArrayOutputStream
import java.io.PrintStream

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DaakSecureStoreTest {
  private val text = ByteArrayOutputStream()
  private val console = Console(PrintStream(text, true))
  private val prefs = console.app.getSharedPreferences("dev.telnotor.daak.keystore", Context.MODE_PRIVATE)

  private fun run(script: String): List<String> {
    text.reset()
    console.run(script)
    // Keeps only settlement lines by dropping blank lines and the console's echoes, which start
    // with ">".
    return text.toString().lines().filter { it.isNotEmpty() && !it.startsWith(">") }
  }

  @Test
  fun setGetRemoveSealValuesUnderTheKeystoreKey() {
    assertEquals(listOf("DaakSecureStore.set resolved true", "DaakSecureStore.get resolved \"s3cret\""),
      run("DaakSecureStore.set token \"s3cret\"\nDaakSecureStore.get token"))
    // The stored bytes do not contain the plaintext, so set writes the value in transformed form.
    assertFalse(String(Base64.decode(prefs.getString("token", null), Base64.NO_WRAP)).contains("s3cret"))
    assertEquals(listOf("DaakSecureStore.remove resolved true", "DaakSecureStore.get resolved null"),
      run("DaakSecureStore.remove token\nDaakSecureStore.get token"))
    // A value past the blob's uint16 length is refused, not stored unreadable.
    assertTrue(run("DaakSecureStore.set token \"${"x".repeat(70000)}\"").single().startsWith("DaakSecureStore.set rejected E_KEYSTORE"))
    // The refused set wrote nothing, so the key removed just before still reads as null.
    assertEquals(listOf("DaakSecureStore.get resolved null"), run("DaakSecureStore.get token"))
  }

  @Test
  fun corruptedOrTruncatedBlobsReject() {
    run("DaakSecureStore.set token \"s3cret\"")
    val blob = Base64.decode(prefs.getString("token", null), Base64.NO_WRAP)
    // Flips the lowest bit of the blob's last byte and leaves its length unchanged.
    val tampered = blob.copyOf().also { it[it.size - 1] = (it[it.size - 1].toInt() xor 1).toByte() }
    // Three bad inputs: only 3 bytes, one byte short, and one flipped bit. Each must reject with
    // E_KEYSTORE instead of resolving with some value.
    for (bad in listOf(blob.copyOf(3), blob.copyOf(blob.size - 1), tampered)) {
      prefs.edit().putString("token", Base64.encodeToString(bad, Base64.NO_WRAP)).commit()
      val out = run("DaakSecureStore.get token")
      // Passing the lines as the message shows the actual output when the check fails.
      assertTrue(out.toString(), out.single().startsWith("DaakSecureStore.get rejected E_KEYSTORE "))
    }
  }
}
