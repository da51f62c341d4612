package com.alrorix.tinhtien;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Prints PNG images on ESC/POS printers over LAN or Bluetooth.
 * 
 * Features:
 * - A fresh socket per print job (no connection pooling)
 * - Printer status checks before reporting success
 * - Optional paper cut after the image
 * - Completion monitoring via DLE EOT status queries
 */
public class PrinterService {
    private static final String TAG = "PrinterService";
    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int WRITE_TIMEOUT_MS = 30000;
    private static final int COMPLETION_TIMEOUT_MS = 60000; // Socket timeout during completion check
    private static final int STATUS_QUERY_DELAY_MS = 200; // Delay after sending data
    
    // ESC/POS Commands
    private static final byte[] INIT = new byte[] {0x1B, 0x40};             // Reset printer
    private static final byte[] CUT_PAPER_FULL_1 = new byte[] {0x1D, 0x56, 0x41, 0x00};  // Full cut method 1
    private static final byte[] CUT_PAPER_FULL_2 = new byte[] {0x1D, 0x56, 0x01};        // Full cut method 2
    private static final byte[] CUT_PAPER_FULL_3 = new byte[] {0x1D, 0x56, 0x42, 0x00};  // Full cut method 3 (feed + cut)
    private static final byte[] CUT_PAPER_FULL_4 = new byte[] {0x1D, 0x56, 0x00};        // Full cut method 4
    private static final byte[] CUT_PAPER_PARTIAL = new byte[] {0x1D, 0x56, 0x00};       // Cut (GS V 0)
    private static final byte[] LINE_FEED = new byte[] {0x0A};              // Line feed
    
    // DLE EOT - Status queries (ESC/POS standard)
    private static final byte DLE = 0x10;  // Data Link Escape
    private static final byte EOT = 0x04;  // End Of Transmission
    private static final byte[] QUERY_PAPER_STATUS = new byte[] {DLE, EOT, 0x04}; // Check paper status
    private static final byte[] QUERY_OFFLINE_STATUS = new byte[] {DLE, EOT, 0x01}; // Check offline/error status
    
    // Status bit masks (from ESC/POS specification)
    private static final int STATUS_ERROR = 0x40;           // Table 1 bit 6: Another error
    private static final int STATUS_PAPER_OUT = 0x20;       // Table 2 bit 5: Paper end (no paper)
    private static final int STATUS_PAPER_PRESENT = 0x04;   // Table 1 bit 2: Paper near end (high=OK, low=low paper)
    private static final int STATUS_OFFLINE = 0x08;         // Table 3 bit 3: 1=offline, 0=online

    private Context context;
    private LogCallback logCallback;

    public interface LogCallback {
        void onLog(String message);
    }

    public interface PrintCallback {
        void onResult(boolean success, String message);
    }
    
    public PrinterService(Context context, LogCallback logCallback) {
        this.context = context;
        this.logCallback = logCallback;
        Log.d(TAG, "PrinterService v2.0 initialized (Enhanced Reliability)");
    }

    public void log(String msg) {
        if (logCallback != null) {
            logCallback.onLog(msg);
        }
        Log.d(TAG, msg);
    }

