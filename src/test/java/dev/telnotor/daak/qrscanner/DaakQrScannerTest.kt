/*
 * Tests the QR scanner module through a Console harness that runs script lines against native
 * modules and writes each promise outcome to a captured stream. `run` returns what one script
 * printed. `generate` turns a resolved data URL back into an image. `scan` starts a scan and
 * builds the ScannerActivity from the intent the console activity launched. `answer` waits for
 * that scanner to finish and replays its result to the console activity, returning the printed
 * settlement. `started` is written by `scan` and read by `answer`, so each `answer` must follow
 * the `scan` whose scanner it is given.
 */
package dev.telnotor.daak.qrscanner

import android.content.Intent
import android.content.pm.PackageManager
import android.view.ViewGroup
import android.widget.Button
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.view.PreviewView
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

import dev.telnotor.daak.console.Console

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.util.Base64
import javax.imageio.ImageIO

import org.json.JSONTokener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DaakQrScannerTest {
  /**
   * Collects everything the console prints; each run resets it so the returned text covers one
   * script only.
   */
  private val text = ByteArrayOutputStream()
  private val console = Console(PrintStream(text, true))
  /**
   * The request intent of the latest scanner, passed back in receiveResult so the console activity
   * matches the reply to its pending request.
   */
  private var started: Intent? = null

  private fun run(script: String): String {
    text.reset()
    console.run(script)
    return text.toString()
  }

  private fun generate(payload: String, size: Int): BufferedImage {
    // Only the line beginning with the resolved marker carries the result, and `first` throws if
    // the call rejected instead. The text after "resolved " is a JSON string literal, which
    // JSONTokener unescapes into the data URL.
    val line = run("DaakQrScanner.generate \"$payload\" $size").lines().first { it.startsWith("DaakQrScanner.generate resolved ") }
    val url = JSONTokener(line.substringAfter("resolved ")).nextValue() as String
    // Drops the PNG data-URL prefix, base64-decodes the rest and reads the bytes with ImageIO.
    return ImageIO.read(Base64.getDecoder().decode(url.removePrefix("data:image/png;base64,")).inputStream())
  }

  /** Starts a scan and opens the scanner it asks for; [answer] hands its result back. */
  private fun scan(): ScannerActivity {
    // The first printed line is the console's echo of the command. An empty remainder shows that
    // scan neither resolved nor rejected yet, because it settles only when the scanner replies.
    assertEquals("", run("DaakQrScanner.scan").substringAfter('\n'))
    // Robolectric records the intent the console activity started for a result; it is kept for
    // answer.
    started = shadowOf(console.activity).nextStartedActivityForResult.intent
    return Robolectric.buildActivity(ScannerActivity::class.java, started).setup().get()
  }

  private fun answer(scanner: ScannerActivity): String {
    // CameraX starts up on its own threads.
    for (i in 0 until 500) if (!scanner.isFinishing) console.idle(10)
    // Up to 500 idle rounds of 10 ms give the scanner about five seconds to call finish.
    assertTrue(scanner.isFinishing)
    text.reset()
    // Hands the scanner's result code and intent to the console activity as the reply to the
    // stored request, which settles the pending scan promise.
    shadowOf(console.activity).receiveResult(started, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
    // One more idle lets the settlement reach the printed output before it is read.
    console.idle(10)
    return text.toString().trim()
  }

  @Test
  fun generateGivesAPngDecodingBackToThePayloadAtLeast64Wide() {
    // A requested size of 10 still gives a 64-pixel-wide image, the lower bound in the test name.
    assertEquals(64, generate("daak://pair/abc", 10).width)
    // A long payload needs more cells than 64 pixels hold: the whole code is drawn all the same.
    for ((payload, size) in listOf("daak://pair/abc" to 10, "daak://pair/" + "abc".repeat(200) to 64)) {
      val image = generate(payload, size)
      // getRGB returns packed ARGB ints row by row with a scanline of the image width, the layout
      // RGBLuminanceSource takes.
      val pixels = image.getRGB(0, 0, image.width, image.height, null, 0, image.width)
      val source = RGBLuminanceSource(image.width, image.height, pixels)
      // PURE_BARCODE tells ZXing that the image holds only an unrotated code, so it reads the
      // modules directly.
      val hints = mapOf(DecodeHintType.PURE_BARCODE to true)
      assertEquals(payload, QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source)), hints).text)
    }
    // An empty payload rejects with E_ENCODE rather than producing an image.
    assertTrue(run("DaakQrScanner.generate \"\" 64").contains("DaakQrScanner.generate rejected E_ENCODE qr encode failed"))
  }

  @Test
  fun scanRejectsWithoutActivityAndWhileOneIsPending() {
    // Without a current activity on the React context there is nothing to launch the scanner from.
    console.host.reactContext.setCurrentActivity(null)
    assertTrue(run("DaakQrScanner.scan").contains("DaakQrScanner.scan rejected E_NO_ACTIVITY"))
    console.host.reactContext.setCurrentActivity(console.activity)
    // The first scan of the pair stays pending because no scanner ever answers, so the second one
    // rejects E_BUSY.
    assertTrue(run("DaakQrScanner.scan\nDaakQrScanner.scan").contains("DaakQrScanner.scan rejected E_BUSY"))
  }

  @Test
  fun scannerShowsPreviewAndCancelAndRejectsOnCancelOrCameraFailure() {
    var scanner = scan()
    // The content view's first child is the scanner's layout, with the preview at index 0 and the
    // Cancel button at index 1.
    val root = scanner.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
    assertTrue(root.getChildAt(0) is PreviewView)
    (root.getChildAt(1) as Button).also { assertEquals("Cancel", it.text) }.performClick()
    // Cancel finishes the scanner with a result the module turns into E_SCAN_CANCELLED.
    assertEquals("DaakQrScanner.scan rejected E_SCAN_CANCELLED scan cancelled", answer(scanner))

    scanner = scan()
    // The scanner asked for the camera permission on start; answering that same request with
    // DENIED must reject E_CAMERA.
    val request = shadowOf(scanner).lastRequestedPermission
    scanner.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
    assertEquals("DaakQrScanner.scan rejected E_CAMERA camera permission denied", answer(scanner))

    // Granted, it runs CameraX up to the camera, which Robolectric lacks.
    shadowOf(console.app).grantPermissions(android.Manifest.permission.CAMERA)
    // Each earlier scan has settled, so this new scan is accepted and does not hit E_BUSY.
    assertEquals("DaakQrScanner.scan rejected E_CAMERA camera unavailable", answer(scan()))
  }

  @Test
  fun aFrameHoldingAGeneratedQrResolvesTheScanWithItsText() {
    val image = generate("daak-pair-xyz", 200)
    val scanner = scan()
    // The analyzer the scanner hands CameraX, reporting to the scanner's own onDecoded.
    val onDecoded = ScannerActivity::class.java.getDeclaredMethod("onDecoded", String::class.java).apply { isAccessible = true }
    // The nested QrAnalyzer is created by reflection with the scanner as its outer instance and a
    // callback that forwards decoded text to onDecoded. isAccessible lifts the access checks on
    // the constructor.
    val analyzer = Class.forName(ScannerActivity::class.java.name + "\$QrAnalyzer").declaredConstructors[0]
      .apply { isAccessible = true }.newInstance(scanner, { t: String -> onDecoded.invoke(scanner, t); Unit }) as ImageAnalysis.Analyzer
    // Luminance rows padded to a stride of width + 8, the last row without its padding.
    val w = image.width
    // For the 200-pixel image, the stride is 208 and the buffer holds 208 * 200 - 8 = 41592 bytes:
    // 199 full rows plus a last row of exactly 200 bytes.
    val stride = w + 8
    // -1 is the byte 0xFF, white in a luminance plane.
    val blank = ByteArray(stride * w - 8) { -1 }
    // toByte keeps the low byte of the ARGB int, its blue channel. In a black-and-white image that
    // equals the gray level: 0 for black and -1 for white.
    val qr = blank.copyOf().also { for (y in 0 until w) for (x in 0 until w) it[y * stride + x] = image.getRGB(x, y).toByte() }
    // The blank frame must leave the scanner running, and the frame holding the code must finish
    // it.
    for (luma in listOf(blank, qr)) {
      var closed = false
      val buffer = ByteBuffer.wrap(luma)
      // A dynamic proxy answers the plane's buffer and row stride; every other method, the pixel
      // stride included, returns 1.
      val plane = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ImageProxy.PlaneProxy::class.java)) { _, m, _ ->
        when (m.name) { "getBuffer" -> buffer; "getRowStride" -> stride; else -> 1 }
      } as ImageProxy.PlaneProxy
      // The frame proxy reports one plane and a square w by w size, and records whether close was
      // called.
      val frame = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ImageProxy::class.java)) { _, m, _ ->
        when (m.name) { "getPlanes" -> arrayOf(plane); "getWidth", "getHeight" -> w; "close" -> { closed = true; null }; else -> null }
      } as ImageProxy
      analyzer.analyze(frame)
      // The analyzer must close each frame whether or not it decodes, or CameraX would stop
      // delivering frames.
      assertTrue(closed)
      assertEquals(luma === qr, scanner.isFinishing)
    }
    // The decoded text reaches the promise as a JSON string.
    assertEquals("DaakQrScanner.scan resolved \"daak-pair-xyz\"", answer(scanner))
  }
}
