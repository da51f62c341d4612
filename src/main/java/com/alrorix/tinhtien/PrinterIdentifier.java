package com.alrorix.tinhtien;

import android.util.Log;

/**
 * Utility class to identify printers by IP:PORT or Bluetooth address
 */
public class PrinterIdentifier {
    private static final String TAG = "PrinterIdentifier";
    
    /**
     * Create a printer identifier string from IP and port
     * @param ip The printer IP address
     * @param port The printer port
     * @return A string like "192.168.1.100:9100", or null if the IP is empty
     */
    public static String createPrinterId(String ip, int port) {
        if (ip == null || ip.trim().isEmpty()) {
            return null;
        }
        return ip.trim() + ":" + port;
    }
    
    /**
     * Create a printer identifier string from Bluetooth address
     * @param bluetoothAddress The Bluetooth MAC address
     * @return A string like "BT:00:11:22:33:44:55", or null if the address is empty
     */
    public static String createBluetoothPrinterId(String bluetoothAddress) {
        if (bluetoothAddress == null || bluetoothAddress.trim().isEmpty()) {
            return null;
        }
        // The "BT:" prefix keeps Bluetooth IDs in a separate namespace from IP:PORT IDs.
        return "BT:" + bluetoothAddress.trim();
    }
    
    /**
     * Get printer identifier for a specific print job type
     * @param printType "kitchen" or KITCHEN_TICKET, "label", "kiosk"; anything else uses the bill printer
     * @param billIP Bill printer IP
     * @param billPort Bill printer port
     * @param billBluetoothAddress Bill printer Bluetooth address
     * @param kitchenIP Kitchen printer IP
     * @param kitchenPort Kitchen printer port
     * @param kitchenBluetoothAddress Kitchen printer Bluetooth address
     * @param labelIP Label printer IP
     * @param labelPort Label printer port
     * @param labelBluetoothAddress Label printer Bluetooth address
     * @param kioskIP Kiosk printer IP
     * @param kioskPort Kiosk printer port
     * @param kioskBluetoothAddress Kiosk printer Bluetooth address
     * @param billConnectionType Bill printer connection type (LAN or Bluetooth)
     * @param kitchenConnectionType Kitchen printer connection type (LAN or Bluetooth)
     * @param labelConnectionType Label printer connection type (LAN or Bluetooth)
     * @param kioskConnectionType Kiosk printer connection type (LAN or Bluetooth)
     * @return Printer identifier string, or null if it cannot be determined
     */
    public static String getPrinterIdForJob(
            String printType,
            String billIP, int billPort, String billBluetoothAddress,
            String kitchenIP, int kitchenPort, String kitchenBluetoothAddress,
            String labelIP, int labelPort, String labelBluetoothAddress,
            String kioskIP, int kioskPort, String kioskBluetoothAddress,
            String billConnectionType, String kitchenConnectionType,
            String labelConnectionType, String kioskConnectionType) {

        // Stays null when the chosen printer has neither a usable Bluetooth address nor an IP; no
        // other printer is tried.
        String printerId = null;

        // Determine which printer based on print type
        if ("kitchen".equalsIgnoreCase(printType) || "KITCHEN_TICKET".equalsIgnoreCase(printType)) {
            // Kitchen printer
            if ("Bluetooth".equals(kitchenConnectionType) && kitchenBluetoothAddress != null && !kitchenBluetoothAddress.trim().isEmpty()) {
                // Bluetooth is used only when the type equals "Bluetooth" exactly (case-sensitive)
                // and the address is non-blank; otherwise the LAN settings are used, even for a
                // Bluetooth type.
                printerId = createBluetoothPrinterId(kitchenBluetoothAddress);
            } else if (kitchenIP != null && !kitchenIP.trim().isEmpty()) {
                printerId = createPrinterId(kitchenIP, kitchenPort);
            }
        } else if ("label".equalsIgnoreCase(printType)) {
            // Label printer (always LAN)
            if (labelIP != null && !labelIP.trim().isEmpty()) {
                // labelConnectionType and labelBluetoothAddress are never read, so a label job
                // with only a Bluetooth address returns null.
                printerId = createPrinterId(labelIP, labelPort);
            }
        } else if ("kiosk".equalsIgnoreCase(printType)) {
            // Kiosk printer
            if ("Bluetooth".equals(kioskConnectionType) && kioskBluetoothAddress != null && !kioskBluetoothAddress.trim().isEmpty()) {
                printerId = createBluetoothPrinterId(kioskBluetoothAddress);
            } else if (kioskIP != null && !kioskIP.trim().isEmpty()) {
                printerId = createPrinterId(kioskIP, kioskPort);
            }
        } else {
            // Default to bill printer
            if ("Bluetooth".equals(billConnectionType) && billBluetoothAddress != null && !billBluetoothAddress.trim().isEmpty()) {
                // A null or unknown printType also lands here, because equalsIgnoreCase(null) is
                // false.
                printerId = createBluetoothPrinterId(billBluetoothAddress);
            } else if (billIP != null && !billIP.trim().isEmpty()) {
                printerId = createPrinterId(billIP, billPort);
            }
        }

        // A null result is only logged; callers must handle it, since PrinterLockManager refuses
        // null IDs.
        if (printerId == null) {
            Log.w(TAG, "⚠️ Cannot determine printer ID for job type: " + printType);
        } else {
            Log.d(TAG, "✅ Printer ID for job type '" + printType + "': " + printerId);
        }

        return printerId;
    }
}
