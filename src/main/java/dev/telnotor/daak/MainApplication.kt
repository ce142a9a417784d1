package dev.telnotor.daak

import android.app.Application

import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage

class MainApplication : Application(), ReactApplication {
  private val host: ReactNativeHost =
    object : ReactNativeHost(this) {
      // One package per native module.
      override fun getPackages(): List<ReactPackage> = listOf(
        securestore.react.DaakSecureStorePackage(),
        qrscanner.QrScannerPackage(),
      )
    }

  override fun getReactNativeHost(): ReactNativeHost = host
}
