/*
 * Checks that booting the console makes its activity the host's current activity. It also checks
 * that the host returns each listed native module under its own name and null for an unknown name.
 */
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

  companion object {
    /**
     * The module names the host is expected to hand out.
     */
    private val MODULES = listOf<String>(
      "Daak",
      "DaakNotify", "DaakSystemNotify",
      "DaakShare", "DaakSystemShare",
      "DaakTellaRix",
      "DaakSecureStore", "DaakQrScanner",
    )
  }
}