    /**
     * Convert PNG bytes to ESC/POS raster format with paper cut command
     * @param pngBytes PNG image bytes
     * @param invert Invert image colors (true for white on black background)
     * @param shouldCut Whether to add paper cut command at the end
     * @return ESC/POS command bytes with image and cut command, empty on failure
     */
    public byte[] convertPngToEscPosRaster(byte[] pngBytes, boolean invert, boolean shouldCut) {
        try {
            // Decode PNG to bitmap
            Bitmap bmp = BitmapFactory.decodeByteArray(pngBytes, 0, pngBytes.length);
            if (bmp == null) {
                Log.e(TAG, "Failed to decode image");
                return new byte[0];
            }

            // Resize if wider than 576 pixels
            final int maxWidth = 576;
            int srcW = bmp.getWidth();
            int srcH = bmp.getHeight();
            int targetW = srcW;
            int targetH = srcH;
            
            // Images narrower than 576 pixels are sent at their own width, not stretched or
            // centred.
            if (srcW > maxWidth) {
                float ratio = (float) maxWidth / srcW;
                targetW = maxWidth;
                // Height scales by the same ratio and truncates; 1152x800 becomes 576x400. A very
                // short wide image can reach height 0, which yields an empty raster.
                targetH = (int) (srcH * ratio);
                Bitmap resized = Bitmap.createScaledBitmap(bmp, targetW, targetH, true);
                // The source bitmap is recycled as soon as the scaled copy exists, so bmp must not
                // be touched through the old reference after this point.
                bmp.recycle();
                bmp = resized;
            }

            // Convert to monochrome bitmap
            int widthBytes = (targetW + 7) / 8;
            Log.d(TAG, "Image size: " + targetW + "x" + targetH + 
                  ", Width bytes: " + widthBytes);
            // One bit per pixel, rows padded to whole bytes; a 576-wide image gives 72 bytes per
            // row, so 576x1000 needs 72000 bytes.
            byte[] imageData = new byte[widthBytes * targetH];

            for (int y = 0; y < targetH; y++) {
                for (int x = 0; x < targetW; x++) {
                    int pixel = bmp.getPixel(x, y);
                    int r = Color.red(pixel);
                    int g = Color.green(pixel);
                    int b = Color.blue(pixel);
                    int brightness = (r + g + b) / 3;
                    // Plain average of R, G and B against a midpoint of 128; alpha is ignored, so
                    // fully transparent pixels count by their stored RGB colour.
                    boolean isBlack = brightness < 128;
                    if (invert) isBlack = !isBlack;
                    if (isBlack) {
                        // Bits are packed MSB-first: pixel x=0 lands in bit 7 of the row's first
                        // byte, x=9 in bit 6 of the second byte.
                        int idx = y * widthBytes + (x / 8);
                        int bit = 7 - (x % 8);
                        imageData[idx] |= (1 << bit);
                    }
                }
            }
            
            bmp.recycle();

            // Build ESC/POS command with paper cut at the end
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            
            // Initialize printer
            baos.write(INIT);
            
            // Set minimal line spacing to reduce gaps between image segments
            baos.write(0x1B);
            baos.write(0x33);  // ESC 3 - Set line spacing
            baos.write(0x00);  // n=0 for minimal spacing
            
            // GS v 0 - Raster bit image mode
            baos.write(0x1D);
            baos.write('v');
            baos.write('0');
            baos.write(0x00);  // m (0=normal density)
            
            // Image dimensions (little-endian)
            baos.write(widthBytes & 0xFF);
            baos.write((widthBytes >> 8) & 0xFF);
            baos.write(targetH & 0xFF);
            baos.write((targetH >> 8) & 0xFF);
            
            // Image data
            baos.write(imageData);
            
            // Restore default line spacing after image
            baos.write(0x1B);
            baos.write(0x33);  // ESC 3 - Set line spacing
            baos.write(0x1E);  // n=30 (default)
            
            // Print line feeds to move past image
            if (shouldCut) {
                // 5 line feeds to give space after image
                baos.write(LINE_FEED);
                baos.write(LINE_FEED);
                baos.write(LINE_FEED);
                baos.write(LINE_FEED);
                baos.write(LINE_FEED);
                
                // Paper cut (GS V 1)
                baos.write(CUT_PAPER_FULL_2);
                
                // Reset printer after the cut
                baos.write(INIT);
                
                Log.d(TAG, "Added paper cut command: GS V 1 (full cut) + reset");
            } else {
                Log.d(TAG, "Skipped paper cut (shouldCut=false)");
            }
            
            byte[] result = baos.toByteArray();
            Log.d(TAG, "ESC/POS raster generated: " + result.length + " bytes (image: " + imageData.length + " bytes, shouldCut: " + shouldCut + ")");
            return result;
            
        } catch (Exception e) {
            // Any failure, including a null pngBytes, ends here and yields an empty array, which
            // callers treat as a conversion failure.
            Log.e(TAG, "Error converting to ESC/POS raster", e);
            return new byte[0];
        }
    }
    
