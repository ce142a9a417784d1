/*
 * Checks, under Robolectric, the single-permission request contract: the intent it builds, the
 * synchronous shortcut once the permission is held, and how it reads a result intent. The tests
 * use the androidx request-permissions action and extra keys directly, so they fix the contract to
 * that intent format.
 */
package activity.contract

import android.Manifest.permission.CAMERA
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionResultContractTest {
  private val contract = PermissionResultContract()
  private val app = RuntimeEnvironment.getApplication()

  @Test
  fun asksForOnePermissionUnlessGranted() {
    val intent = contract.createIntent(app, CAMERA)
    assertEquals("androidx.activity.result.contract.action.REQUEST_PERMISSIONS", intent.action)
    assertArrayEquals(arrayOf(CAMERA), intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS"))
    // Before any grant the contract gives no synchronous result, so a caller has to launch the
    // intent.
    assertNull(contract.getSynchronousResult(app, CAMERA))
    shadowOf(app).grantPermissions(CAMERA)
    // Once the shadow application holds the permission, the answer is available without launching
    // anything.
    assertEquals(true, contract.getSynchronousResult(app, CAMERA).value)
  }

  @Test
  fun grantedWhenAnyResultIsGranted() {
    fun result(vararg grants: Int) = Intent().putExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS", grants)
    // One granted entry among denials is enough; a cancelled result, a missing grant array or a
    // null intent all read as not granted.
    assertEquals(true, contract.parseResult(Activity.RESULT_OK, result(PERMISSION_DENIED, PERMISSION_GRANTED)))
    assertEquals(false, contract.parseResult(Activity.RESULT_OK, result(PERMISSION_DENIED)))
    assertEquals(false, contract.parseResult(Activity.RESULT_CANCELED, result(PERMISSION_GRANTED)))
    assertEquals(false, contract.parseResult(Activity.RESULT_OK, Intent()))
    assertEquals(false, contract.parseResult(Activity.RESULT_OK, null))
  }
}
