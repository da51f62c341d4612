/*
 * Runs as a foreground service that owns one SimplePrintJobHandler for the stored restaurant and
 * this device, created on the first start command. The handler calls printJob for each job on its
 * worker thread; printJob picks the printer by job type, checks that it is enabled, hands the job
 * to TSPLLabelService for labels or PrinterService otherwise, and blocks until their callback
 * reports or the timeout passes. Log lines from all three go through log to the listener
 * MainActivity installs, and are dropped when there is none.
 */
package com.alrorix.tinhtien;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import org.json.JSONObject;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Foreground service giữ SimplePrintJobHandler chạy: mỗi lệnh in được in trên máy in theo loại
 * của nó (cài đặt trong "printer_settings") và chờ kết quả.
 */
public class PrinterForegroundService extends Service {
    private static final String TAG = "PrinterForegroundService";
    private static final String CHANNEL_ID = "printer_service";
    private static final int NOTIFICATION_ID = 1;
    /**
     * Upper bound on one job's wait in printJob, after which the job reports Print timeout.
     */
    private static final long PRINT_TIMEOUT_SECONDS = 120;

    // MainActivity nhận log của job handler khi màn hình đang mở
    static volatile SimplePrintJobHandler.LogCallback logListener;

    private SimplePrintJobHandler jobHandler;
    private PrinterService printerService;
    private TSPLLabelService labelService;

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.app_running_background))
                .setOngoing(true)
                .build();
        // Called in onCreate so the service is in the foreground promptly after
        // startForegroundService; on Android 8 and later the channel must exist first.
        startForeground(NOTIFICATION_ID, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on every start request, including each time MainActivity is created,
        // so this check keeps a single handler and a single pair of printer services.
        if (jobHandler == null) {
            String restaurantId = getSharedPreferences("AtposPrefs", MODE_PRIVATE).getString("restaurantId", null);
            // With no stored restaurant the service stops itself, and START_NOT_STICKY asks the
            // system not to recreate it.
            if (restaurantId == null) {
                Log.w(TAG, "No restaurantId - service stops");
                stopSelf();
                return START_NOT_STICKY;
            }
            String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            printerService = new PrinterService(this, this::log);
            labelService = new TSPLLabelService(this, this::log);
            jobHandler = new SimplePrintJobHandler(restaurantId, deviceId, this::printJob, this::log);
            jobHandler.start();
        }
        // START_STICKY lets the system recreate the service after killing it; the intent is never
        // read, so a null intent on restart does not matter.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (jobHandler != null) {
            jobHandler.stop();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void log(String message) {
        // Read once into a local so a listener cleared by MainActivity between the check and the
        // call cannot lead to a null call.
        SimplePrintJobHandler.LogCallback listener = logListener;
        if (listener != null) {
            listener.onLog(message);
        }
    }

    /** Runs on the job handler's worker thread and waits for the printer's result. */
    private SimplePrintJobHandler.PrintResult printJob(String jobId, SimplePrintJobHandler.PrintJobData job) {
        // Máy in theo loại lệnh; loại khác in ở máy in Bill như PrinterService
        String printer = "bill";
        // Maps the job type case-insensitively; for example Kitchen gives kitchen, while bill, an
        // unknown type or null all keep bill.
        for (String type : new String[] {"kitchen", "label", "kiosk"}) {
            if (type.equalsIgnoreCase(job.type)) {
                printer = type;
            }
        }
        SharedPreferences prefs = getSharedPreferences("printer_settings", MODE_PRIVATE);
        // Mặc định như SettingsActivity: Bill và Bếp bật, Tem và Kiosk tắt
        boolean enabledByDefault = "bill".equals(printer) || "kitchen".equals(printer);
        // For example a label job with no labelEnabled key is refused as Printer disabled: label
        // without touching the printer.
        if (!prefs.getBoolean(printer + "Enabled", enabledByDefault)) {
            return new SimplePrintJobHandler.PrintResult(false, "Printer disabled: " + printer);
        }

        // One-element array so the callback lambda can replace the result; if no callback comes
        // before the timeout, the preset Print timeout stays.
        SimplePrintJobHandler.PrintResult[] result = {
                new SimplePrintJobHandler.PrintResult(false, "Print timeout")};
        CountDownLatch done = new CountDownLatch(1);
        PrinterService.PrintCallback callback = (success, message) -> {
            result[0] = new SimplePrintJobHandler.PrintResult(success, message);
            // The result is written before countDown, so the waiting thread sees it once await
            // returns.
            done.countDown();
        };
        try {
            if ("label".equals(printer)) {
                String ip = prefs.getString("labelIP", "");
                int port = prefs.getInt("labelPort", 9100);
                // Non-empty items are printed as labels from the item data; otherwise the job's
                // base64 image is sent. The port falls back to 9100.
                if (job.items != null && !job.items.isEmpty()) {
                    labelService.printLabelsFromItems(ip, port, job.items, callback::onResult);
                } else {
                    labelService.printLabelImage(ip, port, job.imageBase64, job.shouldCut, callback::onResult);
                }
            } else {
                // put can throw JSONException, which the generic catch turns into a Print error
                // result.
                JSONObject order = new JSONObject();
                order.put("type", job.type);
                order.put("imageBase64", job.imageBase64);
                order.put("shouldCut", job.shouldCut);
                printerService.print(order, callback);
            }
            // The boolean from await is ignored; a timeout shows only through the unchanged preset
            // result.
            done.await(PRINT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag and falls through to return whatever result[0] holds at
            // that moment.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            Log.e(TAG, "Print error: " + jobId, e);
            return new SimplePrintJobHandler.PrintResult(false, "Print error: " + e.getMessage());
        }
        return result[0];
    }
}