    /**
     * Convert PNG bytes to ESC/POS raster format with paper cut (default overload)
     * @param pngBytes PNG image bytes
     * @return ESC/POS command bytes with image and cut command
     */
    public byte[] convertPngToEscPosRaster(byte[] pngBytes) {
        return convertPngToEscPosRaster(pngBytes, false, true);
    }


    /**
     * Query printer status using DLE EOT command (ESC/POS standard)
     * @param socket Connected socket to printer
     * @param queryType Query type: QUERY_PAPER_STATUS or QUERY_OFFLINE_STATUS
     * @return Status byte if available, -1 if no response or on error
     */
    private int queryPrinterStatus(Socket socket, byte[] queryType) {
        try {
            OutputStream out = socket.getOutputStream();
            InputStream in = socket.getInputStream();
            
            // Send DLE EOT query
            out.write(queryType);
            out.flush();
            
            // Read one status byte (-1 at end of stream)
            int statusByte = in.read();
            
            if (statusByte == -1) {
                Log.w(TAG, "No response from printer status query");
                return -1;
            }
            
            Log.d(TAG, "Printer status byte: 0x" + Integer.toHexString(statusByte & 0xFF));
            return statusByte;
            
        } catch (Exception e) {
            Log.e(TAG, "Error querying printer status", e);
            return -1;
        }
    }
    
    /**
     * Check printer status for critical errors only
     * @param statusByte Status byte from queryPrinterStatus()
     * @return null if OK, error message if critical error detected
     */
    private String checkPrinterErrors(int statusByte) {
        // -1 means no status response; treat as OK
        if (statusByte == -1) {
            // A missing reply is deliberately treated as success so printers without DLE EOT
            // support can still print.
            Log.w(TAG, "⚠️ No status response from printer (may not support DLE EOT)");
            return null; // Assume OK - don't block printing
        }
        
        // Check only CRITICAL errors that prevent printing
        
        // 1. Mechanical error (most serious)
        if ((statusByte & STATUS_ERROR) != 0) {
            return "Printer error (mechanical)";
        }
        
        // 2. Paper end (no paper at all)
        if ((statusByte & STATUS_PAPER_OUT) != 0) {
            return "Paper out";
        }
        
        // 3. Paper near end (STATUS_PAPER_PRESENT bit clear): warning only
        if ((statusByte & STATUS_PAPER_PRESENT) == 0) {
            Log.w(TAG, "⚠️ Paper near end (warning only - printer can still print)");
            return null; // Don't block printing
        }
        
        // Offline status (0x08) is not checked here
        
        return null; // Printer OK - safe to print
    }
    
    /**
     * Completion check result with actual error detection
     */
    private static class CompletionCheckResult {
        boolean confirmedComplete;  // Did we confirm printer finished? (idle status)
        boolean hasActualError;     // Was there an actual error detected?
        String errorMessage;        // Error message if hasActualError = true
        
        CompletionCheckResult(boolean confirmedComplete, boolean hasActualError, String errorMessage) {
            this.confirmedComplete = confirmedComplete;
            this.hasActualError = hasActualError;
            this.errorMessage = errorMessage;
        }
    }
    
