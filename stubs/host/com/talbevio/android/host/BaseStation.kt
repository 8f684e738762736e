// Stand-in for the lightbar base station, a device that can't be had here. It listens for the
// app's WebSocket link on 127.0.0.1:8082 and can be attached as a USB serial device under
// Robolectric; both links feed the same decoder. It checks each BB F4 frame (checksum, 0D 0A),
// keeps which tags are lit and clears one on deactivate, answers an inventory scan with one
// BB F5 07 frame per tag it holds for each round, and records the text app messages it gets.
package com.talbevio.android.host

import android.content.Context
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import java.io.Closeable
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection
import org.robolectric.Shadows.shadowOf

class BaseStation(tags: Collection<Long>) : Closeable {

    data class Light(val color: Int, val beep: Boolean, val keepTime: Int, val blinkFreq: Int)

    /** Tags in reach of an inventory scan. */
    val tags: MutableSet<Long> = java.util.Collections.synchronizedSet(sortedSetOf<Long>().apply { addAll(tags) })
    /** Lit tags and how. */
    val lit: MutableMap<Long, Light> = java.util.concurrent.ConcurrentHashMap()
    /** Every well-formed command frame, with the time it arrived. */
    val commands = CopyOnWriteArrayList<Pair<Long, ByteArray>>()
    /** Frames refused for a bad header, checksum or terminator. */
    val rejected = CopyOnWriteArrayList<ByteArray>()
    val appMessages = CopyOnWriteArrayList<String>()
    /** How many LAN links were opened so far. */
    @Volatile var lanLinks = 0
    /** The serial line's baud rate, as the USB link set it. */
    @Volatile var baudRate = 0

    private var server = MockWebServer()
    private var port = 8082
    private val sockets = CopyOnWriteArrayList<WebSocket>()
    private val usbIncoming = LinkedBlockingQueue<Byte>()
    private val usbLink = Link { usbIncoming.addAll(it.toList()) }

    val isLanLinked: Boolean get() = sockets.isNotEmpty()

    fun start(port: Int = this.port): BaseStation {
        this.port = port
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                MockResponse.Builder().webSocketUpgrade(LanListener()).build()
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        return this
    }

    override fun close() {
        server.close()
        if (usbStation === this) usbStation = null
    }

    /** Sends a text app message to the app over every open LAN link. */
    fun sendAppMessage(text: String) = sockets.forEach { it.send(text) }

    /** Drops the LAN links at once, as a base station that restarts would, and listens again. */
    fun dropLinks() {
        server.close()
        sockets.clear()
        server = MockWebServer()
        start()
    }

