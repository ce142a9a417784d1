/*
 * Shows a full-screen back-camera preview with a cancel button, asks for camera permission when it
 * is missing, and searches each camera frame for a QR code. onCreate builds the layout and then
 * starts the camera either at once or after the permission grant. startCamera binds a preview and
 * an analysis use case, and QrAnalyzer passes the first non-blank decoded text to onDecoded. The
 * activity reports back through an "error" extra, a "result" extra, or a bare RESULT_CANCELED from
 * the cancel button.
 */
package dev.telnotor.daak.qrscanner

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

/**
 * Minimal on-device QR scanner: live CameraX preview, ZXing QRCodeReader
 * for decode, returns the raw text.
 */
class ScannerActivity : ComponentActivity() {

  /**
   * Lazy so the view is only built when onCreate first adds it, after the activity has a usable
   * context.
   */
  private val previewView by lazy { createPreviewView() }
  /**
   * Frames are analyzed on the main executor, so this single reader serves one decode call at a
   * time.
   */
  private val decoder = QRCodeReader()

  /**
   * Registered as a property initializer so registration happens before the activity starts, as
   * the Activity Result API requires.
   */
  private val permissionLauncher = registerForActivityResult(
    ActivityResultContracts.RequestPermission()
  ) { granted ->
    if (granted) startCamera() else finishWithError("camera permission denied")
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val density = resources.displayMetrics.density
    val cancel = Button(this).apply {
      text = "Cancel"
      contentDescription = "Cancel scanning"
      setOnClickListener(::onCancelClicked)
    }
    val root = FrameLayout(this).apply {
      addView(
        previewView,
        FrameLayout.LayoutParams(
          FrameLayout.LayoutParams.MATCH_PARENT,
          FrameLayout.LayoutParams.MATCH_PARENT
        )
      )
      addView(
        cancel,
        FrameLayout.LayoutParams(
          FrameLayout.LayoutParams.WRAP_CONTENT,
          FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
          gravity = Gravity.TOP or Gravity.START
          marginStart = (16 * density).toInt()
          topMargin = (16 * density).toInt()
        }
      )
    }
    // Keeps the button below the status bar: with density 2.0 and a 48 px top bar the margin
    // becomes 48 + 32 = 80 px.
    ViewCompat.setOnApplyWindowInsetsListener(cancel) { _, insets ->
      val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
      (cancel.layoutParams as FrameLayout.LayoutParams).topMargin =
        bars.top + (16 * density).toInt()
      cancel.requestLayout()
      insets
    }
    setContentView(root)
    if (checkSelfPermission(android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
      startCamera()
    } else {
      permissionLauncher.launch(android.Manifest.permission.CAMERA)
    }
  }

  private fun createPreviewView(): PreviewView = PreviewView(this)

  private fun startCamera() {
    val future = ProcessCameraProvider.getInstance(this)
    future.addListener({
      try {
        val provider = future.get()
        val preview = Preview.Builder().build().apply {
          setSurfaceProvider(previewView.surfaceProvider)
        }
        val analysis = ImageAnalysis.Builder()
          .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
          .build()
        analysis.setAnalyzer(
          ContextCompat.getMainExecutor(this),
          QrAnalyzer(::onDecoded)
        )
        // Clearing earlier bindings first stops a repeated startCamera call from leaving old use
        // cases attached.
        provider.unbindAll()
        provider.bindToLifecycle(
          this,
          CameraSelector.DEFAULT_BACK_CAMERA,
          preview,
          analysis
        )
      } catch (t: Throwable) {
        // A failure getting the provider or binding the camera ends the scan with an error extra,
        // which the module turns into an E_CAMERA rejection.
        finishWithError("camera unavailable")
      }
    }, ContextCompat.getMainExecutor(this))
  }

  private fun onDecoded(text: String) {
    val intent = Intent()
    intent.putExtra("result", text)
    setResult(RESULT_OK, intent)
    finish()
  }

  private fun finishWithError(message: String) {
    val intent = Intent()
    intent.putExtra("error", message)
    setResult(RESULT_CANCELED, intent)
    finish()
  }

  private fun onCancelClicked(view: View) {
    setResult(RESULT_CANCELED)
    finish()
  }

  private inner class QrAnalyzer(
    private val onFound: (String) -> Unit
  ) : ImageAnalysis.Analyzer {

    override fun analyze(imageProxy: ImageProxy) {
      try {
        val plane = imageProxy.planes[0]
        val width = imageProxy.width
        val height = imageProxy.height
        val data = ByteArray(width * height)
        // Tightly packed plane: the whole buffer is exactly width × height bytes and is copied in
        // one call.
        if (plane.rowStride == width && plane.pixelStride == 1) {
          plane.buffer.get(data)
        } else {
          // Strip row padding and pixel stride from the luminance plane
          val row = ByteArray(plane.rowStride)
          var dst = 0
          for (y in 0 until height) {
            // Each row starts at y × rowStride, for example 704 bytes apart for a 640-pixel-wide
            // frame with padding.
            plane.buffer.position(y * plane.rowStride)
            // The last row can end before a full rowStride, so the read is limited to the bytes
            // that remain.
            plane.buffer.get(row, 0, minOf(plane.rowStride, plane.buffer.remaining()))
            var x = 0
            var src = 0
            while (x < width) {
              // Takes every pixelStride-th byte so that only luminance samples are kept.
              data[dst++] = row[src]
              src += plane.pixelStride
              x++
            }
          }
        }
        // Only the Y plane is used, with no crop and no horizontal mirroring.
        val source = PlanarYUVLuminanceSource(
          data, width, height, 0, 0, width, height, false
        )
        val bitmap = BinaryBitmap(HybridBinarizer(source))
        val result = decoder.decode(bitmap)
        // Blank text is ignored and scanning continues on later frames.
        if (result.text.isNotBlank()) onFound(result.text)
      } catch (ignored: ReaderException) {
        // no readable code in this frame; wait for the next one
      } finally {
        // Closing every frame, even a failed one, lets CameraX deliver the next image; otherwise
        // analysis stalls.
        imageProxy.close()
      }
    }
  }
}