    /**
     * OPTIMISTIC completion check - assume success unless printer explicitly reports error
     * @param socket Connected socket to printer
     * @param estimatedTimeMs Estimated time to print (based on data size)
     * @return CompletionCheckResult with completion status and error detection
     */
    private CompletionCheckResult waitForPrinterCompletion(Socket socket, int estimatedTimeMs) {
        try {
            // Wait a bit before checking (give printer time to process)
            int initialWait = Math.min((int)(estimatedTimeMs * 0.4), 2000);  // 40% or 2s max
            Thread.sleep(initialWait);
            
            // At most five queries 500 ms apart, so this polling adds up to about 2.5 s after the
            // initial wait.
            int maxAttempts = 5;
            int checkInterval = 500;  // 500ms between checks
            
            for (int attempt = 0; attempt < maxAttempts; attempt++) {
                // Query offline status (DLE EOT 1)
                int offlineStatus = queryPrinterStatus(socket, QUERY_OFFLINE_STATUS);
                
                // If we can't query status at all, assume printer doesn't support it
                // Return "no actual error, no confirmation" (assume success)
                if (offlineStatus == -1) {
                    Log.w(TAG, "⚠️ Status query failed (printer may not support DLE EOT) - assuming success");
                    return new CompletionCheckResult(false, false, null);
                }
                
                // Check for actual errors
                String error = checkPrinterErrors(offlineStatus);
                if (error != null) {
                    Log.e(TAG, "❌ Printer error detected: " + error);
                    return new CompletionCheckResult(false, true, error);  // Has actual error!
                }
                
                // Bit 0x08 clear: printer is idle
                if ((offlineStatus & STATUS_OFFLINE) == 0) {
                    Log.d(TAG, "✅ Printer is idle (confirmed complete)");
                    return new CompletionCheckResult(true, false, null);  // Confirmed complete
                }
                
                // Printer reports busy, wait and check again
                Log.d(TAG, "⏳ Printer still busy, waiting... (attempt " + (attempt + 1) + "/" + maxAttempts + ")");
                Thread.sleep(checkInterval);
            }
            
            // After all attempts, assume printer is done (optimistic assumption)
            Log.w(TAG, "⚠️ Completion check timeout - assuming success (printer may still be printing)");
            // Exhausting all attempts is reported as success without confirmation, never as an
            // error.
            return new CompletionCheckResult(false, false, null);  // Assume success, no error
            
        } catch (InterruptedException e) {
            Log.e(TAG, "Completion check interrupted", e);
            // Restores the interrupt flag so the print thread can still observe the interruption
            // after this returns.
            Thread.currentThread().interrupt();
            return new CompletionCheckResult(false, false, null);  // Assume success on interrupt
        } catch (Exception e) {
            Log.e(TAG, "Error during completion check: " + e.getMessage());
            return new CompletionCheckResult(false, false, null);  // Assume success on error
        }
    }
    
