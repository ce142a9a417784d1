package dev.telnotor.daak.qrscanner

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.util.Base64
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.io.ByteArrayOutputStream

/**
 * Native QR scanner + generator.
 *
 * - `scan()` launches [ScannerActivity] (CameraX + ZXing), resolves with the
 *   decoded text, or rejects with `E_SCAN_CANCELLED` / `E_CAMERA`.
 * - `generate()` produces a QR as a base64 PNG data URL, drawn by ZXing.
 */
@ReactModule(name = DaakQrScannerModule.NAME)
class DaakQrScannerModule(reactContext: ReactApplicationContext) :
  NativeDaakQrScannerSpec(reactContext), ActivityEventListener {

  /**
   * Holds the single in-flight scan promise; it is cleared before being settled so a second result
   * for the same request cannot resolve it twice.
   */
  private var pending: Promise? = null

  init {
    reactContext.addActivityEventListener(this)
  }

  @ReactMethod
  override fun scan(promise: Promise) {
    val activity: Activity? = currentActivity
    if (activity == null) {
      promise.reject("E_NO_ACTIVITY", "no foreground activity")
      return
    }
    // Only one scan may run at a time, because there is only one pending slot to hand the result
    // back through.
    if (pending != null) {
      promise.reject("E_BUSY", "a scan is already in progress")
      return
    }
    pending = promise
    val intent = Intent(activity, ScannerActivity::class.java)
    activity.startActivityForResult(intent, SCAN_REQUEST)
  }

  @ReactMethod
  override fun generate(payload: String, size: Double, promise: Promise) {
    // Sizes below 64 pixels are raised to 64, and fractional sizes are truncated, so a size of
    // 10.7 yields a 64x64 image.
    val dim = size.toInt().coerceAtLeast(64)
    try {
      val hints = mapOf(
        EncodeHintType.MARGIN to 1,
        EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M
      )
      val matrix = QRCodeWriter().encode(payload, BarcodeFormat.QR_CODE, dim, dim, hints)
      // The matrix is dim by dim unless the code needs more cells than that; the image then takes
      // the matrix's size, so no cell is cropped.
      val bitmap = Bitmap.createBitmap(matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
      for (x in 0 until matrix.width) {
        for (y in 0 until matrix.height) {
          // Every pixel is read straight from one matrix cell with no scaling step.
          bitmap.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
        }
      }
      val stream = ByteArrayOutputStream()
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
      val b64 = Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP)
      promise.resolve("data:image/png;base64,$b64")
    } catch (t: Throwable) {
      promise.reject("E_ENCODE", "qr encode failed", t)
    }
  }

  override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    // Every activity result in the app reaches this listener, so results from other request codes
    // are ignored.
    if (requestCode != SCAN_REQUEST) return
    val promise = pending ?: return
    pending = null
    // The text is only trusted on RESULT_OK; any other code falls through to the error or cancel
    // path even if a result extra is present.
    val result = if (resultCode == Activity.RESULT_OK) data?.getStringExtra("result") else null
    if (result != null) {
      promise.resolve(result)
    } else {
      val error = data?.getStringExtra("error")
      // An error extra means the scanner failed itself, for example on denied permission; a
      // missing extra means the user backed out.
      if (error != null) promise.reject("E_CAMERA", error)
      else promise.reject("E_SCAN_CANCELLED", "scan cancelled")
    }
  }

  override fun onNewIntent(intent: Intent) {}

  override fun addListener(eventName: String) {}
  override fun removeListeners(count: Double) {}

  override fun getName(): String = NAME

  companion object {
    const val NAME = "DaakQrScanner"
    private const val SCAN_REQUEST = 5201
  }
}