    /** Plugs the base station into the phone as a USB device; the system asks the user before the app may open it. */
    fun attachUsb(context: Context): UsbDevice {
        usbStation = this
        val iface = UsbInterface(0, 0, "serial", UsbConstants.USB_CLASS_CDC_DATA, 0, 0)
        iface.setEndpoints(arrayOf(
            UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
            UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)))
        val config = UsbConfiguration(1, "base station", 0, 50)
        config.setInterfaces(arrayOf(iface))
        val device = UsbDevice.Builder("/dev/bus/usb/001/002", 0x1a86, 0x7523, 0, 0, 0, "Talbevio", "Base station",
            "1.0", arrayOf(config), "0001", false, false, false, false, false).build(android.hardware.usb.IUsbSerialReader.Default())
        shadowOf(context.getSystemService(Context.USB_SERVICE) as UsbManager).addOrUpdateUsbDevice(device, false)
        return device
    }

    private inner class LanListener : WebSocketListener() {
        private val link = Link { frames ->
            // The answers arrive in two messages, the first frame split between them.
            val cut = minOf(5, frames.size)
            sockets.forEach { ws ->
                ws.send(frames.toByteString(0, cut))
                if (cut < frames.size) ws.send(frames.toByteString(cut, frames.size - cut))
            }
        }

        override fun onOpen(webSocket: WebSocket, response: Response) {
            sockets += webSocket
            lanLinks++
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) = link.feed(bytes.toByteArray())

        override fun onMessage(webSocket: WebSocket, text: String) {
            appMessages += text
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            sockets -= webSocket
            webSocket.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            sockets -= webSocket
        }
    }

    /** Decodes one link's byte stream into frames; [reply] takes the answer bytes. */
    private inner class Link(private val reply: (ByteArray) -> Unit) {
        private val pending = mutableListOf<Byte>()

        @Synchronized fun feed(data: ByteArray) {
            pending += data.toList()
            while (pending.size >= 3) {
                if (pending[0] != 0xBB.toByte()) {
                    rejected += byteArrayOf(pending.removeAt(0))
                    continue
                }
                val size = 3 + (pending[2].toInt() and 0xFF) + 3
                if (pending.size < size) return
                val frame = pending.subList(0, size).toByteArray()
                pending.subList(0, size).clear()
                handle(frame)
            }
        }

        private fun handle(frame: ByteArray) {
            val length = frame[2].toInt() and 0xFF
            val payload = frame.copyOfRange(3, 3 + length)
            val sum = (frame[1].toInt() and 0xFF) + length + payload.sumOf { it.toInt() and 0xFF }
            if (frame[1] != 0xF4.toByte() || frame[3 + length] != sum.toByte() ||
                frame[4 + length] != 0x0D.toByte() || frame[5 + length] != 0x0A.toByte()) {
                rejected += frame
                return
            }
            commands += System.currentTimeMillis() to frame
            when (length) {
                8 -> {
                    val tag = tagId(payload, 2)
                    val color = payload[0].toInt() and 0xFF
                    if (color == 0) lit.remove(tag)
                    else lit[tag] = Light(color, payload[1].toInt() != 0, payload[6].toInt() and 0xFF, payload[7].toInt() and 0xFF)
                }
                6 -> {
                    val answer = mutableListOf<Byte>()
                    for (round in 1..(payload[0].toInt() and 0xFF)) {
                        synchronized(tags) { tags.toList() }.forEach { answer += inventoryAnswer(it, round).toList() }
                    }
                    if (answer.isNotEmpty()) reply(answer.toByteArray())
                }
                else -> rejected += frame
            }
        }
    }

    companion object {
        /** The station attached over USB, which the USB connection shadow talks to. */
        @Volatile var usbStation: BaseStation? = null

        fun tagId(bytes: ByteArray, at: Int): Long =
            (0 until 4).fold(0L) { acc, i -> (acc shl 8) or (bytes[at + i].toLong() and 0xFF) }

        /** BB F5 07, the tag id big-endian, the round, two zero bytes, checksum, 0D 0A. */
        fun inventoryAnswer(tag: Long, round: Int): ByteArray {
            val payload = byteArrayOf((tag shr 24).toByte(), (tag shr 16).toByte(), (tag shr 8).toByte(), tag.toByte(),
                round.toByte(), 0, 0)
            val sum = 0xF5 + 7 + payload.sumOf { it.toInt() and 0xFF }
            return byteArrayOf(0xBB.toByte(), 0xF5.toByte(), 7) + payload + byteArrayOf(sum.toByte(), 0x0D, 0x0A)
        }
    }

    /** The USB connection to the attached base station: bulk OUT feeds its decoder, bulk IN reads its answers. */
    @Implements(UsbDeviceConnection::class)
    class ShadowBaseStationConnection : ShadowUsbDeviceConnection() {
        @Implementation
        override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
            val station = usbStation ?: return -1
            if (endpoint.direction == UsbConstants.USB_DIR_OUT) {
                station.usbLink.feed(buffer.copyOfRange(offset, offset + length))
                // Every OUT transfer reports the full length as sent, whatever the endpoint's
                // packet size or the timeout.
                return length
            }
            var n = 0
            // With a timeout of 0, poll returns at once when nothing is queued, so the read gives
            // 0 bytes. Android's UsbDeviceConnection treats a timeout of 0 as waiting with no
            // limit. The read also returns whatever bytes are queued, up to length, regardless of
            // the endpoint's packet size.
            var next = station.usbIncoming.poll(timeout.toLong(), TimeUnit.MILLISECONDS)
            while (next != null && n < length) {
                buffer[offset + n++] = next
                next = if (n < length) station.usbIncoming.poll() else null
            }
            return n
        }

        @Implementation
        override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int) =
            bulkTransfer(endpoint, buffer, 0, length, timeout)

        /** CDC SET_LINE_CODING sets the baud rate, its first four bytes little-endian. */
        @Implementation
        override fun controlTransfer(requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray?,
                                     length: Int, timeout: Int): Int {
            // Only request 0x20 has any effect. Every other control request, and requestType,
            // value and index, are ignored, and the call always reports length bytes done.
            // Android's controlTransfer returns the bytes actually transferred, or a negative
            // number on failure.
            if (request == 0x20 && buffer != null && length >= 4) {
                usbStation?.baudRate = (0 until 4).sumOf { (buffer[it].toInt() and 0xFF) shl (8 * it) }
            }
            return length
        }
    }
}
