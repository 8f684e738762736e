// The app's start under Robolectric, its host (see README): starts the server and base-station
// stand-ins, the accessibility service, then opens the launcher activity as Android would and
// prints the screen. Each line read from standard input is a command (tap, type, pick, ...);
// the screen is printed again after each.
package com.talbevio.android.host

import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun run() {
        if (System.getenv("APP_LOG") != null) org.robolectric.shadows.ShadowLog.stream = System.err
        DeviceHost().use { host ->
            host.startService()
            host.launch()
            print(host.screen())
            while (true) {
                print("> ")
                val line = readLine() ?: break
                if (line.trim() == "quit") break
                try {
                    host.command(line)
                } catch (e: Exception) {
                    println("! ${e.message}")
                }
                print(host.screen())
            }
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(AppStart::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
