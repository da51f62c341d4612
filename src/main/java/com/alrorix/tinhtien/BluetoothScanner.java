/*
 * Lists the Bluetooth devices already bonded with the phone, marks each one as a likely printer or
 * not, and hands the list to RealtimeDBAPI.writeBluetoothDevices and then to the caller's
 * callback. No radio discovery is started; only the bonded set is read. scanBluetoothDevices
 * checks permissions on the calling thread, then runs the adapter checks and the device loop on a
 * new thread. Every callback except a permission failure therefore arrives on that worker thread.
 * Each device becomes a JSON object with name, address, type and isPrinter; a device that throws
 * while being read is logged and left out.
 */
package com.alrorix.tinhtien;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;
import android.os.ParcelUuid;
import android.util.Log;

import java.util.ArrayList;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class BluetoothScanner {

    private static final String TAG = "BluetoothScanner";
    // ✅ Standard UUID cho SPP (Serial Port Profile) - dùng để in ấn
    private static final String UUID_SPP = "00001101-0000-1000-8000-00805F9B34FB";

    /**
     * The callback must not be null: it is invoked without any null check, including from the
     * worker thread's catch block.
     */
    public interface ScannerCallback {
        void onDevicesFound(JSONArray devices);
        void onError(String error);
    }

    /**
     * Permissions are checked synchronously, so a missing permission is reported before any thread
     * starts.
     */
    public static void scanBluetoothDevices(Context context, ScannerCallback callback) {
        // ✅ KIỂM TRA PERMISSION TRƯỚC
        if (!checkBluetoothPermission(context)) {
            Log.e(TAG, "❌ Bluetooth permission not granted");
            callback.onError("Bluetooth permission not granted");
            return;
        }

        new Thread(() -> {
            try {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (adapter == null) {
                    Log.e(TAG, "❌ Bluetooth not supported on this device");
                    callback.onError("Bluetooth not supported");
                    return;
                }

                if (!adapter.isEnabled()) {
                    Log.e(TAG, "❌ Bluetooth is not enabled");
                    callback.onError("Bluetooth is not enabled. Please turn on Bluetooth.");
                    return;
                }

                // ✅ LẤY PAIRED DEVICES
                Set<BluetoothDevice> pairedDevices;
                
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // Android 13+: Permission đã được kiểm tra ở trên
                    pairedDevices = adapter.getBondedDevices();
                } else {
                    pairedDevices = adapter.getBondedDevices();
                }

                Log.d(TAG, "📡 Scanning paired devices...");

                ArrayList<JSONObject> deviceList = new ArrayList<>();

                // An empty bonded set gives an empty JSON array, which is still sent to the
                // database and passed to onDevicesFound.
                for (BluetoothDevice device : pairedDevices) {
                    try {
                        String name = device.getName();
                        String address = device.getAddress();
                        int type = device.getType();

                        boolean isPrinter = false;

                        // ✅ KIỂM TRA QUA TÊN (nếu có tên)
                        if (name != null) {
                            // Any listed substring anywhere in the upper-cased name sets the flag,
                            // and short ones match loosely; for example, HELP DESK contains LP and
                            // is marked as a printer.
                            String nameUpper = name.toUpperCase();
                            isPrinter = nameUpper.contains("PRINTER") || nameUpper.contains("PRINT") ||
                                       nameUpper.contains("XP-") || nameUpper.contains("RP") ||
                                       nameUpper.contains("TSP") || nameUpper.contains("SP-") ||
                                       nameUpper.contains("QP") || nameUpper.contains("LP") ||
                                       nameUpper.contains("AP-");
                        }

                        // ✅ KIỂM TRA QUA UUID (backup detection)
                        if (!isPrinter && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            try {
                                // Only names that did not match are checked by service UUID, and
                                // only on API 31 and up; getUuids returns the cached service list,
                                // which may be null if it was never fetched.
                                ParcelUuid[] uuids = device.getUuids();
                                if (uuids != null) {
                                    for (ParcelUuid uuid : uuids) {
                                        // The comparison ignores case because ParcelUuid text uses
                                        // lowercase hex while the constant is upper case.
                                        if (uuid.toString().equalsIgnoreCase(UUID_SPP)) {
                                            isPrinter = true;
                                            break;
                                        }
                                    }
                                }
                            } catch (SecurityException e) {
                                // Ignore: Permission bị từ chối cho UUID check
                            }
                        }

                        JSONObject deviceJson = new JSONObject();
                        // A null name becomes a placeholder in the JSON, while the log line below
                        // still prints the raw null.
                        deviceJson.put("name", name != null ? name : "Unknown Device");
                        deviceJson.put("address", address);
                        // type is the raw integer from getType, stored without mapping.
                        deviceJson.put("type", type);
                        deviceJson.put("isPrinter", isPrinter);

                        deviceList.add(deviceJson);
                        Log.d(TAG, "📱 Device found: " + name + " (" + address + ") - Is Printer: " + isPrinter);

                    } catch (Exception e) {
                        // Per-device catching keeps one failing device, including a JSONException
                        // from put, from dropping the rest of the list.
                        Log.e(TAG, "Error processing device: " + e.getMessage());
                    }
                }

                JSONArray devicesArray = new JSONArray(deviceList);
                Log.d(TAG, "✅ Found " + deviceList.size() + " devices");

                // Send to Firebase
                sendToFirebase(devicesArray, context);

                // The callback fires only after the database write call returns; sendToFirebase
                // swallows its own errors, so a failed write never stops this delivery.
                callback.onDevicesFound(devicesArray);

            } catch (Exception e) {
                Log.e(TAG, "❌ Error scanning Bluetooth: " + e.getMessage());
                callback.onError(e.getMessage());
            }
        }).start();
    }

    /**
     * Any exception from the write is caught and logged, so the caller never sees a database
     * failure.
     */
    private static void sendToFirebase(JSONArray devices, Context context) {
        try {
            Log.d(TAG, "📤 Sending devices to Firebase...");
            Log.d(TAG, "Devices JSON: " + devices.toString());

            // Gửi qua RealtimeDBAPI
            RealtimeDBAPI.writeBluetoothDevices(devices);

            Log.d(TAG, "✅ Devices sent to Firebase");
        } catch (Exception e) {
            Log.e(TAG, "❌ Failed to send to Firebase: " + e.getMessage());
        }
    }

    // ✅ KIỂM TRA BLUETOOTH PERMISSION
    private static boolean checkBluetoothPermission(Context context) {
        // Both permissions of the pair must be granted; either one missing makes the scan report
        // an error.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Android 12+: Check BLUETOOTH_CONNECT and BLUETOOTH_SCAN permissions
            return context.checkSelfPermission("android.permission.BLUETOOTH_CONNECT") == android.content.pm.PackageManager.PERMISSION_GRANTED &&
                   context.checkSelfPermission("android.permission.BLUETOOTH_SCAN") == android.content.pm.PackageManager.PERMISSION_GRANTED;
        } else {
            // Android 11 trở xuống: Check BLUETOOTH and BLUETOOTH_ADMIN permissions
            return context.checkSelfPermission("android.permission.BLUETOOTH") == android.content.pm.PackageManager.PERMISSION_GRANTED &&
                   context.checkSelfPermission("android.permission.BLUETOOTH_ADMIN") == android.content.pm.PackageManager.PERMISSION_GRANTED;
        }
    }
}
