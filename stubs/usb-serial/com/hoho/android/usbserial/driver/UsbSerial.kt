// Stand-in for the usb-serial-for-android library (com.hoho.android.usbserial.driver), which the
// registry does not serve: only the members LightbarManager calls. It drives a CDC ACM style port,
// any USB device with a bulk IN and a bulk OUT endpoint on one interface, with real USB transfers.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import java.io.IOException

/**
 * The prober makes one driver and one port per matching device; open claims the interface and
 * keeps the connection, which the other calls need until close releases it.
 */
interface UsbSerialPort {
    fun open(connection: UsbDeviceConnection)
    fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int)
    fun write(src: ByteArray, timeout: Int)
    /** Reads what the device has sent, up to dest.size bytes; 0 when nothing came within [timeout] ms. */
    fun read(dest: ByteArray, timeout: Int): Int
    fun close()

    companion object {
        const val DATABITS_8 = 8
        const val STOPBITS_1 = 1
        const val PARITY_NONE = 0
    }
}

interface UsbSerialDriver {
    val device: UsbDevice
    val ports: List<UsbSerialPort>
}

class UsbSerialProber private constructor() {
    /** A driver for each attached device that has a bulk IN and a bulk OUT endpoint on one interface. */
    fun findAllDrivers(usbManager: UsbManager): List<UsbSerialDriver> =
        usbManager.deviceList.values.mapNotNull { device ->
            (0 until device.interfaceCount).map(device::getInterface)
                .firstOrNull { bulkEndpoint(it, UsbConstants.USB_DIR_IN) != null && bulkEndpoint(it, UsbConstants.USB_DIR_OUT) != null }
                ?.let { CdcAcmDriver(device, it) }
        }

    companion object {
        @JvmStatic fun getDefaultProber() = UsbSerialProber()

        internal fun bulkEndpoint(iface: UsbInterface, direction: Int): UsbEndpoint? =
            (0 until iface.endpointCount).map(iface::getEndpoint)
                .firstOrNull { it.type == UsbConstants.USB_ENDPOINT_XFER_BULK && it.direction == direction }
    }
}

private class CdcAcmDriver(override val device: UsbDevice, iface: UsbInterface) : UsbSerialDriver {
    override val ports: List<UsbSerialPort> = listOf(CdcAcmPort(iface))
}

private class CdcAcmPort(private val iface: UsbInterface) : UsbSerialPort {
    private var connection: UsbDeviceConnection? = null
    private val readEndpoint = UsbSerialProber.bulkEndpoint(iface, UsbConstants.USB_DIR_IN)!!
    private val writeEndpoint = UsbSerialProber.bulkEndpoint(iface, UsbConstants.USB_DIR_OUT)!!

    private fun open(): UsbDeviceConnection = connection ?: throw IOException("Port not open")

    /**
     * Opening a port twice is not refused here, whereas the library throws IOException.
     */
    override fun open(connection: UsbDeviceConnection) {
        if (!connection.claimInterface(iface, true)) throw IOException("Could not claim interface ${iface.id}")
        this.connection = connection
    }

    /** CDC SET_LINE_CODING: baud rate (little-endian), stop bits, parity, data bits. */
    override fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int) {
        val stopBitsCode = if (stopBits == UsbSerialPort.STOPBITS_1) 0 else 2
        val lineCoding = byteArrayOf(
            baudRate.toByte(), (baudRate shr 8).toByte(), (baudRate shr 16).toByte(), (baudRate shr 24).toByte(),
            stopBitsCode.toByte(), parity.toByte(), dataBits.toByte(),
        )
        if (open().controlTransfer(0x21, 0x20, 0, iface.id, lineCoding, lineCoding.size, 5000) < 0) {
            throw IOException("SET_LINE_CODING failed")
        }
    }

    override fun write(src: ByteArray, timeout: Int) {
        var offset = 0
        while (offset < src.size) {
            val n = open().bulkTransfer(writeEndpoint, src, offset, src.size - offset, timeout)
            if (n <= 0) throw IOException("Write failed after $offset of ${src.size} bytes")
            offset += n
        }
    }

    override fun read(dest: ByteArray, timeout: Int): Int =
        open().bulkTransfer(readEndpoint, dest, dest.size, timeout).coerceAtLeast(0)

    override fun close() {
        val c = connection ?: return
        connection = null
        c.releaseInterface(iface)
        c.close()
    }
}