    /**
     * Print image using ESC/POS raster mode with paper cut
     * @param ip Printer IP address
     * @param port Printer port (usually 9100)
     * @param imageBase64 Base64 encoded PNG image
     * @param shouldCut Whether to add paper cut command
     * @param callback Result callback
     */
    public void printImageRaster(String ip, int port, String imageBase64, boolean shouldCut, PrintCallback callback) {
        // Runs on its own thread, so the callback is invoked off the caller's thread and must
        // handle its own thread switching.
        new Thread(() -> {
            Socket socket = null;
            String printId = UUID.randomUUID().toString().substring(0, 8);
            // An array so the lambda can mutate it; every result path checks and sets it, so the
            // callback fires at most once per job.
            final boolean[] callbackCalled = {false};  // Prevent double callback
            
            try {
                Log.d(TAG, "[PRINT-" + printId + "] ========== START ENHANCED PRINT ==========");
                Log.d(TAG, "[PRINT-" + printId + "] Target: " + ip + ":" + port);
                Log.d(TAG, "[PRINT-" + printId + "] Should cut: " + shouldCut);
                
                if (imageBase64 == null || imageBase64.isEmpty()) {
                    Log.e(TAG, "[PRINT-" + printId + "] ❌ imageBase64 is null or empty");
                    if (callback != null && !callbackCalled[0]) {
                        callbackCalled[0] = true;
                        callback.onResult(false, "No image data to print");
                    }
                    return;
                }
                
                // Decode and convert
                byte[] pngBytes = Base64.decode(imageBase64, Base64.DEFAULT);
                Log.d(TAG, "[PRINT-" + printId + "] Decoded image: " + pngBytes.length + " bytes");
                Log.d(TAG, "[PRINT-" + printId + "] Converting to ESC/POS with shouldCut: " + shouldCut);
                
                byte[] escPosData = convertPngToEscPosRaster(pngBytes, false, shouldCut);
                Log.d(TAG, "[PRINT-" + printId + "] ESC/POS data length: " + escPosData.length + " bytes");
                
                if (escPosData.length == 0) {
                    if (callback != null && !callbackCalled[0]) {
                        callbackCalled[0] = true;
                        callback.onResult(false, "Failed to convert image to ESC/POS format");
                    }
                    return;
                }
                
                Log.d(TAG, "[PRINT-" + printId + "] ESC/POS data: " + escPosData.length + " bytes");
                
                // Calculate estimated print time: ~230 bytes/sec for thermal printer
                int estimatedTimeMs = Math.max(1000, (escPosData.length * 1000) / 230);
                Log.d(TAG, "[PRINT-" + printId + "] Estimated print time: " + estimatedTimeMs + "ms");
                
                // PHASE 1: Connect to printer (fresh connection, no pooling)
                Log.d(TAG, "[PRINT-" + printId + "] Phase 1: Connecting to printer...");
                // A new socket per job, closed in finally, so no state from a previous job carries
                // over.
                socket = new Socket();
                socket.setKeepAlive(false);
                // TCP_NODELAY sends the small DLE EOT queries immediately instead of holding them
                // for coalescing.
                socket.setTcpNoDelay(true);
                // The 30 s read timeout covers the quick status read; it is raised to 60 s only
                // for the completion polling.
                socket.setSoTimeout(WRITE_TIMEOUT_MS);
                socket.connect(new InetSocketAddress(ip, port), CONNECT_TIMEOUT_MS);
                Log.d(TAG, "[PRINT-" + printId + "] ✅ Connected (new connection, pooling disabled)");
                
                // PHASE 2: Send print data
                OutputStream out = socket.getOutputStream();
                Log.d(TAG, "[PRINT-" + printId + "] Sending " + escPosData.length + " bytes to printer...");
                out.write(escPosData);
                out.flush();
                Log.d(TAG, "[PRINT-" + printId + "] ✅ Data sent and flushed");
                
                // PHASE 2.5: Wait for cut command to complete (if shouldCut = true)
                int cutDelayMs = 500;
                if (shouldCut) {
                    Log.d(TAG, "[PRINT-" + printId + "] Waiting " + cutDelayMs + "ms for cut command to complete...");
                    // The pause lets the cut finish before status is queried, since a reply during
                    // the cut may not reflect the final state.
                    Thread.sleep(cutDelayMs);
                }
                
                // PHASE 3: Quick status check (verify no immediate errors)
                Log.d(TAG, "[PRINT-" + printId + "] Phase 2: Quick status check...");
                Thread.sleep(STATUS_QUERY_DELAY_MS);
                
                // Quick check for paper/error status only
                int statusByte = queryPrinterStatus(socket, QUERY_PAPER_STATUS);
                // Only an error or paper-out bit stops the job here; no reply or a near-end
                // warning continues.
                String quickError = checkPrinterErrors(statusByte);
                if (quickError != null) {
                    Log.e(TAG, "[PRINT-" + printId + "] ❌ Quick check failed: " + quickError);
                    if (callback != null && !callbackCalled[0]) {
                        callbackCalled[0] = true;
                        callback.onResult(false, "Printer error: " + quickError);
                    }
                    return;
                }
                Log.d(TAG, "[PRINT-" + printId + "] ✅ Quick check passed (paper OK, no errors)");
                
                // PHASE 4: Completion confirmation (with error detection)
                Log.d(TAG, "[PRINT-" + printId + "] Phase 3: Completion check (optimistic)...");
                // Must run before polling, because each query may block until this timeout for a
                // slow or silent printer.
                socket.setSoTimeout(COMPLETION_TIMEOUT_MS);  // Longer timeout for completion check
                
                CompletionCheckResult completionResult = waitForPrinterCompletion(socket, estimatedTimeMs);
                
                // Check if there was an actual error
                if (completionResult.hasActualError) {
                    Log.e(TAG, "[PRINT-" + printId + "] ❌ Actual printer error: " + completionResult.errorMessage);
                    if (callback != null && !callbackCalled[0]) {
                        callbackCalled[0] = true;
                        callback.onResult(false, completionResult.errorMessage);
                    }
                    return;
                }
                
                // No actual error - might be confirmed complete OR assumed complete
                if (completionResult.confirmedComplete) {
                    Log.d(TAG, "[PRINT-" + printId + "] ✅ Completion confirmed by printer (idle status)");
                } else {
                    Log.d(TAG, "[PRINT-" + printId + "] ✅ Completion assumed (data sent, no errors detected)");
                }
                
                Log.d(TAG, "[PRINT-" + printId + "] ========== PRINT COMPLETED SUCCESSFULLY ==========");
                
                if (callback != null && !callbackCalled[0]) {
                    callbackCalled[0] = true;
                    callback.onResult(true, "In thanh cong qua LAN!");
                }
            } catch (SocketTimeoutException e) {
                Log.e(TAG, "[PRINT-" + printId + "] ❌ Socket timeout", e);
                if (callback != null && !callbackCalled[0]) {
                    callbackCalled[0] = true;
                    // Covers read timeouts on status queries as well as the connect timeout.
                    callback.onResult(false, "Timeout: " + (e.getMessage() != null ? e.getMessage() : "Connection timed out"));
                }
            } catch (ConnectException e) {
                Log.e(TAG, "[PRINT-" + printId + "] ❌ Connection failed", e);
                if (callback != null && !callbackCalled[0]) {
                    callbackCalled[0] = true;
                    callback.onResult(false, "Connection failed: " + (e.getMessage() != null ? e.getMessage() : "Cannot connect to printer"));
                }
            } catch (Exception e) {
                Log.e(TAG, "[PRINT-" + printId + "] ❌ Print error", e);
                if (callback != null && !callbackCalled[0]) {
                    callbackCalled[0] = true;
                    callback.onResult(false, "Loi in LAN: " + (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()));
                }
            } finally {
                // Connection pooling disabled - always close socket immediately
                if (socket != null) {
                    try {
                        socket.close();
                        Log.d(TAG, "[PRINT-" + printId + "] Socket closed (connection pooling disabled)");
                    } catch (Exception e) {
                        Log.e(TAG, "[PRINT-" + printId + "] Error closing socket", e);
                    }
                }
            }
        }).start();
    }
    
