/*
 * Stand-in for WCH's CH34x USB-serial driver library, which no package registry serves. Written
 * from UartLoopBackActivity's calls only, with just the members it calls, over Android's USB host
 * API: it finds and opens a CH34x adapter, sets up its serial line with the chip's vendor control
 * requests and moves bytes over its bulk endpoints.
 */
package com.wch.wchusbdriver;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;

public class CH34xAndroidDriver {
    /** WCH's USB vendor id. */
    private static final int VENDOR_ID = 0x1a86;
    private static final int TIMEOUT_MS = 500;

    private static final int VENDOR_OUT = UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT;
    private static final int VENDOR_IN = UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_IN;
    private static final int REQ_READ_VERSION = 0x5f;
    private static final int REQ_WRITE_REG = 0x9a;
    private static final int REQ_SERIAL_INIT = 0xa1;
    private static final int REQ_MODEM_CTRL = 0xa4;
    /** Registers 0x13 (divisor) and 0x12 (prescaler), written together. */
    private static final int REG_BAUD = 0x1312;
    /** Registers 0x25 and 0x18 (line control), written together. */
    private static final int REG_LCR = 0x2518;
    private static final int LCR_ENABLE_RX = 0x80;
    private static final int LCR_ENABLE_TX = 0x40;
    private static final int LCR_ENABLE_PARITY = 0x08;
    private static final int LCR_STOP_BITS_2 = 0x04;
    private static final long BAUD_BASE = 1532620800L;
    /** DTR and RTS, active low in the modem control request. */
    private static final int MODEM_DTR_RTS = 0x20 | 0x40;

    private final UsbManager usbManager;
    private final Context context;
    private final String permissionAction;

    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint bulkIn;
    private UsbEndpoint bulkOut;
    private UsbRequest readRequest;

    public CH34xAndroidDriver(UsbManager usbManager, Context context, String permissionAction) {
        this.usbManager = usbManager;
        this.context = context;
        this.permissionAction = permissionAction;
    }

    public boolean UsbFeatureSupported() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST);
    }

    /**
     * Opens the first attached WCH adapter: 0 when it is open, 1 when there is none or permission
     * was asked for, 2 when it was found and could not be opened.
     */
    public int ResumeUsbList() {
        if (isConnected()) {
            return 0;
        }
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (device.getVendorId() != VENDOR_ID) {
                continue;
            }
            if (!usbManager.hasPermission(device)) {
                usbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0,
                        new Intent(permissionAction), PendingIntent.FLAG_IMMUTABLE));
                return 1;
            }
            return open(device) ? 0 : 2;
        }
        return 1;
    }

    private boolean open(UsbDevice device) {
        if (device.getInterfaceCount() == 0) {
            return false;
        }
        UsbInterface intf = device.getInterface(0);
        UsbDeviceConnection opened = usbManager.openDevice(device);
        if (opened == null) {
            return false;
        }
        if (!opened.claimInterface(intf, true)) {
            opened.close();
            return false;
        }
        bulkIn = null;
        bulkOut = null;
        for (int i = 0; i < intf.getEndpointCount(); i++) {
            UsbEndpoint endpoint = intf.getEndpoint(i);
            if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                continue;
            }
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                bulkIn = endpoint;
            } else {
                bulkOut = endpoint;
            }
        }
        UsbRequest request = new UsbRequest();
        if (bulkIn == null || bulkOut == null || !request.initialize(opened, bulkIn)) {
            opened.releaseInterface(intf);
            opened.close();
            return false;
        }
        usbInterface = intf;
        readRequest = request;
        connection = opened;
        return true;
    }

    public void CloseDevice() {
        if (readRequest != null) {
            readRequest.close();
            readRequest = null;
        }
        if (connection != null) {
            connection.releaseInterface(usbInterface);
            connection.close();
            connection = null;
        }
    }

    public boolean isConnected() {
        return connection != null;
    }

    /** Serial init: reads the chip version, then resets the serial engine. */
    public boolean UartInit() {
        byte[] version = new byte[2];
        return control(VENDOR_IN, REQ_READ_VERSION, 0, 0, version)
                && control(VENDOR_OUT, REQ_SERIAL_INIT, 0, 0, null);
    }

    /**
     * Sets the baud rate and the line format. Parity is 0 none, 1 odd, 2 even, 3 mark, 4 space.
     * The chip has no flow-control setting here; flowControl is not used.
     */
    public boolean SetConfig(int baudRate, byte dataBit, byte stopBit, byte parity, byte flowControl) {
        // The baud clock is BAUD_BASE / baudRate, brought under 16 bits by dividing it by 8 for
        // each step the prescaler (3 = none) goes down.
        long factor = BAUD_BASE / baudRate;
        int prescaler = 3;
        while (factor > 0xfff0 && prescaler > 0) {
            factor >>= 3;
            prescaler--;
        }
        if (factor > 0xfff0) {
            return false;
        }
        int divisor = (int) (0x10000 - factor);
        int baudValue = (divisor & 0xff00) | prescaler;

        int lcr = LCR_ENABLE_RX | LCR_ENABLE_TX | (dataBit - 5);
        if (stopBit == 2) {
            lcr |= LCR_STOP_BITS_2;
        }
        if (parity != 0) {
            lcr |= LCR_ENABLE_PARITY | ((parity - 1) << 4);
        }
        return control(VENDOR_OUT, REQ_WRITE_REG, REG_BAUD, baudValue, null)
                && control(VENDOR_OUT, REQ_WRITE_REG, REG_LCR, lcr, null)
                && control(VENDOR_OUT, REQ_MODEM_CTRL, ~MODEM_DTR_RTS & 0xffff, 0, null);
    }

    private boolean control(int requestType, int request, int value, int index, byte[] data) {
        UsbDeviceConnection opened = connection;
        int length = data == null ? 0 : data.length;
        return opened != null
                && opened.controlTransfer(requestType, request, value, index, data, length, TIMEOUT_MS) >= 0;
    }

    /** Waits for one packet from the bulk IN endpoint; each byte becomes a char of 0-255. */
    public int ReadData(char[] data, int length) {
        UsbRequest request = readRequest;
        UsbDeviceConnection opened = connection;
        if (request == null || opened == null) {
            return 0;
        }
        ByteBuffer buffer = ByteBuffer.allocate(Math.min(length, bulkIn.getMaxPacketSize()));
        if (!request.queue(buffer) || opened.requestWait() != request) {
            return 0;
        }
        int count = buffer.position();
        for (int i = 0; i < count; i++) {
            data[i] = (char) (buffer.get(i) & 0xff);
        }
        return count;
    }

    public int WriteData(byte[] buf, int length) throws IOException {
        UsbDeviceConnection opened = connection;
        int written = opened == null ? -1 : opened.bulkTransfer(bulkOut, buf, length, TIMEOUT_MS);
        if (written < 0) {
            throw new IOException("USB bulk write failed");
        }
        return written;
    }
}
