/*
 * Turns label content into TSPL command streams and sends them over a raw TCP socket to a label
 * printer loaded with 50 x 30 mm stock. Each public print method runs on a new thread, reports its
 * outcome through the optional PrintCallback, and sends progress to the optional LogCallback and
 * to Logcat. Image labels and item labels both become a 1-bit raster from convertBitmapToTSPL,
 * placed with a BITMAP command at the 12-dot margin. Item labels are first drawn on a 376 x 216
 * canvas by createLabelBitmap. The test label uses only the printer's built-in BOX, TEXT and
 * BARCODE commands, and each job opens, writes to and closes its own socket.
 */
package com.alrorix.tinhtien;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * TSPL Label Service for Label Printing (50mm x 30mm)
 * Sử dụng TSPL commands
 */
public class TSPLLabelService {
    private static final String TAG = "TSPLLabelService";
    
    // Label Paper Dimensions
    // Label: 50mm x 30mm
    // Print area: 47mm x 27mm (safe margin 1.5mm each side)
    // 8 dots/mm
    // Print area in dots: 376 x 216 dots
    private static final int DOTS_PER_MM = 8;
    /**
     * The paper size goes into every SIZE command through an (int) cast, so a fractional value
     * would be truncated; 50.0 and 30.0 produce "SIZE 50 mm, 30 mm".
     */
    private static final double PAPER_WIDTH_MM = 50.0;
    private static final double PAPER_HEIGHT_MM = 30.0;
    private static final double MARGIN_X_MM = 1.5;  // 1.5mm margin each side
    private static final double MARGIN_Y_MM = 1.5;  // 1.5mm margin top/bottom
    /**
     * Derived print area: 50 - 2*1.5 = 47 mm wide and 30 - 2*1.5 = 27 mm high. The (int) casts
     * below give whole dot counts with no rounding loss because 47*8 and 27*8 are exact.
     */
    private static final double PRINT_WIDTH_MM = PAPER_WIDTH_MM - (2 * MARGIN_X_MM);
    private static final double PRINT_HEIGHT_MM = PAPER_HEIGHT_MM - (2 * MARGIN_Y_MM);
    /**
     * Sent as "GAP 3 mm, 0 mm" in every job and, like the paper size, cast to int before sending.
     */
    private static final double GAP_MM = 3.0;
    
    // Print dimensions in dots - sử dụng toàn bộ vùng in được
    private static final int PRINT_WIDTH_DOTS = (int)(PRINT_WIDTH_MM * DOTS_PER_MM);   // 47mm * 8 = 376 dots
    private static final int PRINT_HEIGHT_DOTS = (int)(PRINT_HEIGHT_MM * DOTS_PER_MM); // 27mm * 8 = 216 dots
    /**
     * Both margins are the x and y origin of every BITMAP command, so raster content starts 1.5 mm
     * in from the label corner.
     */
    private static final int MARGIN_X_DOTS = (int)(MARGIN_X_MM * DOTS_PER_MM);  // 12 dots
    private static final int MARGIN_Y_DOTS = (int)(MARGIN_Y_MM * DOTS_PER_MM);  // 12 dots
    
    // Connection timeouts
    private static final int CONNECT_TIMEOUT_MS = 10000;  // 10 giây kết nối
    /**
     * Passed to setSoTimeout on every socket in this class; connect uses CONNECT_TIMEOUT_MS as its
     * own separate limit of 10 s.
     */
    private static final int WRITE_TIMEOUT_MS = 60000;    // 60 giây để gửi data xong
    
    // Print settings
    private static final int DENSITY = 10;  // Print density
    /**
     * DENSITY and SPEED are sent verbatim in the setup block of all three jobs, before any CLS or
     * drawing command.
     */
    private static final int SPEED = 4;     // Print speed
    
    private Context context;
    /**
     * May be null, in which case log writes only to Logcat.
     */
    private LogCallback logCallback;
    
    /**
     * Receives every log line with a "[TSPL] " prefix. The print methods log from their worker
     * threads, so implementations are called off the caller's thread, and any UI update needs its
     * own hand-off.
     */
    public interface LogCallback {
        void onLog(String message);
    }
    
    /**
     * Invoked from the worker thread. success is false, with a short reason, for empty input,
     * undecodable images, socket errors and any other exception the job catches.
     */
    public interface PrintCallback {
        void onResult(boolean success, String message);
    }
    
