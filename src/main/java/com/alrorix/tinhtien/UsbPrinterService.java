/*
 * Finds an attached USB device by vendor and product ID, checks its interfaces for a bulk OUT
 * endpoint, and streams a byte payload to it. The read-only helpers only walk the UsbManager
 * device list or one device's interfaces and endpoints, to match, describe, log or test a device.
 * The printing path reuses the ID lookup, then on a new thread checks permission, opens the device
 * and claims the first interface that has a bulk OUT endpoint and accepts the claim. It writes the
 * data in fixed-size slices and releases the interface and connection in finally. No state is kept
 * between calls, and print reports its outcome only through UsbPrintCallback.
 */
package com.alrorix.tinhtien;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.HashMap;

/**
 * Handles USB printing via Android USB Host API.
 * Supports both USB-to-USB cable and USB-to-Serial (via bulk transfer on data interface).
 */
public class UsbPrinterService {

    private static final String TAG = "UsbPrinterService";
    /**
     * Interface class codes from the USB standard: 7 is printer, 2 is communications (CDC) and
     * 0xFF is vendor-specific.
     */
    private static final int USB_CLASS_PRINTER = 7;
    private static final int USB_CLASS_CDC = 2;
    private static final int USB_CLASS_VENDOR_SPEC = 0xFF;

    /**
     * Largest slice handed to one bulkTransfer call; the timeout below applies to each slice
     * separately, not to the whole payload.
     */
    private static final int BULK_TRANSFER_CHUNK = 4096;
    private static final int BULK_TRANSFER_TIMEOUT_MS = 5000;

    /**
     * print calls these from the worker thread it starts, except for the parameter errors, which
     * are reported synchronously on the caller's thread, so UI updates must be posted by the
     * receiver.
     */
    public interface UsbPrintCallback {
        void onSuccess(String msg);

        void onError(String error);
    }

    /**
     * Returns the first attached device whose vendor and product IDs both match, or null. Only the
     * pair 0/0 is rejected up front, so a device with just one zero ID can still match; print
     * applies the stricter rule of rejecting either ID being zero.
     */
    public static UsbDevice findDevice(UsbManager usbManager, int vendorId, int productId) {
        if (usbManager == null || vendorId == 0 && productId == 0)
            return null;
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        if (deviceList == null)
            return null;

        for (UsbDevice device : deviceList.values()) {
            if (device.getVendorId() == vendorId && device.getProductId() == productId) {
                return device;
            }
        }
        return null;
    }

