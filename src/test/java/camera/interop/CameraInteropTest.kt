/*
 * Checks two interop helpers under Robolectric. The first test checks that building capture
 * request options from a mixed config keeps only the camera2 capture request option, along with
 * its value and priority. The second test checks that the camera id is read from a Camera2 info
 * implementation registered with the shadow camera manager. It also checks that any other
 * CameraInfo is refused with a fixed message.
 */
package camera.interop

import android.content.Context
import android.hardware.camera2.CameraManager

import androidx.camera.camera2.internal.Camera2CameraInfoImpl
import androidx.camera.camera2.internal.compat.CameraManagerCompat
import androidx.camera.core.CameraInfo
import androidx.camera.core.impl.CameraInfoInternal
import androidx.camera.core.impl.Config
import androidx.camera.core.impl.MutableOptionsBundle

import java.lang.reflect.Proxy

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics

@RunWith(RobolectricTestRunner::class)
class CameraInteropTest {
  @Test
  fun builderCopiesOnlyCaptureRequestOptions() {
    // Only the option whose id carries the camera2 capture request prefix should survive the copy;
    // the other key is dropped.
    val aeMode = Config.Option.create<Int>("camera2.captureRequest.option.android.control.aeMode", Int::class.java)
    val other = Config.Option.create<Int>("camerax.core.other", Int::class.java)
    val config = MutableOptionsBundle.create()
    // ALWAYS_OVERRIDE is set so the test can show that the copy keeps the priority as well as the
    // value.
    config.insertOption(aeMode, Config.OptionPriority.ALWAYS_OVERRIDE, 1)
    config.insertOption(other, 2)
    val copied = CaptureRequestOptions.Builder.from(config).build().config
    assertEquals(setOf(aeMode), copied.listOptions())
    assertEquals(1, copied.retrieveOption(aeMode))
    assertEquals(Config.OptionPriority.ALWAYS_OVERRIDE, copied.getOptionPriority(aeMode))
  }

  @Test
  fun cameraIdComesFromTheCamera2Implementation() {
    val app = RuntimeEnvironment.getApplication()
    // Registering camera "7" with the shadow camera manager lets the Camera2 info implementation
    // be built for that id.
    shadowOf(app.getSystemService(Context.CAMERA_SERVICE) as CameraManager).addCamera("7", ShadowCameraCharacteristics.newCameraCharacteristics())
    assertEquals("7", Camera2CameraInfo.from(Camera2CameraInfoImpl("7", CameraManagerCompat.from(app))).cameraId)
    // A dynamic proxy implements CameraInfoInternal without being a Camera2 implementation; its
    // handler answers every call with the proxy itself.
    val notCamera2 = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(CameraInfoInternal::class.java)) { self, _, _ -> self } as CameraInfo
    // from refuses such an object with IllegalArgumentException carrying exactly this message.
    assertEquals("CameraInfo doesn't contain Camera2 implementation.", assertThrows(IllegalArgumentException::class.java) { Camera2CameraInfo.from(notCamera2) }.message)
  }
}
