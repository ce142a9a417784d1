package dev.telnotor.daak

import com.facebook.react.ReactActivity

import permissions.PermissionRequester
import permissions.PermissionResultListener

class MainActivity : ReactActivity(), PermissionRequester {
  private var permissionListener: PermissionResultListener? = null

  override fun getMainComponentName(): String = "Daak"

  override fun requestPermissions(permissions: Array<String>, requestCode: Int, listener: PermissionResultListener) {
    permissionListener = listener
    requestPermissions(permissions, requestCode)
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    if (permissionListener?.onRequestPermissionsResult(requestCode, permissions, grantResults) == true) {
      permissionListener = null
    }
  }
}
