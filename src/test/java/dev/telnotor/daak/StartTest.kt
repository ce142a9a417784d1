package dev.telnotor.daak

import dev.telnotor.daak.console.Console

import java.io.ByteArrayOutputStream
import java.io.PrintStream

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
  @Test
  fun appBootsAndHostHandsOutModulesByName() {
    val console = Console(PrintStream(ByteArrayOutputStream()))
    assertSame(console.activity, console.host.reactContext.currentActivity)
    for (name in MODULES) {
      assertEquals(name, console.host.getNativeModule(name)?.name)
    }
    assertNull(console.host.getNativeModule("NoSuchModule"))
  }

  @Test
  fun consolePrintsResultsAndRejections() {
    val text = ByteArrayOutputStream()
    Console(PrintStream(text, true)).run("DaakSecureStore.get \"k\"\nDaakQrScanner.generate \"\" 64\n")
    assertEquals(
      listOf("> DaakSecureStore.get \"k\"", "DaakSecureStore.get resolved null",
        "> DaakQrScanner.generate \"\" 64", "DaakQrScanner.generate rejected E_ENCODE qr encode failed", ""),
      text.toString().lines())
  }

  companion object {
    private val MODULES = listOf<String>(
      "Daak",
      "DaakNotify", "DaakSystemNotify",
      "DaakShare", "DaakSystemShare",
      "DaakTellaRix",
      "DaakSecureStore", "DaakQrScanner",
    )
  }
}