    /**
     * True only when an interface of printer, CDC or vendor-specific class has an OUT bulk
     * endpoint; interfaces of other classes are skipped even if they have one, which is the
     * difference from hasAnyBulkOut.
     */
    public static boolean hasPrintInterface(UsbDevice device) {
        if (device == null)
            return false;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            if (usbInterface == null)
                continue;
            int iClass = usbInterface.getInterfaceClass();
            if (iClass == USB_CLASS_PRINTER || iClass == USB_CLASS_CDC || iClass == USB_CLASS_VENDOR_SPEC) {
                for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                    UsbEndpoint ep = usbInterface.getEndpoint(j);
                    if (ep == null)
                        continue;
                    if (ep.getDirection() == UsbConstants.USB_DIR_OUT
                            && ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Writes each visible device, then one debug line per endpoint of each interface, with the
     * class shown by name for the three known codes and in hex otherwise.
     */
    public static void logConnectedUsbDevices(UsbManager usbManager) {
        if (usbManager == null)
            return;
        HashMap<String, UsbDevice> list = usbManager.getDeviceList();
        if (list == null || list.isEmpty()) {
            Log.d(TAG, "[USB] getDeviceList() empty - no USB devices visible to app");
            return;
        }
        Log.d(TAG, "[USB] Connected devices: " + list.size());
        for (UsbDevice d : list.values()) {
            String name = d.getProductName();
            if (name == null)
                name = "?";
            Log.d(TAG,
                    "[USB] Device VID=" + Integer.toHexString(d.getVendorId()) + " PID="
                            + Integer.toHexString(d.getProductId()) + " " + name);
            for (int i = 0; i < d.getInterfaceCount(); i++) {
                UsbInterface iface = d.getInterface(i);
                if (iface == null)
                    continue;
                int ic = iface.getInterfaceClass();
                String cls = ic == USB_CLASS_CDC ? "CDC"
                        : ic == USB_CLASS_PRINTER ? "Printer" : ic == USB_CLASS_VENDOR_SPEC ? "Vendor"
                        : "0x" + Integer.toHexString(ic);
                for (int e = 0; e < iface.getEndpointCount(); e++) {
                    UsbEndpoint ep = iface.getEndpoint(e);
                    if (ep == null)
                        continue;
                    // Logged as 1 for OUT and 0 for every other direction.
                    int dir = ep.getDirection() == UsbConstants.USB_DIR_OUT ? 1 : 0;
                    int type = ep.getType();
                    String typeStr = type == UsbConstants.USB_ENDPOINT_XFER_BULK ? "BULK"
                            : type == UsbConstants.USB_ENDPOINT_XFER_INT ? "INT" : "?";
                    Log.d(TAG, "[USB]   iface=" + i + " class=" + cls + " ep=" + e + " dir=" + dir + " type="
                            + typeStr);
                }
            }
        }
    }

    /**
     * Builds a two-line label: the product name or a fallback, then the IDs in hex, plus the
     * system device name after a separator when it is non-empty. For vendor 0x0a5f the text is
     * "VID:a5f", because toHexString drops leading zeros and uses lowercase.
     */
    public static String getDeviceDescription(UsbDevice device) {
        if (device == null)
            return "";
        String name = device.getProductName();
        if (name == null)
            name = "USB Device";
        String extra = "";
        // Any exception here leaves extra empty, so the label falls back to the form without the
        // device name.
        try {
            extra = device.getDeviceName();
        } catch (Exception e) {
            /* ignore */ }
        String vidPid = "VID:" + Integer.toHexString(device.getVendorId()) + " PID:"
                + Integer.toHexString(device.getProductId());
        if (extra != null && !extra.isEmpty())
            return name + "\n" + vidPid + " · " + extra;
        return name + "\n" + vidPid;
    }

    /**
     * Same endpoint test as hasPrintInterface but on every interface regardless of class.
     */
    public static boolean hasAnyBulkOut(UsbDevice device) {
        if (device == null)
            return false;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            if (usbInterface == null)
                continue;
            for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                UsbEndpoint ep = usbInterface.getEndpoint(j);
                if (ep == null)
                    continue;
                if (ep.getDirection() == UsbConstants.USB_DIR_OUT
                        && ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void print(Context context, int vendorId, int productId, byte[] escPosData,
            UsbPrintCallback callback) {
        // These checks run before any thread is started, so invalid input is rejected immediately
        // on the caller's thread.
        if (context == null || escPosData == null || escPosData.length == 0) {
            if (callback != null)
                callback.onError("Invalid parameters");
            return;
        }
        if (vendorId == 0 || productId == 0) {
            if (callback != null)
                callback.onError("USB printer not selected");
            return;
        }

        // All USB work runs on this unnamed thread, so print returns at once and never blocks the
        // caller on transfers or timeouts.
        new Thread(() -> {
            UsbDeviceConnection connection = null;
            UsbInterface usbInterface = null;
            boolean claimed = false;

            try {
                UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                if (usbManager == null) {
                    if (callback != null)
                        callback.onError("USB not supported");
                    return;
                }

                UsbDevice device = findDevice(usbManager, vendorId, productId);
                if (device == null) {
                    if (callback != null)
                        callback.onError("USB device not found. Kiem tra day va ket noi lai.");
                    return;
                }

                // Permission must already be granted; this method never requests it and only
                // reports the error.
                if (!usbManager.hasPermission(device)) {
                    if (callback != null)
                        callback.onError("Chua cap quyen USB. Hay chon lai may in trong cai dat.");
                    return;
                }

                // Interfaces are scanned in order, and for each one epOut becomes its first bulk
                // OUT endpoint. Resetting it to null per interface keeps an endpoint from a
                // skipped interface from being paired with a later one.
                UsbEndpoint epOut = null;
                for (int i = 0; i < device.getInterfaceCount(); i++) {
                    usbInterface = device.getInterface(i);
                    if (usbInterface == null)
                        continue;

                    epOut = null;
                    for (int e = 0; e < usbInterface.getEndpointCount(); e++) {
                        UsbEndpoint ep = usbInterface.getEndpoint(e);
                        if (ep == null)
                            continue;
                        if (ep.getDirection() == UsbConstants.USB_DIR_OUT
                                && ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                            epOut = ep;
                            break;
                        }
                    }
                    if (epOut == null)
                        continue;

                    int iClass = usbInterface.getInterfaceClass();
                    // A class outside the three known codes is only logged; the interface is still
                    // tried.
                    if (iClass != USB_CLASS_CDC && iClass != USB_CLASS_PRINTER && iClass != USB_CLASS_VENDOR_SPEC) {
                        Log.d(TAG, "Trying interface class 0x" + Integer.toHexString(iClass) + " (non-standard)");
                    }

                    // The device is reopened for each candidate interface. A refused claim closes
                    // and clears the connection so the next interface starts fresh, while a failed
                    // open aborts the whole job.
                    connection = usbManager.openDevice(device);
                    if (connection == null) {
                        if (callback != null)
                            callback.onError("Khong mo duoc USB device");
                        return;
                    }
                    if (!connection.claimInterface(usbInterface, true)) {
                        connection.close();
                        connection = null;
                        continue;
                    }
                    // The loop breaks right after this, leaving usbInterface pointing at the
                    // claimed interface, which the finally block relies on to release it.
                    claimed = true;
                    break;
                }

                // Reached when no interface had a bulk OUT endpoint or every claim was refused; an
                // error is reported and finally has nothing to release.
                if (!claimed || connection == null || epOut == null) {
                    if (callback != null) {
                        if (connection != null && !claimed)
                            callback.onError("Khong tim thay endpoint in phu hop");
                        else
                            callback.onError("USB device khong ho tro in (khong co bulk OUT)");
                    }
                    return;
                }

                Log.d(TAG, "Sending " + escPosData.length + " bytes to USB printer");
                int offset = 0;
                while (offset < escPosData.length) {
                    // Slices the payload into pieces of at most 4096 bytes: 10000 bytes go out as
                    // 4096, 4096 and 1808.
                    int len = Math.min(BULK_TRANSFER_CHUNK, escPosData.length - offset);
                    int sent = connection.bulkTransfer(epOut, escPosData, offset, len, BULK_TRANSFER_TIMEOUT_MS);
                    // A negative result marks a failed or timed-out slice, and the job stops
                    // there, so the device may already have received the earlier slices.
                    if (sent < 0) {
                        if (callback != null)
                            callback.onError("USB write failed: code " + sent);
                        return;
                    }
                    offset += len;
                }

                try {
                    // Holds the claimed connection for 300 ms after the last slice before success
                    // is reported and finally closes it.
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that catching InterruptedException clears; the
                    // job still reports success afterwards.
                    Thread.currentThread().interrupt();
                }
                Log.d(TAG, "USB print completed successfully");
                if (callback != null)
                    callback.onSuccess("In thanh cong qua USB!");

            } catch (Exception e) {
                // Any exception from the steps above is logged and turned into one onError
                // message, with generic text when the exception carries no message.
                Log.e(TAG, "USB print error", e);
                if (callback != null)
                    callback.onError("USB: " + (e.getMessage() != null ? e.getMessage() : "Unknown error"));
            } finally {
                // The interface is released only if it was claimed, and before the connection is
                // closed; each step has its own catch so a failed release cannot skip the close.
                if (connection != null && claimed && usbInterface != null) {
                    try {
                        connection.releaseInterface(usbInterface);
                    } catch (Exception e) {
                        Log.e(TAG, "Release interface error", e);
                    }
                }
                if (connection != null) {
                    try {
                        connection.close();
                    } catch (Exception e) {
                        Log.e(TAG, "Close connection error", e);
                    }
                }
            }
        }).start();
    }
}
