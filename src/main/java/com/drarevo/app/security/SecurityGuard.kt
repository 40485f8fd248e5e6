/*
 * Combines three runtime checks into one boolean: emulator build properties, a listener on a local
 * Frida port, and the debuggable flag of the installed package. The checks short-circuit in that
 * order, so the socket probe runs only when the build does not look emulated. Debug builds return
 * false before any check runs. Exceptions from the port probe and the package lookup count as no
 * detection.
 */
package com.drarevo.app.security

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build
import com.drarevo.app.BuildConfig
import java.net.InetSocketAddress
import java.net.Socket

object SecurityGuard {
    /**
     * Checks for signs of emulation, a running Frida server or a debuggable build.
     * Always false in debug builds.
     */
    fun isThreatDetected(context: Context): Boolean {
        if (BuildConfig.DEBUG) return false
        
        return isEmulator() || 
               isFridaRunning() || 
               isDebuggable(context)
    }

    private fun isEmulator(): Boolean {
        // Any single matching build property is enough to report an emulator.
        return (Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || Build.BRAND.startsWith("generic")
                || Build.DEVICE.startsWith("generic")
                || Build.HARDWARE == "goldfish" 
                || Build.HARDWARE == "ranchu"
                || Build.PRODUCT == "sdk"
                || Build.PRODUCT.contains("emulator")
                || Build.PRODUCT.contains("simulator"))
    }

    private fun isFridaRunning(): Boolean {
        val ports = listOf(27042, 27043) // Default Frida ports
        for (port in ports) {
            try {
                // A connect that completes within the 80 ms timeout means something is listening,
                // so true is returned at once; refusals and timeouts throw and are swallowed.
                Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), 80); return true }
            } catch (e: Exception) {}
        }
        return false
    }

    private fun isDebuggable(context: Context): Boolean {
        return try {
            val info = context.packageManager.getApplicationInfo(context.packageName, 0)
            (info.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        } catch (e: Exception) {
            false
        }
    }
}
