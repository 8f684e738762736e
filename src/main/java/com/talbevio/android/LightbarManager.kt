/*
 * Builds checksummed byte frames that address a 32-bit tag ID and sends them to a device over
 * either a LAN WebSocket or a USB serial port, chosen by tokenManager.connectionType. It also
 * turns incoming response frames into tag IDs and reports them through onTagScanned. Public send
 * methods either queue frames into commandChannel or launch them at once on the shared IO scope.
 * One coroutine started in init drains the queue, leaving at least 3 seconds between sends. Both
 * paths call the same retry helpers, which reconnect on demand, so connect() only opens a link
 * ahead of time. Connection flags are volatile because WebSocket listener callbacks, the USB
 * permission receiver and coroutines all read and write them.
 */
package com.talbevio.android

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.util.Log
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString

/**
 * One instance owns the scope, the command queue, the WebSocket and the serial port; disconnect()
 * closes both links and the receiver, but does not cancel the scope or its queue consumer.
 */
class LightbarManager(private val context: Context, val tokenManager: TokenManager) {

    companion object {
        private const val TAG = "Lightbar"
        private const val USB_PERMISSION_ACTION = "com.talbevio.android.USB_PERMISSION"
        /**
         * Colour names map to the numeric colour field of the activate payload;
         * buildActivateCommand uses 4, the value for "red", for any name not in this map.
         */
        private val COLOR_MAP = mapOf(
            "red" to 4, "green" to 2, "blue" to 1,
            "yellow" to 6, "cyan" to 3, "purple" to 5, "white" to 7
        )
    }

    // Status callbacks for UI updates
    var onConnectionChanged: (() -> Unit)? = null
    /**
     * Calls the UI listener first, then the internal one; callers include WebSocket callbacks and
     * IO coroutines, so listeners may run off the main thread.
     */
    private fun notifyConnectionChanged() {
        onConnectionChanged?.invoke()
        onConnectionChangedInternal?.invoke()
    }
    // Second callback for cross-component notification
    var onConnectionChangedInternal: (() -> Unit)? = null

    // App message callback (text frames received via LAN WebSocket)
    var onAppMessage: ((String) -> Unit)? = null
    /**
     * Wall-clock time of the last queued send; 0 means none yet, so the first command goes out
     * without waiting. Only the queue consumer updates it, so direct sends do not count toward the
     * spacing.
     */
    @Volatile private var lastCommandTimeMs: Long = 0L

    // Coroutine scope for managing connections
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // Serial write mutex — serializes concurrent serial writes
    private val serialWriteMutex = Mutex()

    // Command queue — commands are buffered and sent one at a time with 3-second spacing.
    private val commandChannel = Channel<ByteArray>(Channel.UNLIMITED)

    // LAN WebSocket
    @Volatile
    private var webSocket: WebSocket? = null
    @Volatile
    private var isLanConnected = false
    @Volatile
    private var isLanConnecting = false
    /**
     * Set by disconnect() so that the close and failure callbacks caused by that call skip their
     * automatic reconnect.
     */
    private var isIntentionalDisconnect = false
    private val httpClient = OkHttpClient.Builder()
        .readTimeout(0, TimeUnit.MILLISECONDS) // WebSocket needs indefinite timeout
        .build()
    // Bytes received over LAN that do not yet form a complete frame
    private val lanBuffer = mutableListOf<Byte>()

    // Inventory scan
    var onTagScanned: ((Long) -> Unit)? = null // tag ID callback
    /**
     * Stops a second scan from starting another reader on the same port while a 30-second read is
     * running; the reader clears it in its finally block.
     */
    private var isReading = false // prevent overlapping serial reads

    // USB Serial
    @Volatile
    private var serialPort: UsbSerialPort? = null
    @Volatile
    private var isSerialConnected = false
    private var usbReceiverRegistered = false

