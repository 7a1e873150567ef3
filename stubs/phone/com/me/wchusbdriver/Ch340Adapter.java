/*
 * Stand-in for a CH340 USB-serial adapter and the microcontroller behind it, for the start and the
 * tests under Robolectric: it plugs the device into the phone's UsbManager, gives what the app sent
 * over the connection its driver opened, and sends the app the packets its caller gives it.
 */
package com.me.wchusbdriver;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.robolectric.util.ReflectionHelpers;

public class Ch340Adapter {
    static final int PACKET_SIZE = 32;

    final UsbDevice device;

    private Ch340Adapter(UsbDevice device) {
        this.device = device;
    }

    /** Turns on USB host support and plugs the adapter in, with or without the app's permission. */
    static Ch340Adapter plugIn(Context context, boolean permitted) {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        UsbInterface serial = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_VENDOR_SPEC, 1, 2);
        serial.setEndpoints(new UsbEndpoint[] {
            new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET_SIZE, 0),
            new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET_SIZE, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 49);
        configuration.setInterfaces(new UsbInterface[] {serial});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1a86, 0x7523,
                        UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0,
                        null, "USB Serial", "2.64", new UsbConfiguration[] {configuration}, null,
                        false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        shadowOf(usbManager).addOrUpdateUsbDevice(device, permitted);
        return new Ch340Adapter(device);
    }

    private static UsbDeviceConnection connection(UartLoopBackActivity activity) {
        return ReflectionHelpers.getField(activity.uartInterface, "connection");
    }

    /** What the app has written to the adapter since the last call, one char a byte. */
    String received(UartLoopBackActivity activity) throws IOException {
        InputStream in = shadowOf(connection(activity)).getOutgoingDataStream();
        byte[] data = new byte[in.available()];
        int count = in.read(data, 0, data.length);
        return new String(data, 0, Math.max(count, 0), StandardCharsets.ISO_8859_1);
    }

    /** Sends the app one whole packet that begins with the given bytes. */
    void send(UartLoopBackActivity activity, int... bytes) {
        byte[] packet = new byte[PACKET_SIZE];
        for (int i = 0; i < bytes.length; i++) {
            packet[i] = (byte) bytes[i];
        }
        shadowOf(connection(activity)).writeIncomingData(packet);
    }
}
