/*
 * Sends a byte payload to a bonded Bluetooth printer over an RFCOMM socket, or opens and closes
 * such a socket only to check that the printer can be reached. Each call starts a new background
 * thread. On that thread both public methods take the same steps: get the default adapter, reject
 * a missing or disabled adapter, resolve the device from its address, open a socket to the
 * serial-port service record, stop discovery, connect, and report the outcome through the
 * callback. Callbacks therefore run on the worker thread, not the caller's, and a null callback is
 * accepted, in which case outcomes are only logged. The two methods share only the constant
 * service UUID, so calls may overlap.
 */
package com.alrorix.tinhtien;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.OutputStream;
import java.util.UUID;

/**
 * Service to handle Bluetooth printing for POS printers
 * Sends ESC/POS commands over Bluetooth RFCOMM/SPP
 */
public class BluetoothPrinterService {
    private static final String TAG = "BluetoothPrinterService";
    
    // SPP (Serial Port Profile) UUID - standard for Bluetooth printers
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    
    /**
     * Invoked from the worker thread started by print or testConnection, never from the caller's
     * thread; for exceptions the error text embeds the exception message, which may be null.
     */
    public interface BluetoothPrintCallback {
        void onSuccess(String message);
        void onError(String error);
    }
    
    /**
     * Send ESC/POS data to Bluetooth printer
     * 
     * @param macAddress Bluetooth MAC address of the printer
     * @param escPosData ESC/POS binary data to print
     * @param callback Callback for success/error
     */
    public static void print(String macAddress, byte[] escPosData, BluetoothPrintCallback callback) {
        // print returns at once; escPosData is read later on this thread, so the caller must not
        // change the array until a callback arrives.
        new Thread(() -> {
            // Declared outside the try so the finally block can close it whichever step fails.
            BluetoothSocket socket = null;
            
            try {
                Log.d(TAG, "Connecting to Bluetooth device: " + macAddress);
                
                // Get Bluetooth adapter
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                
                // Each early return here happens before a socket exists, so the finally block has
                // nothing to close.
                if (bluetoothAdapter == null) {
                    if (callback != null) {
                        callback.onError("Bluetooth not supported on this device");
                    }
                    return;
                }
                
                if (!bluetoothAdapter.isEnabled()) {
                    if (callback != null) {
                        callback.onError("Bluetooth is disabled. Please enable Bluetooth.");
                    }
                    return;
                }
                
                // Get the printer device
                BluetoothDevice device = bluetoothAdapter.getRemoteDevice(macAddress);
                
                // A malformed address makes getRemoteDevice throw IllegalArgumentException, which
                // goes to the catch block rather than this check.
                if (device == null) {
                    if (callback != null) {
                        callback.onError("Bluetooth device not found: " + macAddress);
                    }
                    return;
                }
                
                // Create socket
                Log.d(TAG, "Creating RFCOMM socket...");
                socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                
                // Cancel discovery before connecting
                bluetoothAdapter.cancelDiscovery();
                
                // Connect to printer
                Log.d(TAG, "Connecting to device...");
                // connect blocks until the link is up and throws IOException on failure or
                // timeout, which ends in the catch block with socket still set so finally closes
                // it.
                socket.connect();
                
                // connect either returns connected or throws, so this branch is a guard; its early
                // return relies on finally to close the socket.
                if (!socket.isConnected()) {
                    if (callback != null) {
                        callback.onError("Failed to connect to Bluetooth device");
                    }
                    return;
                }
                
                Log.d(TAG, "Connected successfully. Sending data...");
                
                // Get output stream
                OutputStream outputStream = socket.getOutputStream();
                
                // Send ESC/POS data
                outputStream.write(escPosData);
                // Flushing pushes any buffered bytes out before the pause that follows.
                outputStream.flush();
                
                // Wait a bit for printer to process
                Thread.sleep(500);
                
                // The half-second sleep above delays closing, so the socket is not torn down the
                // instant the bytes are flushed.
                Log.d(TAG, "Print completed successfully via Bluetooth");
                
                // Close socket immediately after print completion
                if (socket != null) {
                    try {
                        socket.close();
                        Log.d(TAG, "✅ Bluetooth socket closed immediately after print completion");
                    } catch (Exception e) {
                        Log.e(TAG, "Error closing Bluetooth socket", e);
                    }
                    socket = null; // Prevent double-close in finally block
                }
                
                // Success is reported only after the close attempt, and a failed close is logged
                // but still counts as success.
                if (callback != null) {
                    callback.onSuccess("In thanh cong qua Bluetooth!");
                }
                
            } catch (Exception e) {
                Log.e(TAG, "Error printing via Bluetooth", e);
                if (callback != null) {
                    // If getMessage returns null, the text ends in the word null.
                    callback.onError("Loi in Bluetooth: " + e.getMessage());
                }
            } finally {
                // Fallback: Ensure socket is closed if not already closed
                // This handles cases where exception occurred before socket.close() was called
                if (socket != null) {
                    // A socket is still non-null here only when the success path never reached its
                    // own close, for example after a connect or write exception or the early
                    // return on an unconnected socket.
                    try {
                        socket.close();
                        Log.d(TAG, "Bluetooth socket closed in finally block");
                    } catch (Exception e) {
                        Log.e(TAG, "Error closing Bluetooth socket in finally", e);
                    }
                }
            }
        }).start();
    }
    
    /**
     * Test connection to Bluetooth printer
     * 
     * @param macAddress Bluetooth MAC address
     * @param callback Callback for success/error
     */
    public static void testConnection(String macAddress, BluetoothPrintCallback callback) {
        // Runs the same adapter and connect steps as print but sends nothing. Success means only
        // that connect completed, and the socket is closed straight away in finally.
        new Thread(() -> {
            BluetoothSocket socket = null;
            
            try {
                Log.d(TAG, "Testing Bluetooth connection to: " + macAddress);
                
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                
                if (bluetoothAdapter == null) {
                    if (callback != null) {
                        callback.onError("Bluetooth not supported");
                    }
                    return;
                }
                
                if (!bluetoothAdapter.isEnabled()) {
                    if (callback != null) {
                        callback.onError("Bluetooth is disabled");
                    }
                    return;
                }
                
                BluetoothDevice device = bluetoothAdapter.getRemoteDevice(macAddress);
                socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                
                bluetoothAdapter.cancelDiscovery();
                socket.connect();
                
                // As in print, connect has either connected or thrown by now, so the else branch
                // is a guard.
                if (socket.isConnected()) {
                    Log.d(TAG, "Bluetooth connection test successful");
                    if (callback != null) {
                        callback.onSuccess("Ket noi Bluetooth thanh cong!");
                    }
                } else {
                    if (callback != null) {
                        callback.onError("Failed to connect");
                    }
                }
                
            } catch (Exception e) {
                Log.e(TAG, "Bluetooth connection test failed", e);
                if (callback != null) {
                    callback.onError("Test that bai: " + e.getMessage());
                }
            } finally {
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (Exception e) {
                        Log.e(TAG, "Error closing socket", e);
                    }
                }
            }
        }).start();
    }
}
