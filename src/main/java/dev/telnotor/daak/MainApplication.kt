package dev.telnotor.daak

import android.app.Application

import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage

import notify.NotifyPackage
import notify.SystemNotifyPackage

import qrscanner.QrScannerPackage

import securestore.react.DaakSecureStorePackage

import share.react.DaakSharePackage
import share.react.DaakSystemSharePackage

import tellarix.provider.TellaRixPackage

class MainApplication : Application(), ReactApplication {
  private val host: ReactNativeHost =
    object : ReactNativeHost(this) {
      // One package per native module.
      override fun getPackages(): List<ReactPackage> = listOf(
        DaakPackage(),
        NotifyPackage(), SystemNotifyPackage(),
        DaakSharePackage(), DaakSystemSharePackage(),
        TellaRixPackage(),
        DaakSecureStorePackage(), QrScannerPackage(),
      )
    }

  override fun getReactNativeHost(): ReactNativeHost = host
}