    /**
     * Logs once during construction, so a callback passed here already receives the initialization
     * message.
     */
    public TSPLLabelService(Context context, LogCallback logCallback) {
        this.context = context;
        this.logCallback = logCallback;
        log("✅ TSPLLabelService initialized (Direct Socket Mode)");
    }
    
    /**
     * Logcat gets the message without the prefix, under TAG.
     */
    private void log(String message) {
        if (this.logCallback != null) {
            this.logCallback.onLog("[TSPL] " + message);
        }
        Log.d(TAG, message);
    }
    
    /**
     * Print image bitmap as label (Base64 encoded)
     * Image sẽ được convert sang TSPL BITMAP format
     */
    public void printLabelImage(String ip, int port, String imageBase64, boolean shouldCut, PrintCallback callback) {
        // All work, including decoding and the blocking socket I/O, runs on a new thread for each
        // call. The method returns at once, and concurrent calls open separate connections.
        new Thread(() -> {
            // The first 8 characters of a random UUID, used only to group this job's log lines.
            String printId = UUID.randomUUID().toString().substring(0, 8);
            Socket socket = null;
            
            try {
                log("[PRINT-" + printId + "] ========== START TSPL LABEL PRINT ==========");
                log("[PRINT-" + printId + "] Target: " + ip + ":" + port);
                log("[PRINT-" + printId + "] Paper: " + (int) PAPER_WIDTH_MM + "x" + (int) PAPER_HEIGHT_MM + "mm, Print area: " + (int) PRINT_WIDTH_MM + "x" + (int) PRINT_HEIGHT_MM + "mm");
                
                if (imageBase64 == null || imageBase64.isEmpty()) {
                    log("[PRINT-" + printId + "] ❌ imageBase64 is null or empty");
                    if (callback != null) callback.onResult(false, "No image data to print");
                    return;
                }
                
                // Decode Base64 to Bitmap
                byte[] imageData = Base64.decode(imageBase64, Base64.DEFAULT);
                // Malformed Base64 makes Base64.decode throw IllegalArgumentException, which
                // reaches the generic catch. Bytes that are valid Base64 but not an image instead
                // make decodeByteArray return null, which is handled below.
                Bitmap originalBitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                
                if (originalBitmap == null) {
                    log("[PRINT-" + printId + "] ❌ Failed to decode image");
                    if (callback != null) callback.onResult(false, "Failed to decode image");
                    return;
                }
                
                log("[PRINT-" + printId + "] Original image: " + originalBitmap.getWidth() + "x" + originalBitmap.getHeight());
                
                // Resize image sao cho fit vào vùng in (376x216 dots)
                Bitmap scaledBitmap;
                int printW = PRINT_WIDTH_DOTS;   // 376 dots
                int printH = PRINT_HEIGHT_DOTS;  // 216 dots
                
                // The result is always 376 dots wide and at most 216 tall. The height is clamped
                // rather than the width reduced, so tall images are squashed. Example: 752x600
                // gives ratio 0.5 and height 300, which is clamped to 376x216; 188x100 gives ratio
                // 2.0 and 376x200.
                if (originalBitmap.getWidth() != printW) {
                    // Scale để fit chiều rộng vùng in, giữ nguyên aspect ratio
                    float ratio = (float) printW / originalBitmap.getWidth();
                    // The cast truncates. A very wide, short source such as 4000x5 gives 0.47 and
                    // so 0; createScaledBitmap then throws IllegalArgumentException, which ends in
                    // the generic catch.
                    int newHeight = (int)(originalBitmap.getHeight() * ratio);
                    // Đảm bảo không vượt quá chiều cao vùng in
                    if (newHeight > printH) {
                        newHeight = printH;
                    }
                    scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, printW, newHeight, true);
                    // The source is recycled as soon as the scaled copy exists, to free its pixel
                    // memory, and is not touched again.
                    originalBitmap.recycle();
                } else {
                    // Kiểm tra chiều cao - nếu vượt quá thì scale lại
                    int targetHeight = originalBitmap.getHeight();
                    if (targetHeight > printH) {
                        targetHeight = printH;
                    }
                    // At exactly 376 wide, only images taller than 216 are rescaled; shorter ones
                    // keep their height and are sent unpadded.
                    if (targetHeight < originalBitmap.getHeight()) {
                        scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, printW, targetHeight, true);
                        originalBitmap.recycle();
                    } else {
                        // In this branch no copy is made, so scaledBitmap and originalBitmap are
                        // the same object. It is recycled once, after its TSPL data is built.
                        scaledBitmap = originalBitmap;
                    }
                }
                
                log("[PRINT-" + printId + "] Scaled image: " + scaledBitmap.getWidth() + "x" + scaledBitmap.getHeight());
                
                // Convert bitmap to TSPL BITMAP format
                byte[] bitmapData = convertBitmapToTSPL(scaledBitmap);
                // Raster rows are padded to whole bytes: 376 dots need (376+7)/8 = 47 bytes, so a
                // full 376x216 image carries 47*216 = 10152 data bytes. These two values go into
                // the BITMAP header and must match the layout convertBitmapToTSPL used.
                int bitmapWidth = (scaledBitmap.getWidth() + 7) / 8; // Width in bytes
                int bitmapHeight = scaledBitmap.getHeight();
                
                log("[PRINT-" + printId + "] Bitmap data: " + bitmapData.length + " bytes, widthBytes=" + bitmapWidth + ", height=" + bitmapHeight);
                
                // Build TSPL command
                ByteArrayOutputStream tspl = new ByteArrayOutputStream();
                
                // Setup commands
                tspl.write(("SIZE " + (int) PAPER_WIDTH_MM + " mm, " + (int) PAPER_HEIGHT_MM + " mm\r\n").getBytes(StandardCharsets.US_ASCII));
                // The setup lines come first, then CLS clears the printer's image buffer so that
                // nothing left from an earlier job is drawn into this label.
                tspl.write(("GAP " + (int) GAP_MM + " mm, 0 mm\r\n").getBytes(StandardCharsets.US_ASCII));
                tspl.write(("DENSITY " + DENSITY + "\r\n").getBytes(StandardCharsets.US_ASCII));
                tspl.write(("SPEED " + SPEED + "\r\n").getBytes(StandardCharsets.US_ASCII));
                tspl.write("DIRECTION 0\r\n".getBytes(StandardCharsets.US_ASCII));
                tspl.write("CLS\r\n".getBytes(StandardCharsets.US_ASCII));
                
                // BITMAP command - canh lề theo margin để tránh bị cắt
                int bitmapX = MARGIN_X_DOTS;  // Bắt đầu từ margin X (1.5mm = 12 dots)
                int bitmapY = MARGIN_Y_DOTS;  // Bắt đầu từ margin Y (1.5mm = 12 dots)
                // The binary raster follows this header unescaped and can itself contain CR or LF
                // bytes. Its length is therefore fixed only by the width-in-bytes and height
                // fields. The final 0 is the mode field.
                String bitmapCmd = "BITMAP " + bitmapX + "," + bitmapY + "," + bitmapWidth + "," + bitmapHeight + ",0,";
                tspl.write(bitmapCmd.getBytes(StandardCharsets.US_ASCII));
                tspl.write(bitmapData);
                tspl.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                
                // Print command
                tspl.write("PRINT 1,1\r\n".getBytes(StandardCharsets.US_ASCII));
                
                // The whole job is assembled in memory before any connection is opened, so input
                // and decoding errors never reach the network.
                byte[] tsplData = tspl.toByteArray();
                log("[PRINT-" + printId + "] TSPL command size: " + tsplData.length + " bytes");
                
                // Recycled after conversion on the normal path, including when it is the same
                // object as originalBitmap; nothing reads it after this point.
                scaledBitmap.recycle();
                
                // Send to printer
                log("[PRINT-" + printId + "] Connecting to printer...");
                socket = new Socket();
                
                // TCP settings
                socket.setTcpNoDelay(true);           // Gửi ngay không buffer
                // Nagle's algorithm is disabled so the single write leaves without coalescing
                // delay.
                socket.setSoTimeout(WRITE_TIMEOUT_MS); // Timeout 60s
                
                socket.connect(new InetSocketAddress(ip, port), CONNECT_TIMEOUT_MS);
                
                log("[PRINT-" + printId + "] ✅ Connected");
                
                OutputStream out = socket.getOutputStream();
                // The full command goes out in one write. The job counts as successful once flush
                // returns, since nothing is read back from the printer.
                out.write(tsplData);
                out.flush();
                
                log("[PRINT-" + printId + "] ✅ TSPL data sent");
                
                // Wait for print completion
                Thread.sleep(500);
                
                // The 500 ms pause above keeps the connection open briefly after flush, before the
                // finally block closes it.
                log("[PRINT-" + printId + "] ========== TSPL LABEL PRINT COMPLETED ==========");
                if (callback != null) callback.onResult(true, "Label printed successfully via TSPL!");
                
            } catch (SocketTimeoutException e) {
                // The two socket-specific catches must precede the generic Exception. A connect
                // that exceeds 10 s arrives here as SocketTimeoutException; a refused or
                // unreachable host arrives as ConnectException.
                log("[PRINT-" + printId + "] ❌ Socket timeout: " + e.getMessage());
                if (callback != null) callback.onResult(false, "Timeout: " + e.getMessage());
            } catch (ConnectException e) {
                log("[PRINT-" + printId + "] ❌ Connection failed: " + e.getMessage());
                if (callback != null) callback.onResult(false, "Connection failed: " + e.getMessage());
            } catch (Exception e) {
                // Anything else is logged with its stack trace and reported with the exception
                // message, for example bad Base64, a zero scaled height, an unresolved host or an
                // I/O error during the write.
                Log.e(TAG, "[PRINT-" + printId + "] ❌ TSPL print error", e);
                log("[PRINT-" + printId + "] ❌ Error: " + e.getMessage());
                if (callback != null) callback.onResult(false, "TSPL error: " + e.getMessage());
            } finally {
                // socket is null if the failure happened before it was created, for example on a decode
                // error. Closing is best effort and errors are only logged.
                if (socket != null) {
                    try {
                        socket.close();
                        log("[PRINT-" + printId + "] Socket closed");
                    } catch (Exception e) {
                        Log.e(TAG, "Error closing socket", e);
                    }
                }
            }
        }).start();
    }
    
    /**
     * Convert Android Bitmap to TSPL 1-bit bitmap format
     * Each bit: 1 = light opaque pixel, 0 = dark or transparent pixel
     */
    private byte[] convertBitmapToTSPL(Bitmap bitmap) {
        // Builds a row-major array with widthBytes bytes per row, the most significant bit being
        // the leftmost dot. Every bit starts at 0, so dark pixels, transparent pixels and the
        // padding bits past the last column all stay 0.
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int widthBytes = (width + 7) / 8;
        
        byte[] data = new byte[widthBytes * height];
        
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // getPixel returns one unpremultiplied ARGB int per call; a full label reads
                // 376*216 = 81216 pixels this way.
                int pixel = bitmap.getPixel(x, y);
                int alpha = Color.alpha(pixel);
                int r = Color.red(pixel);
                int g = Color.green(pixel);
                int b = Color.blue(pixel);
                
                // Check if pixel is light enough and not transparent
                boolean isLight = (r + g + b) / 3 >= 128 && alpha >= 128;
                
                // Lightness is the integer mean of R, G and B compared against 128, and alpha must
                // also be at least 128. Example: (127,128,129) averages 384/3 = 128 and counts as
                // light; opaque black averages 0; fully transparent white fails the alpha test and
                // stays 0.
                if (isLight) {
                    // Example: x = 10, y = 2 at width 376 gives byteIndex 2*47 + 10/8 = 95 and
                    // bitIndex 7 - 2 = 5, so mask 0x20 is set in byte 95.
                    int byteIndex = y * widthBytes + (x / 8);
                    int bitIndex = 7 - (x % 8); // MSB first
                    data[byteIndex] |= (1 << bitIndex);
                }
            }
        }
        
        return data;
    }
    
    /**
     * Print multiple labels from list of order items
     * Mỗi item sẽ in số tem bằng quantity
     */
    public void printLabelsFromItems(String ip, int port, List<Map<String, Object>> items, PrintCallback callback) {
        // Connects once and streams every label over the same socket: a lone CLS, the page setup,
        // then one CLS + BITMAP + PRINT block per copy. An exception midway reports false, but
        // labels already sent are not undone.
        new Thread(() -> {
            String printId = UUID.randomUUID().toString().substring(0, 8);
            Socket socket = null;
            
            try {
                log("[PRINT-" + printId + "] ========== START TSPL MULTI-LABEL PRINT ==========");
                log("[PRINT-" + printId + "] Target: " + ip + ":" + port);
                log("[PRINT-" + printId + "] Items count: " + (items != null ? items.size() : 0));
                
                // Null or empty input is rejected before any connection is attempted.
                if (items == null || items.isEmpty()) {
                    log("[PRINT-" + printId + "] ❌ No items to print");
                    if (callback != null) callback.onResult(false, "No items to print");
                    return;
                }
                
                // Format date
                SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd HH:mm", Locale.getDefault());
                // Formatted once, so every label in the job shows the same month/day and time, in
                // the device's default locale.
                String dateTime = dateFormat.format(new Date());
                
                // Connect to printer
                log("[PRINT-" + printId + "] Connecting to printer...");
                socket = new Socket();
                socket.setTcpNoDelay(true);
                socket.setSoTimeout(WRITE_TIMEOUT_MS);
                socket.connect(new InetSocketAddress(ip, port), CONNECT_TIMEOUT_MS);
                log("[PRINT-" + printId + "] ✅ Connected");
                
                OutputStream out = socket.getOutputStream();
                
                // Setup TSPL
                out.write("CLS\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                // The fixed 100 ms pauses after this CLS and after setup space those commands
                // apart from what follows; they are not tied to any printer reply.
                Thread.sleep(100);
                
                // Send initial setup
                ByteArrayOutputStream setup = new ByteArrayOutputStream();
                setup.write(("SIZE " + (int) PAPER_WIDTH_MM + " mm, " + (int) PAPER_HEIGHT_MM + " mm\r\n").getBytes(StandardCharsets.US_ASCII));
                setup.write(("GAP " + (int) GAP_MM + " mm, 0 mm\r\n").getBytes(StandardCharsets.US_ASCII));
                setup.write(("DENSITY " + DENSITY + "\r\n").getBytes(StandardCharsets.US_ASCII));
                setup.write(("SPEED " + SPEED + "\r\n").getBytes(StandardCharsets.US_ASCII));
                setup.write("DIRECTION 0\r\n".getBytes(StandardCharsets.US_ASCII));
                // Unlike printLabelImage, this setup has no CLS after it; each label block below
                // starts with its own CLS instead.
                out.write(setup.toByteArray());
                out.flush();
                Thread.sleep(100);
                
                log("[PRINT-" + printId + "] Setup commands sent (SIZE " + (int) PAPER_WIDTH_MM + "x" + (int) PAPER_HEIGHT_MM + "mm)");
                
                int totalLabelsPrinted = 0;
                
                // DEBUG: Log all items received
                log("[PRINT-" + printId + "] 📋 Items to print (" + items.size() + " items):");
                // This pass only logs; it reads the same keys as the print loop but sends nothing.
                // A null entry in items throws NullPointerException at the quantity lookup, which
                // ends the whole job through the catch.
                for (int idx = 0; idx < items.size(); idx++) {
                    Map<String, Object> debugItem = items.get(idx);
                    String debugName = getStringFromMap(debugItem, "kitchenName");
                    if (debugName == null || debugName.isEmpty()) {
                        debugName = getStringFromMap(debugItem, "name");
                    }
                    Object debugQty = debugItem.get("quantity");
                    log("[PRINT-" + printId + "]   #" + (idx + 1) + ": " + debugName + " (qty: " + debugQty + ")");
                }
                
                // Print each item
                for (int itemIndex = 0; itemIndex < items.size(); itemIndex++) {
                    Map<String, Object> item = items.get(itemIndex);
                    final int currentItemIndex = itemIndex + 1; // 1-based index for logs
                    
                    // Get item name - ưu tiên kitchenName
                    String itemName = getStringFromMap(item, "kitchenName");
                    // Name precedence: a non-empty kitchenName wins, then name, then the literal
                    // "Item". If kitchenName and name are both empty, itemName stays an empty
                    // string, because only null falls back to "Item".
                    if (itemName == null || itemName.isEmpty()) {
                        itemName = getStringFromMap(item, "name");
                    }
                    if (itemName == null) {
                        itemName = "Item";
                    }
                    
                    // Get quantity
                    int quantity = 1;
                    // Quantity defaults to 1 unless the value is a Number. intValue truncates
                    // fractions, so 2.7 gives 2, and 0 or a negative value prints no label for
                    // this item.
                    Object qtyObj = item.get("quantity");
                    if (qtyObj instanceof Number) {
                        quantity = ((Number) qtyObj).intValue();
                    }
                    
                    // Get options
                    List<String> options = new ArrayList<>();
                    Object optObj = item.get("selectedOptions");
                    // Only Map entries inside a List are read, and other types are ignored.
                    // optionName is used unless it is null, so an empty optionName does not fall
                    // back to name and the entry is dropped.
                    if (optObj instanceof List) {
                        for (Object opt : (List<?>) optObj) {
                            if (opt instanceof Map) {
                                Map<String, Object> optMap = (Map<String, Object>) opt;
                                String optName = getStringFromMap(optMap, "optionName");
                                if (optName == null) optName = getStringFromMap(optMap, "name");
                                if (optName != null && !optName.isEmpty()) {
                                    options.add("+ " + optName);
                                }
                            }
                        }
                    }
                    
                    // Get toppings
                    List<String> toppings = new ArrayList<>();
                    Object topObj = item.get("selectedToppings");
                    // Toppings read name first, then toppingName. A " xN" suffix appears only when
                    // quantity is above 1, and a non-numeric quantity counts as 1.
                    if (topObj instanceof List) {
                        for (Object top : (List<?>) topObj) {
                            if (top instanceof Map) {
                                Map<String, Object> topMap = (Map<String, Object>) top;
                                String topName = getStringFromMap(topMap, "name");
                                if (topName == null) topName = getStringFromMap(topMap, "toppingName");
                                if (topName != null && !topName.isEmpty()) {
                                    int topQty = 1;
                                    Object topQtyObj = topMap.get("quantity");
                                    if (topQtyObj instanceof Number) {
                                        topQty = ((Number) topQtyObj).intValue();
                                    }
                                    if (topQty > 1) {
                                        toppings.add("• " + topName + " x" + topQty);
                                    } else {
                                        toppings.add("• " + topName);
                                    }
                                }
                            }
                        }
                    }
                    
                    // Print label for each quantity
                    log("[PRINT-" + printId + "] 🔄 Processing item #" + currentItemIndex + ": " + itemName + " (qty: " + quantity + ")");
                    
                    // Each copy redraws the same label from scratch; nothing is cached between
                    // copies.
                    for (int i = 0; i < quantity; i++) {
                        // Create label bitmap
                        Bitmap labelBitmap = createLabelBitmap(itemName, options, toppings, dateTime);
                        // A copy whose bitmap could not be drawn is skipped without being counted,
                        // so totalLabelsPrinted counts only labels actually written to the socket.
                        if (labelBitmap == null) {
                            log("[PRINT-" + printId + "] ❌ Failed to create bitmap for: " + itemName);
                            continue;
                        }
                        
                        // Convert to TSPL format
                        byte[] bitmapData = convertBitmapToTSPL(labelBitmap);
                        int bitmapWidth = (labelBitmap.getWidth() + 7) / 8;
                        int bitmapHeight = labelBitmap.getHeight();
                        
                        // Build TSPL command for this label
                        ByteArrayOutputStream tspl = new ByteArrayOutputStream();
                        // Each label starts with CLS so the previous label's raster is cleared
                        // from the image buffer before the new BITMAP is placed.
                        tspl.write("CLS\r\n".getBytes(StandardCharsets.US_ASCII));
                        
                        // BITMAP command
                        String bitmapCmd = "BITMAP " + MARGIN_X_DOTS + "," + MARGIN_Y_DOTS + "," + bitmapWidth + "," + bitmapHeight + ",0,";
                        tspl.write(bitmapCmd.getBytes(StandardCharsets.US_ASCII));
                        tspl.write(bitmapData);
                        tspl.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                        
                        // Print 1 copy
                        tspl.write("PRINT 1,1\r\n".getBytes(StandardCharsets.US_ASCII));
                        
                        // Send to printer
                        out.write(tspl.toByteArray());
                        out.flush();
                        
                        labelBitmap.recycle();
                        
                        // The count means written and flushed, not confirmed, since nothing is
                        // read back. Each copy is followed by a fixed 800 ms pause, so 10 copies
                        // add 8 s to the job.
                        totalLabelsPrinted++;
                        log("[PRINT-" + printId + "] ✅ Label " + totalLabelsPrinted + " sent: Item#" + currentItemIndex + " \"" + itemName + "\" (copy " + (i + 1) + "/" + quantity + ")");
                        
                        // Small delay between labels
                        Thread.sleep(800);
                    }
                }
                
                log("[PRINT-" + printId + "] Total labels printed: " + totalLabelsPrinted);
                
                // Wait for printer buffer
                Thread.sleep(500);
                
                log("[PRINT-" + printId + "] ========== TSPL MULTI-LABEL PRINT COMPLETED ==========");
                // Success is reported even when no label was sent, for example when every quantity
                // is 0, giving "0 labels printed successfully!".
                if (callback != null) callback.onResult(true, totalLabelsPrinted + " labels printed successfully!");
                
            } catch (Exception e) {
                // Every failure takes this single path, including timeouts and refused
                // connections; unlike printLabelImage, there are no separate timeout or connection
                // messages.
                Log.e(TAG, "[PRINT-" + printId + "] ❌ Error", e);
                log("[PRINT-" + printId + "] ❌ Error: " + e.getMessage());
                if (callback != null) callback.onResult(false, "Error: " + e.getMessage());
            } finally {
                // The same best-effort close as in printLabelImage; socket stays null if the job
                // stopped at the empty-input check.
                if (socket != null) {
                    try {
                        socket.close();
                        log("[PRINT-" + printId + "] Socket closed");
                    } catch (Exception e) {
                        Log.e(TAG, "Error closing socket", e);
                    }
                }
            }
        }).start();
    }
    
    /**
     * Create label bitmap with item info
     * Kích thước theo vùng in: 47mm x 27mm = 376 x 216 dots
     */
    private Bitmap createLabelBitmap(String itemName, List<String> options, List<String> toppings, String dateTime) {
        // One canvas pixel becomes one printer dot, so this canvas exactly fills the 47 x 27 mm
        // print area. Text sizes are in pixels: 32 is about 4 mm at 8 dots/mm.
        int width = PRINT_WIDTH_DOTS;   // 376 dots
        int height = PRINT_HEIGHT_DOTS; // 216 dots
        
        try {
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            
            // White background
            canvas.drawColor(Color.WHITE);
            
            Paint paint = new Paint();
            // Antialiasing leaves gray edge pixels, and convertBitmapToTSPL later turns each one
            // light or dark at the 128 threshold.
            paint.setAntiAlias(true);
            paint.setColor(Color.BLACK);
            
            // y tracks the top of the next text line; each drawText uses y plus a fixed offset as
            // its baseline.
            int y = 5;  // Start nearer top
            int leftMargin = 10;  // Left padding
            
            // Item name - bold, large (32pt bold)
            paint.setTextSize(32);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            // Truncate if too long
            String displayName = itemName;
            float textWidth = paint.measureText(displayName);
            // Removes one character at a time while the text is wider than width - 20 = 356
            // pixels, measuring with ".." appended after the first cut. It stops at 3 characters
            // even if the text is still too wide. Option and topping lines are never trimmed, and
            // the canvas clips anything past its right edge.
            while (textWidth > width - 20 && displayName.length() > 3) {
                displayName = displayName.substring(0, displayName.length() - 1);
                textWidth = paint.measureText(displayName + "..");
            }
            if (!displayName.equals(itemName)) {
                displayName += "..";
            }
            // The name's baseline is at 35; y then moves to 47 for the first option line.
            canvas.drawText(displayName, leftMargin, y + 30, paint);
            y += 42;
            
            // Options (20pt)
            paint.setTextSize(20);
            paint.setTypeface(Typeface.DEFAULT);
            for (String opt : options) {
                // Options and toppings share one line budget. Lines start at y = 47, 71, 95, 119,
                // 143 and 167; the next, 191, exceeds 216 - 40 = 176. So at most six lines are
                // drawn in total, and entries beyond that are dropped, toppings after options.
                if (y > height - 40) break; // Don't overflow
                canvas.drawText(opt, leftMargin, y + 18, paint);
                y += 24;
            }
            
            // Toppings - same size as options
            for (String top : toppings) {
                if (y > height - 40) break;
                canvas.drawText(top, leftMargin, y + 18, paint);
                y += 24;
            }
            
            // Time - at BOTTOM of label (16pt)
            paint.setTextSize(16);
            float timeWidth = paint.measureText(dateTime);
            // The time is right-aligned 10 pixels from the right edge, with its baseline at 216 -
            // 10 = 206. That is below the lowest possible option baseline of 167 + 18 = 185.
            canvas.drawText(dateTime, width - timeWidth - 10, height - 10, paint);
            
            return bitmap;
        } catch (Exception e) {
            Log.e(TAG, "Error creating label bitmap", e);
            return null;
        }
    }
    
    /**
     * Returns toString of any non-null value, so the number 5 becomes "5". A null map, a missing
     * key and a null value all give null.
     */
    private String getStringFromMap(Map<String, Object> map, String key) {
        if (map == null) return null;
        Object value = map.get(key);
        return value != null ? value.toString() : null;
    }
    
    /**
     * Print a simple test label
     */
    public void printTestLabel(String ip, int port, PrintCallback callback) {
        // Sends a fixed label built only from BOX, TEXT and BARCODE commands, with no raster, to
        // check alignment and the connection. The command is built before connecting, and its log
        // lines carry no job id.
        new Thread(() -> {
            Socket socket = null;
            try {
                log("[TEST] Printing test label to " + ip + ":" + port);
                log("[TEST] Paper size: " + (int) PAPER_WIDTH_MM + "mm x " + (int) PAPER_HEIGHT_MM + "mm");
                log("[TEST] Print area: " + (int) PRINT_WIDTH_MM + "mm x " + (int) PRINT_HEIGHT_MM + "mm");
                
                // Simple TSPL test
                ByteArrayOutputStream tspl = new ByteArrayOutputStream();
                
                tspl.write(("SIZE " + (int) PAPER_WIDTH_MM + " mm, " + (int) PAPER_HEIGHT_MM + " mm\r\n").getBytes(StandardCharsets.US_ASCII));
                tspl.write(("GAP " + (int) GAP_MM + " mm, 0 mm\r\n").getBytes(StandardCharsets.US_ASCII));
                tspl.write(("DENSITY " + DENSITY + "\r\n").getBytes(StandardCharsets.US_ASCII));
                tspl.write(("SPEED " + SPEED + "\r\n").getBytes(StandardCharsets.US_ASCII));
                tspl.write("DIRECTION 0\r\n".getBytes(StandardCharsets.US_ASCII));
                tspl.write("CLS\r\n".getBytes(StandardCharsets.US_ASCII));
                
                // Use margin to keep printing inside safe area
                int margin = MARGIN_X_DOTS;
                
                // Border box để kiểm tra canh lề
                int boxX1 = 17;
                // The 2-dot border spans dots 17 to 383 across and 17 to 223 down, inside the
                // raster area that runs from 12 to 388 and from 12 to 228.
                int boxY1 = 17;
                int boxX2 = 383;
                int boxY2 = 223;
                tspl.write(("BOX " + boxX1 + "," + boxY1 + "," + 
                    boxX2 + "," + boxY2 + ",2\r\n").getBytes(StandardCharsets.US_ASCII));
                
                // Title text (chữ đen, INVERSE=0)
                int textX = margin + 40;   // 12 + 40 = 52
                int textY = margin + 30;   // 12 + 30 = 42
                // The three text lines share x = 52 and sit at y = 42, 87 and 112. The IP is
                // inserted as given inside the quoted TEXT string.
                tspl.write(("TEXT " + textX + "," + textY + ",\"3\",0,1,1,\"ATPOS Label Test\"\r\n").getBytes(StandardCharsets.US_ASCII));
                
                // Paper info
                tspl.write(("TEXT " + textX + "," + (textY + 45) + ",\"2\",0,1,1,\"Paper: " + (int)PAPER_WIDTH_MM + "x" + (int)PAPER_HEIGHT_MM + "mm\"\r\n").getBytes(StandardCharsets.US_ASCII));
                
                // IP info
                tspl.write(("TEXT " + textX + "," + (textY + 70) + ",\"2\",0,1,1,\"IP: " + ip + "\"\r\n").getBytes(StandardCharsets.US_ASCII));
                
                // Barcode
                int barcodeX = margin + 70;  // 12 + 70 = 82
                int barcodeY = margin + 130; // 12 + 130 = 142
                // Code 128 barcode, 40 dots tall, at (82,142), with human-readable text on, no
                // rotation, and narrow and wide bar widths of 2.
                tspl.write(("BARCODE " + barcodeX + "," + barcodeY + ",\"128\",40,1,0,2,2,\"ATPOS\"\r\n").getBytes(StandardCharsets.US_ASCII));
                
                tspl.write("PRINT 1,1\r\n".getBytes(StandardCharsets.US_ASCII));
                
                byte[] data = tspl.toByteArray();
                
                socket = new Socket();
                socket.setTcpNoDelay(true);
                socket.setSoTimeout(WRITE_TIMEOUT_MS);
                socket.connect(new InetSocketAddress(ip, port), CONNECT_TIMEOUT_MS);
                
                OutputStream out = socket.getOutputStream();
                out.write(data);
                out.flush();
                
                // A fixed 500 ms pause before the finally block closes the socket, as in the image
                // job.
                Thread.sleep(500);
                
                log("[TEST] ✅ Test label printed");
                if (callback != null) callback.onResult(true, "Test label printed successfully!");
                
            } catch (Exception e) {
                // All failures share one message, and only the message, without the stack trace,
                // reaches the logs.
                log("[TEST] ❌ Error: " + e.getMessage());
                if (callback != null) callback.onResult(false, "Error: " + e.getMessage());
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