    /**
     * Receives the answer to requestUsbPermission: a grant that carries a device opens that
     * device, while a denial or a missing device is only logged.
     */
    private val usbPermissionReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            if (intent.action != USB_PERMISSION_ACTION) return
            // The typed getParcelableExtra overload exists from API 33; older releases need the
            // deprecated untyped form.
            val device = if (Build.VERSION.SDK_INT >= 33)
                intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
            else
                @Suppress("DEPRECATION") intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
            if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) && device != null) {
                Log.d(TAG, "USB permission granted: ${device.deviceName}")
                openSerialDevice(device)
            } else {
                Log.w(TAG, "USB permission denied")
            }
        }
    }

    /**
     * This is the only consumer of commandChannel, so queued commands leave strictly in order and
     * one at a time. The loop ends only if the channel is closed or the scope is cancelled.
     */
    init {
        scope.launch {
            for (cmd in commandChannel) {
                val elapsed = System.currentTimeMillis() - lastCommandTimeMs
                // Worked: if the last command went out 1200 ms ago, elapsed is 1200 and the loop
                // waits 1800 ms. At 3000 ms or more, or before any command, it sends at once.
                if (elapsed < 3000 && lastCommandTimeMs > 0) {
                    delay(3000 - elapsed)
                }

                val hex = cmd.joinToString(" ") { "".format(it) }
                // A connection type matching neither branch drops the command without a log, yet
                // the timestamp below is still updated.
                when (tokenManager.connectionType) {
                    "" -> sendLanWithRetry(cmd, hex)
                    "serial" -> sendSerialWithRetry(cmd, hex)
                }

                // Stamped after the helper returns, including its retries and backoff, so spacing
                // is measured from the end of the previous send.
                lastCommandTimeMs = System.currentTimeMillis()
            }
        }
    }

    /**
     * Both connect paths return early when already connected; LAN also returns while a handshake
     * is pending.
     */
    fun connect() {
        when (tokenManager.connectionType) {
            "" -> connectLan()
            "serial" -> connectSerial()
        }
    }

    /**
     * Scan nearby tags. Found tag IDs are reported through [onTagScanned].
     */
    fun sendInventoryScan(rounds: Int = 3) {
        // Only the low 8 bits of rounds are sent, so 256 becomes 0.
        val dataPayload = byteArrayOf(rounds.toByte(), 0, 0, 0, 0, 0)
        // Frame: BB F4 <length> <payload> <checksum> 0D 0A
        val length: Byte = 6
        // The checksum covers the length and command bytes plus the payload, not the BB start
        // byte. Worked for rounds=3: 6 + 0xF4 = 250, payload sum 3, total 253, so the checksum
        // byte is 0xFD.
        val lenSum = (length.toInt() and 0xFF) + 0xF4
        var dataSum = 0
        for (i in 0 until length) {
            dataSum += dataPayload[i].toInt() and 0xFF
        }
        // For rounds=3 this gives the 12-byte frame BB F4 06 03 00 00 00 00 00 FD 0D 0A.
        val frame = byteArrayOf(0xBB.toByte(), 0xF4.toByte(), length) + dataPayload + frameEnd(lenSum + dataSum)

        Log.d(TAG, "Inventory scan command: ${frame.joinToString(" ") { "".format(it) }} (rounds=$rounds)")
        // The scan bypasses commandChannel and its 3-second spacing, and it is sent once without
        // the retry helpers; errors are only logged.
        scope.launch {
            try {
                when (tokenManager.connectionType) {
                    "serial" -> {
                        val port = serialPort
                        if (port == null) { Log.w(TAG, "Inventory scan: serial port null"); return@launch }
                        port.write(frame, 1000)
                        Log.d(TAG, "Inventory scan sent via serial")
                        // Only the serial path starts a reader here; on LAN, replies arrive
                        // through the WebSocket binary onMessage handler, which feeds the same
                        // parseResponse.
                        readSerialResponses(port)
                    }
                    "" -> {
                        val ws = webSocket
                        if (ws == null) { Log.w(TAG, "Inventory scan: websocket null"); return@launch }
                        ws.send(frame.toByteString())
                        Log.d(TAG, "Inventory scan sent via LAN")
                    }
                }
            } catch (e: Throwable) {
                Log.e(TAG, "Inventory scan error: ${e.message}")
            }
        }
    }

    /**
     * Read serial responses for up to 30 seconds, parsing tag IDs from each frame.
     */
    private fun readSerialResponses(port: UsbSerialPort) {
        if (isReading) return
        isReading = true
        scope.launch {
            val readBuf = ByteArray(256)
            val buffer = mutableListOf<Byte>()
            // Each read blocks for up to 1000 ms, so the loop can run about a second past this
            // deadline.
            val deadline = System.currentTimeMillis() + 30000 // 30-second timeout
            Log.d(TAG, "Inventory: reading serial responses for 30s...")
            try {
                while (System.currentTimeMillis() < deadline) {
                    try {
                        // A result of 0 means the 1000 ms timeout passed with no data, and the
                        // loop simply polls again.
                        val n = port.read(readBuf, 1000)
                        if (n > 0) {
                            Log.d(TAG, "Inventory: read $n bytes")
                            for (i in 0 until n) {
                                // Bytes are checked one at a time, so several frames in one read
                                // are each parsed. A frame split across reads stays in buffer
                                // until its 0D 0A arrives.
                                buffer.add(readBuf[i])
                                // Look for 0D 0A terminator
                                if (buffer.size >= 2 &&
                                    buffer[buffer.size - 2] == 0x0D.toByte() &&
                                    buffer[buffer.size - 1] == 0x0A.toByte()) {
                                    val frame = buffer.toByteArray()
                                    // Cleared before parsing so the next frame starts empty; bytes
                                    // still buffered at the deadline are dropped along with the
                                    // local list.
                                    buffer.clear()
                                    parseResponse(frame)
                                }
                            }
                        }
                    } catch (e: Throwable) {
                        // read failed — keep trying until 30s deadline
                        delay(100)
                    }
                }
            } finally {
                // Runs even on cancellation, so a later scan can start a new reader.
                isReading = false
                Log.d(TAG, "Inventory: serial read finished")
            }
        }
    }

    /**
     * Parse inventory response: BB F5 07 followed by a 4-byte big-endian tag ID.
     */
    internal fun parseResponse(data: ByteArray) {
        Log.d(TAG, "Inventory response: ${data.joinToString(" ") { "".format(it) }}")
        // Input shorter than the header, or not starting with BB, is dropped without a log beyond
        // the dump above.
        if (data.size < 3) return
        if (data[0] != 0xBB.toByte()) return
        val op = data[1].toInt() and 0xFF
        val length = data[2].toInt() and 0xFF

        // Only an F5 reply that declares 7 payload bytes is read, and it must hold at least 10
        // bytes so that indexes 3..6 exist; other op codes are ignored.
        if (op == 0xF5 && length == 7 && data.size >= 10) {
            // Bytes 3..6 form a big-endian unsigned ID. Worked: 00 01 E2 40 gives 0x0001E240 =
            // 123456. Masking each Long with 0xFF keeps bytes above 0x7F from turning negative.
            val tagId = ((data[3].toLong() and 0xFF) shl 24) or
                    ((data[4].toLong() and 0xFF) shl 16) or
                    ((data[5].toLong() and 0xFF) shl 8) or
                    (data[6].toLong() and 0xFF)
            // An all-zero ID is not reported.
            if (tagId > 0) {
                Log.d(TAG, "Inventory tag found: $tagId")
                onTagScanned?.invoke(tagId)
            }
        }
    }

    // ---- Public commands ----

    fun sendActivate(tagOrGroupId: String) {
        // Non-numeric input does nothing. An ID above 0xFFFFFFFF keeps only its low 32 bits when
        // it is packed into the payload.
        val tagId = tagOrGroupId.toLongOrNull() ?: return
        // Falls back to "red" when no outbound colour is set, whereas the call and confirm senders
        // below skip an empty or "none" colour entirely.
        val color = tokenManager.outboundCallColor.ifEmpty { "red" }
        val beep = tokenManager.outboundCallBeep
        // The duration setting fills the delaySec parameter, which becomes the keep-time byte.
        val duration = tokenManager.outboundCallDurationSec
        val interval = tokenManager.outboundCallIntervalSec
        sendCommand(buildActivateCommand(tagId, color, beep, duration, interval))
    }

    fun sendDeactivate(tagOrGroupId: String) {
        // Only the last 10 characters are parsed. Worked: "grp0000123456" becomes "0000123456",
        // which gives 123456.
        val tagId = tagOrGroupId.takeLast(10).toLongOrNull() ?: return
        sendCommand(buildDeactivateCommand(tagId))
    }

    /**
     * Unlike sendActivate, this goes out at once through sendCommandDirect, so it is not spaced
     * from queued commands.
     */
    fun sendOutboundCall(tag: String) {
        val color = tokenManager.outboundCallColor
        // A colour of "none" or an empty colour turns this signal off, so nothing is sent.
        if (color == "none" || color.isEmpty()) return
        val tagId = tag.toLongOrNull() ?: return
        sendCommandDirect(buildActivateCommand(tagId, color, tokenManager.outboundCallBeep,
            tokenManager.outboundCallDurationSec, tokenManager.outboundCallIntervalSec))
    }

    /**
     * Same checks and direct path as sendOutboundCall, using the outbound confirm settings; the
     * delay setting becomes the keep-time byte.
     */
    fun sendOutboundConfirm(tag: String) {
        val color = tokenManager.outboundConfirmColor
        if (color == "none" || color.isEmpty()) return
        val tagId = tag.toLongOrNull() ?: return
        sendCommandDirect(buildActivateCommand(tagId, color, tokenManager.outboundConfirmBeep,
            tokenManager.outboundConfirmDelaySec, tokenManager.outboundConfirmIntervalSec))
    }

    /**
     * Same as sendOutboundConfirm, using the inbound confirm settings.
     */
    fun sendInboundConfirm(tag: String) {
        val color = tokenManager.inboundConfirmColor
        if (color == "none" || color.isEmpty()) return
        val tagId = tag.toLongOrNull() ?: return
        sendCommandDirect(buildActivateCommand(tagId, color, tokenManager.inboundConfirmBeep,
            tokenManager.inboundConfirmDelaySec, tokenManager.inboundConfirmIntervalSec))
    }

    /** Send JSON message via LAN WebSocket.
     *  onResult: called with (success, errorMsg) after the send attempt.
     */
    fun sendAppMessage(jsonMessage: String, onResult: ((Boolean, String?) -> Unit)? = null) {
        // Runs on the IO scope, so onResult is invoked off the caller's thread, exactly once per
        // call on every path.
        scope.launch {
            try {
                if (!isLanConnected) {
                    Log.w(TAG, "LAN not connected, cannot send app message")
                    onResult?.invoke(false, "LAN not connected")
                    return@launch
                }
                // OkHttp's send returns false when the socket is closing or closed, or its
                // outgoing queue is full; a null socket is treated the same.
                val sent = webSocket?.send(jsonMessage) ?: false
                if (sent) {
                    Log.d(TAG, "Sent app message: $jsonMessage")
                    onResult?.invoke(true, null)
                } else {
                    Log.w(TAG, "Failed to send app message (socket closing)")
                    onResult?.invoke(false, "socket closing")
                }
            } catch (e: Throwable) {
                Log.w(TAG, "App message send error: ${e.message}")
                onResult?.invoke(false, e.message)
            }
        }
    }

    /** Check if currently connected (LAN: WebSocket open, Serial: port open). */
    fun checkConnected(): Boolean = when (tokenManager.connectionType) {
        "" -> isLanConnected
        "serial" -> isSerialConnected
        else -> false
    }

    /** Check if currently connected (LAN: WebSocket open, Serial: port open). */
    fun isConnected(): Boolean = when (tokenManager.connectionType) {
        "" -> isLanConnected
        "serial" -> isSerialConnected
        else -> false
    }

    fun disconnect() {
        // Raised before closing so that the onClosed or onFailure callback caused by this close
        // does not schedule a reconnect.
        isIntentionalDisconnect = true
        // 1000 is the WebSocket normal-closure code. Errors from either close are swallowed so the
        // rest of the cleanup still runs.
        try { webSocket?.close(1000, "disconnect") } catch (e: Throwable) {}
        webSocket = null
        isLanConnected = false
        isLanConnecting = false
        try { serialPort?.close() } catch (e: Throwable) {}
        serialPort = null
        isSerialConnected = false
        if (usbReceiverRegistered) {
            try { context.unregisterReceiver(usbPermissionReceiver) } catch (e: Throwable) {}
            usbReceiverRegistered = false
        }
        notifyConnectionChanged()
        // The flag holds for one second, the window in which close callbacks skip reconnecting.
        scope.launch { delay(1000); isIntentionalDisconnect = false }
    }

    // ---- LAN WebSocket ----

    private fun connectLan() {
        val ip = tokenManager.lanIp.trim()
        if (ip.isEmpty()) { Log.w(TAG, ""); return }
        // Prevents a second socket while one is open or its handshake is pending; onOpen,
        // onFailure, onClosed and disconnect() reset these flags.
        if (isLanConnected || isLanConnecting) return
        isLanConnecting = true
        Log.d(TAG, "LAN connecting to ws://$ip:8082")
        // The port and the ws scheme are fixed; only the host comes from settings.
        val url = "ws://$ip:8082"
        val request = Request.Builder().url(url).build()

        // The socket is stored before onOpen runs, so disconnect() can close a connection that is
        // still in its handshake.
        webSocket = httpClient.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(ws: WebSocket, response: Response) {
                isLanConnected = true
                isLanConnecting = false
                Log.d(TAG, "LAN connected")
                notifyConnectionChanged()
            }

            // Text frames carry app messages and go straight to onAppMessage; binary frames carry
            // device frames and are parsed below.
            override fun onMessage(ws: WebSocket, text: String) {
                Log.d(TAG, "LAN app message: $text")
                onAppMessage?.invoke(text)
            }

            override fun onMessage(ws: WebSocket, bytes: ByteString) {
                val data = bytes.toByteArray()
                Log.d(TAG, "LAN received: ${data.joinToString(" ") { "".format(it) }}")
                // Accumulate bytes until a 0D 0A frame terminator is found
                lanBuffer.addAll(data.toList())
                // Try to extract complete frames (terminated by 0D 0A)
                while (lanBuffer.size >= 2) {
                    // Finds the first 0D 0A; when none is left the handler returns and keeps the
                    // partial bytes for the next message. Worked: BB F5 07 … 0D 0A BB parses one
                    // frame and leaves only BB buffered.
                    val idx = (0 until lanBuffer.size - 1).firstOrNull {
                        lanBuffer[it] == 0x0D.toByte() && lanBuffer[it + 1] == 0x0A.toByte()
                    } ?: return
                    val frame = lanBuffer.subList(0, idx + 2).toByteArray()
                    // Clearing the subList view removes those bytes from lanBuffer itself, so the
                    // next pass starts at the following frame.
                    lanBuffer.subList(0, idx + 2).clear()
                    parseResponse(frame)
                }
            }

            override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) {
                isLanConnected = false
                isLanConnecting = false
                notifyConnectionChanged()
                // Each retry is a fresh connectLan call, which checks the IP and the flags again;
                // repeated failures keep rescheduling it every 5 s.
                if (!isIntentionalDisconnect) {
                    Log.w(TAG, "LAN failed: ${t.message} — retry in 5s")
                    scope.launch { delay(5000); connectLan() }
                } else {
                    Log.w(TAG, "LAN failed during intentional disconnect: ${t.message}")
                }
            }

            override fun onClosed(ws: WebSocket, code: Int, reason: String) {
                isLanConnected = false
                isLanConnecting = false
                notifyConnectionChanged()
                if (!isIntentionalDisconnect) {
                    Log.d(TAG, "LAN closed (unexpected) — retry in 3s")
                    // An unexpected close retries after 3 s, sooner than a failure.
                    scope.launch { delay(3000); connectLan() }
                } else {
                    Log.d(TAG, "LAN closed (intentional)")
                }
            }
        })
    }

    // ---- USB Serial ----

    private fun connectSerial() {
        // Only the first driver found is used; any further adapters are ignored.
        if (isSerialConnected) return
        val manager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        val prober = UsbSerialProber.getDefaultProber()
        val drivers = prober.findAllDrivers(manager)
        if (drivers.isEmpty()) { Log.w(TAG, "No USB serial device found"); return }

        val driver = drivers[0]
        // Without permission this returns, and the receiver opens the device later if the user
        // grants it.
        if (!manager.hasPermission(driver.device)) {
            requestUsbPermission(manager, driver.device)
            return
        }
        openSerialDevice(driver.device)
    }

    private fun requestUsbPermission(usbManager: UsbManager, device: UsbDevice) {
        if (!usbReceiverRegistered) {
            // RECEIVER_NOT_EXPORTED on API 33+ stops other apps from delivering this action, and
            // the intent below is also limited to this package.
            val flags = if (Build.VERSION.SDK_INT >= 33) Context.RECEIVER_NOT_EXPORTED else 0
            context.registerReceiver(usbPermissionReceiver, IntentFilter(USB_PERMISSION_ACTION), flags)
            usbReceiverRegistered = true
        }
        val intent = Intent(USB_PERMISSION_ACTION).setPackage(context.packageName)
        // The system adds the device and the answer to this intent, so it must be mutable.
        val flags = if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0
        // The same action and request code 0 mean repeated requests reuse one PendingIntent.
        val pendingIntent = PendingIntent.getBroadcast(context, 0, intent, flags)
        usbManager.requestPermission(device, pendingIntent)
        Log.d(TAG, "Requesting USB permission for ${device.deviceName}")
    }

    private fun openSerialDevice(device: UsbDevice) {
        scope.launch {
            try {
                val manager = context.getSystemService(Context.USB_SERVICE) as UsbManager
                val drivers = UsbSerialProber.getDefaultProber().findAllDrivers(manager)
                // The device is probed again because the receiver path has only a UsbDevice; if it
                // was unplugged in between, no driver matches and the coroutine returns without a
                // log.
                val driver = drivers.find { it.device.deviceId == device.deviceId } ?: return@launch
                val conn = manager.openDevice(device)
                if (conn == null) {
                    Log.w(TAG, "Failed to open USB device")
                    return@launch
                }
                // Only the first port of a multi-port adapter is used.
                val port = driver.ports[0]
                port.open(conn)
                // 115200 baud, 8 data bits, 1 stop bit, no parity. The port is published only
                // after this succeeds, so a failure leaves isSerialConnected false.
                port.setParameters(115200, UsbSerialPort.DATABITS_8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE)
                serialPort = port
                isSerialConnected = true
                Log.d(TAG, "Serial opened: ${device.deviceName}")
                notifyConnectionChanged()
            } catch (e: Throwable) {
                Log.e(TAG, "openSerialDevice: ${e.message}")
            }
        }
    }

    // ---- Command builders ----

    private fun buildActivateCommand(
        tagId: Long, color: String, beep: Boolean, delaySec: Float, intervalSec: Float
    ): ByteArray {
        val ledColor = COLOR_MAP[color] ?: 4
        val ledBeep = if (beep) 1 else 0
        // The interval is converted to tenths of a second. Worked: 0.5 s gives 5, 0 s clamps up to
        // 1, and 30 s gives 300, which clamps to 255.
        val blinkFreq = (1000f * intervalSec / 100f).toInt().coerceIn(1, 255)
        // Keep time is counted in 3-second steps and truncated. Worked: 10 s gives 3, 2 s gives 0,
        // and anything above 767 s clamps to 255.
        val keepTime = (delaySec / 3f).toInt().coerceIn(0, 255)
        // Payload layout: colour, beep flag, the tag ID as four big-endian bytes, keep time, then
        // the blink value.
        val payload = byteArrayOf(
            ledColor.toByte(), ledBeep.toByte(),
            ((tagId shr 24) and 0xFF).toByte(), ((tagId shr 16) and 0xFF).toByte(),
            ((tagId shr 8) and 0xFF).toByte(), (tagId and 0xFF).toByte(),
            keepTime.toByte(), blinkFreq.toByte()
        )
        val length: Byte = 8
        // Worked for red (4), beep on, tag 123456, keep 3 and blink 5: lenSum is 252 and the
        // payload sums to 304, so the total is 556 and the checksum byte is 556 and 0xFF = 0x2C.
        val lenSum = (length.toInt() and 0xFF) + 0xF4
        var payloadSum = 0
        for (i in 0 until length) {
            payloadSum += payload[i].toInt() and 0xFF
        }
        return byteArrayOf(0xBB.toByte(), 0xF4.toByte(), length) + payload + frameEnd(lenSum + payloadSum)
    }

    private fun buildDeactivateCommand(tagId: Long): ByteArray {
        // The activate layout with the light off: colour 0, no beep, no keep time, no blink.
        val payload = byteArrayOf(
            0, 0,
            ((tagId shr 24) and 0xFF).toByte(), ((tagId shr 16) and 0xFF).toByte(),
            ((tagId shr 8) and 0xFF).toByte(), (tagId and 0xFF).toByte(),
            0, 0
        )
        val length: Byte = 8
        // Worked for tag 123456: 252 + 1 + 226 + 64 = 543, so the checksum byte is 0x1F.
        val lenSum = (length.toInt() and 0xFF) + 0xF4
        var payloadSum = 0
        for (i in 0 until length) {
            payloadSum += payload[i].toInt() and 0xFF
        }
        return byteArrayOf(0xBB.toByte(), 0xF4.toByte(), length) + payload + frameEnd(lenSum + payloadSum)
    }

    /** A frame ends with its checksum, the low byte of lenSum + the payload sum, then 0D 0A. */
    private fun frameEnd(sum: Int) = byteArrayOf((sum and 0xFF).toByte(), 0x0D, 0x0A)

    /**
     * trySend on an unlimited channel fails only once the channel is closed, and that result is
     * ignored here.
     */
    private fun sendCommand(cmd: ByteArray) {
        // Queue command for rate-limited sending
        commandChannel.trySend(cmd)
    }

    /** Send command immediately, bypassing the queue. */
    private fun sendCommandDirect(cmd: ByteArray) {
        // Runs alongside the queue consumer. On serial, serialWriteMutex orders the two writers;
        // on LAN, each send goes straight to the socket.
        scope.launch {
            val hex = cmd.joinToString(" ") { "".format(it) }
            when (tokenManager.connectionType) {
                "" -> sendLanWithRetry(cmd, hex)
                "serial" -> sendSerialWithRetry(cmd, hex)
            }
        }
    }

    // ---- Retry send helpers ----

    private suspend fun sendLanWithRetry(cmd: ByteArray, hex: String) {
        // Worked timing when LAN never comes up: each attempt waits 2 s after connectLan, then as
        // many seconds as its number. Attempts 1 to 4 take 3, 4, 5 and 6 s, and attempt 5 gives up
        // after its 2 s wait, about 20 s in all.
        val maxRetries = 5
        for (attempt in 1..maxRetries) {
            try {
                if (!isLanConnected) {
                    Log.d(TAG, "LAN not connected, reconnecting (attempt $attempt/$maxRetries" + "")
                    // connectLan returns at once while a handshake is pending, so repeated
                    // attempts do not open extra sockets.
                    connectLan()
                    delay(2000)
                    if (!isLanConnected) {
                        if (attempt >= maxRetries) { Log.w(TAG, "$maxRetries connect attempts failed"); return }
                        delay(1000L * attempt)
                        continue
                    }
                }
                val sent = webSocket?.send(cmd.toByteString()) ?: false
                if (sent) {
                    Log.d(TAG, "LAN sent (attempt $attempt): $hex")
                    return
                }
                Log.w(TAG, "LAN send returned false (attempt $attempt/$maxRetries)")
                // Marking the link down sends the next attempt through the reconnect branch; the
                // catch below does the same but does not notify listeners.
                isLanConnected = false
                notifyConnectionChanged()
            } catch (e: Throwable) {
                Log.w(TAG, "LAN send error (attempt $attempt/$maxRetries): ${e.message}")
                isLanConnected = false
            }
            // After a failed send the wait grows by 1 s per attempt, and no wait follows the last
            // attempt.
            if (attempt < maxRetries) delay(1000L * attempt)
        }
        Log.e(TAG, "$maxRetries send attempts failed for: $hex")
    }

    private suspend fun sendSerialWithRetry(cmd: ByteArray, hex: String) {
        // Serial gets one reconnect try and a 1 s wait. If the port opens later, for example after
        // a permission prompt, this command is still dropped.
        if (!isSerialConnected) {
            connectSerial()
            delay(1000)
            if (!isSerialConnected) {
                Log.w(TAG, "Serial not connected, command dropped: $hex")
                return
            }
        }
        // Serialize USB writes
        serialWriteMutex.withLock {
            // Read again under the lock because disconnect() may have cleared the port since the
            // connection check.
            val port = serialPort
            if (port == null) {
                Log.w(TAG, "Serial port null, command dropped: $hex")
                return
            }
            try {
                port.write(cmd, 1000)
                Log.d(TAG, "Serial sent: $hex")
            } catch (e: Throwable) {
                Log.w(TAG, "Serial write failed, retrying: ${e.message}")
                // Exactly one retry, after 200 ms. The mutex stays held through the delay, so
                // other serial sends wait behind it.
                try {
                    delay(200)
                    port.write(cmd, 1000)
                    Log.d(TAG, "Serial retry sent: $hex")
                } catch (e2: Throwable) {
                    Log.e(TAG, "Serial retry also failed: ${e2.message}")
                }
            }
        }
    }
}
