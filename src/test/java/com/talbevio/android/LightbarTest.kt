/*
 * Checks LightbarManager against host.station. It covers the byte frames sent, the three-second
 * spacing of queued commands, confirm lights sent at once, and the parsing of inventory answers.
 * It also covers the LAN and USB links that the dashboard sets up and the service owns. Most tests
 * take the manager from signInOverLan, and frames are compared as unsigned ints.
 */
package com.talbevio.android

import com.talbevio.android.host.BaseStation
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LightbarTest : AppTest() {
    private val station get() = host.station

    /** BB F4, the length, the payload, the checksum (low byte of length + F4 + payload), 0D 0A. */
    private fun frame(vararg payload: Int) =
        listOf(0xBB, 0xF4, payload.size) + payload.toList() + listOf((0xF4 + payload.size + payload.sum()) and 0xFF, 0x0D, 0x0A)

    /**
     * Kotlin bytes are signed, so masking with 0xFF turns 0xBB into 187 rather than -69.
     */
    private fun received(i: Int) = station.commands[i].second.map { it.toInt() and 0xFF }

    @Test fun queuedCommandsAreWellFormedFramesThreeSecondsApart() {
        val lightbar = signInOverLan()
        // Synced for the admin: outbound call colour yellow (6), no beep, 9 s (keep time 3), interval 0.5 s (blink 5).
        lightbar.sendActivate("1001")
        lightbar.sendActivate("1002")
        lightbar.sendDeactivate("1001")
        assertTrue(host.waitUntil(12.0) { station.commands.size == 3 })
        // The fifth and sixth payload bytes hold the tag id high byte first: 0x03 * 256 + 0xE9 =
        // 1001.
        assertEquals(frame(6, 0, 0, 0, 0x03, 0xE9, 3, 5), received(0))
        // Deactivate sends colour, keep time and blink as zero for the same id.
        assertEquals(frame(0, 0, 0, 0, 0x03, 0xE9, 0, 0), received(2))
        // Only 1002 stays lit once 1001 is switched off.
        assertEquals(setOf(1002L), station.lit.keys)
        assertTrue(station.rejected.isEmpty())
        val times = station.commands.map { it.first }
        // 2900 ms rather than 3000 leaves some slack for timing.
        assertTrue("sent at $times", times.zipWithNext().all { (a, b) -> b - a >= 2900 })

        lightbar.sendInventoryScan(2)
        assertTrue(host.waitUntil { station.commands.size == 4 })
        // A scan frame carries the rounds first; frame(2, 0, 0, 0, 0, 0) has length 6 and checksum
        // (0xF4 + 6 + 2) and 0xFF = 0xFC.
        assertEquals(frame(2, 0, 0, 0, 0, 0), received(3))
    }

    @Test fun confirmsLightAtOnceInTheirColoursAndNothingForNone() {
        val lightbar = signInOverLan()
        // Both "none" and an empty colour stand for no light.
        tokens.outboundConfirmColor = "none"
        tokens.inboundConfirmColor = ""
        lightbar.sendOutboundConfirm("1003")
        lightbar.sendInboundConfirm("1003")
        tokens.inboundConfirmColor = "blue"
        lightbar.sendInboundConfirm("1004")
        lightbar.sendOutboundCall("1005")
        // Both remaining commands arrive within 1.5 s, faster than queued commands are spaced.
        assertTrue(host.waitUntil(1.5) { station.lit.size == 2 })
        assertEquals(BaseStation.Light(1, true, 1, 5), station.lit[1004L])   // 3 s, 0.5 s from default_settings
        // The outbound call uses the synced yellow, 6.
        assertEquals(6, station.lit[1005L]!!.color)
        // The none and empty colours sent nothing at all.
        assertEquals(2, station.commands.size)
    }

    @Test fun inventoryScanReportsEveryTagOfEveryRound() {
        val lightbar = signInOverLan()
        val seen = CopyOnWriteArrayList<Long>()
        lightbar.onTagScanned = { seen += it }
        lightbar.sendInventoryScan(2)
        // Two rounds over the station's seven tags report 14 ids.
        assertTrue(host.waitUntil { seen.size == 14 })
        // Every tag is reported once per round in station order, with repeats kept.
        assertEquals(station.tags.toList() + station.tags.toList(), seen.toList())
    }

    @Test fun responseParsingIgnoresOtherOpsZeroTagsAndShortFrames() {
        val seen = mutableListOf<Long>()
        // Built directly with no link, only to feed parseResponse.
        val lightbar = LightbarManager(host.app, tokens)
        lightbar.onTagScanned = { seen += it }
        // The four id bytes are read high byte first as one Long.
        lightbar.parseResponse(BaseStation.inventoryAnswer(0x01020304, 1))
        // Changing byte 1 makes it a different op, so it is ignored.
        lightbar.parseResponse(BaseStation.inventoryAnswer(77, 1).also { it[1] = 0xF6.toByte() })
        // Tag 0 is skipped.
        lightbar.parseResponse(BaseStation.inventoryAnswer(0, 1))
        // Cut to 8 bytes, too short to hold a tag.
        lightbar.parseResponse(BaseStation.inventoryAnswer(78, 1).copyOf(8))
        assertEquals(listOf(0x01020304L), seen)
    }

    @Test fun dashboardLinksOverLanAndTheLinkComesBackUntilDisconnected() {
        host.startService()
        signIn()
        // An empty IP is refused before any link is tried.
        host.type("lanIpInput", "").tap("Save")
        toasted("Enter the base station's IP address")
        host.type("lanIpInput", "127.0.0.1").tap("Save")
        shows("Lightbar connected")
        assertEquals("127.0.0.1", tokens.lanIp)
        val lightbar = PinAutoFillService.instance!!.lightbarManager

        val heard = CopyOnWriteArrayList<String>()
        lightbar.onAppMessage = { heard += it }
        // App messages travel both ways over the link.
        lightbar.sendAppMessage("""{"hello":"station"}""")
        station.sendAppMessage("""{"hello":"app"}""")
        assertTrue(host.waitUntil { station.appMessages.size == 1 && heard.size == 1 })
        assertEquals("""{"hello":"app"}""", heard[0])

        host.wait(1.0)   // a drop within a second of the dashboard's reconnect counts as intended
        station.dropLinks()
        // The dashboard shows the drop, then links again on its own.
        shows("Lightbar not connected")
        shows("Lightbar connected")
        // The first link plus one reconnect.
        assertEquals(2, station.lanLinks)

        lightbar.disconnect()
        host.wait(5.0)
        // After disconnect, no reconnect happens within five seconds.
        assertEquals(2, station.lanLinks)
        assertFalse(station.isLanLinked)
    }

    @Test fun dashboardLinksOverUsbOnceTheUserAllowsIt() {
        station.attachUsb(host.app)
        host.startService()
        signIn()
        host.tap("USB")
        // Tapping USB stores the serial connection type before the permission is answered.
        assertEquals("serial", tokens.connectionType)
        host.answerUsbPermission(true)
        shows("Lightbar connected")
        // The port is opened at 115200 baud.
        assertEquals(115200, station.baudRate)

        val lightbar = PinAutoFillService.instance!!.lightbarManager
        val seen = CopyOnWriteArrayList<Long>()
        lightbar.onTagScanned = { seen += it }
        lightbar.sendOutboundCall("1001")
        lightbar.sendInventoryScan(2)
        // The call and the scan both go over USB.
        assertTrue(host.waitUntil { seen.size == 14 && 1001L in station.lit })
    }

    @Test fun theServiceOwnsTheLinkWhileItRuns() {
        // A stored LAN IP is enough for the service to link without any sign-in.
        tokens.lanIp = "127.0.0.1"
        host.startService()
        assertNotNull(PinAutoFillService.instance)
        assertTrue(host.waitUntil { station.isLanLinked })
        host.stopService()
        // Stopping the service clears its instance and drops the link.
        assertNull(PinAutoFillService.instance)
        assertTrue(host.waitUntil { !station.isLanLinked })
    }
}