    /**
     * Print image using ESC/POS raster mode with paper cut (default overload, cuts paper)
     */
    public void printImageRaster(String ip, int port, String imageBase64, PrintCallback callback) {
        printImageRaster(ip, port, imageBase64, true, callback);
    }

    /**
     * Print order from JSON data
     * Supports both LAN and Bluetooth printers
     */
    public void print(JSONObject orderData, PrintCallback callback) {
        try {
            // Get printer type from order data
            String type = orderData.optString("type", "bill");
            Log.d(TAG, "Printing order type: " + type);

            // Get image data
            if (!orderData.has("imageBase64")) {
                if (callback != null) {
                    callback.onResult(false, "No image data in order");
                }
                return;
            }
            
            // Throws if imageBase64 is present but not a string; the outer catch reports it.
            String imageBase64 = orderData.getString("imageBase64");

            // Get printer settings based on type
            SharedPreferences prefs = context.getSharedPreferences("printer_settings", Context.MODE_PRIVATE);
            String connectionType;
            String targetAddress;
            int port;
            String bluetoothAddress;

            if ("kitchen".equalsIgnoreCase(type)) {
                connectionType = prefs.getString("kitchenConnectionType", "LAN");
                targetAddress = prefs.getString("kitchenIP", "");
                port = prefs.getInt("kitchenPort", 9100);
                bluetoothAddress = prefs.getString("kitchenBluetoothAddress", "");
            } else if ("label".equalsIgnoreCase(type)) {
                // Labels ignore any stored connection type and Bluetooth address.
                connectionType = "LAN"; // Labels always use LAN
                targetAddress = prefs.getString("labelIP", "");
                port = prefs.getInt("labelPort", 9100);
                bluetoothAddress = "";
            } else if ("kiosk".equalsIgnoreCase(type)) {
                connectionType = prefs.getString("kioskConnectionType", "LAN");
                targetAddress = prefs.getString("kioskIP", "");
                port = prefs.getInt("kioskPort", 9100);
                bluetoothAddress = prefs.getString("kioskBluetoothAddress", "");
            } else {
                // Default: bill printer
                connectionType = prefs.getString("billConnectionType", "LAN");
                targetAddress = prefs.getString("billIP", "");
                port = prefs.getInt("billPort", 9100);
                bluetoothAddress = prefs.getString("billBluetoothAddress", "");
            }

            Log.d(TAG, String.format("[PRINT] Type: %s, ConnectionType: %s, IP: %s, BT: %s", 
                type, connectionType, targetAddress, bluetoothAddress));

            // Get shouldCut option from order data (default: true)
            boolean shouldCut = orderData.optBoolean("shouldCut", true);

            // Route to appropriate printer
            if ("Bluetooth".equals(connectionType)) {
                if (TextUtils.isEmpty(bluetoothAddress)) {
                    if (callback != null) {
                        callback.onResult(false, "Bluetooth address not configured");
                    }
                    return;
                }

                // Print via Bluetooth
                try {
                    byte[] pngBytes = Base64.decode(imageBase64, Base64.DEFAULT);
                    // A failed conversion stops here, as on the LAN path.
                    byte[] escPosData = convertPngToEscPosRaster(pngBytes, false, shouldCut);
                    if (escPosData.length == 0) {
                        if (callback != null) {
                            callback.onResult(false, "Failed to convert image to ESC/POS format");
                        }
                        return;
                    }

                    BluetoothPrinterService.print(bluetoothAddress, escPosData, new BluetoothPrinterService.BluetoothPrintCallback() {
                        @Override
                        public void onSuccess(String message) {
                            Log.d(TAG, "Bluetooth print success: " + message);
                            if (callback != null) {
                                callback.onResult(true, message);
                            }
                        }

                        @Override
                        public void onError(String error) {
                            Log.e(TAG, "Bluetooth print error: " + error);
                            if (callback != null) {
                                callback.onResult(false, "Bluetooth error: " + error);
                            }
                        }
                    });
                } catch (Exception e) {
                    Log.e(TAG, "Bluetooth print exception", e);
                    if (callback != null) {
                        callback.onResult(false, "Bluetooth exception: " + e.getMessage());
                    }
                }
            } else {
                // LAN printer (default)
                if (targetAddress.isEmpty()) {
                    if (callback != null) {
                        callback.onResult(false, "Printer IP not configured");
                    }
                    return;
                }

                // Returns at once; the result arrives later from the print thread.
                printImageRaster(targetAddress, port, imageBase64, shouldCut, callback);
            }

        } catch (Exception e) {
            Log.e(TAG, "Error printing order", e);
            if (callback != null) {
                callback.onResult(false, "Error: " + e.getMessage());
            }
        }
    }
}
