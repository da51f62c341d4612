/*
 * Acts as the home screen once a restaurant id is stored, and sends the user to LoginActivity
 * otherwise. It shows where each of the four printer types points, read from printer_settings, and
 * keeps a running log fed by three in-app broadcasts and by the print job handler through
 * PrinterForegroundService's static logListener, which it sets before starting that service. Its
 * buttons pass settings, test prints and logout to SettingsActivity through one action extra. The
 * receiver and listener are set up only after the login check passes, and onDestroy undoes both
 * under the same condition.
 */
package com.alrorix.tinhtien;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alrorix.tinhtien.databinding.ActivityMainBinding;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Màn hình chính: máy in đã cấu hình, nhật ký in. Khởi động PrinterForegroundService và nhận
 * các broadcast RELOAD_CONFIG, FCM_PRINT_JOB, FCM_PRINT_ERROR.
 */
public class MainActivity extends AppCompatActivity {
    private static final String TAG = "MainActivity";
    /**
     * Broadcast actions the senders must use verbatim; all three are registered together in
     * onCreate.
     */
    private static final String ACTION_RELOAD_CONFIG = "com.alrorix.tinhtien.RELOAD_CONFIG";
    private static final String ACTION_FCM_PRINT_JOB = "com.alrorix.tinhtien.FCM_PRINT_JOB";
    private static final String ACTION_FCM_PRINT_ERROR = "com.alrorix.tinhtien.FCM_PRINT_ERROR";
    /**
     * Matched in onRequestPermissionsResult so results of other requests are ignored.
     */
    private static final int REQUEST_PERMISSIONS = 1;

    private ActivityMainBinding binding;

    /**
     * Runs on the main thread, so showPrinters can touch views directly; an action outside the
     * three known ones is ignored.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_RELOAD_CONFIG.equals(intent.getAction())) {
                showPrinters();
                appendLog("⚙️ Đã tải lại cấu hình máy in");
            } else if (ACTION_FCM_PRINT_JOB.equals(intent.getAction())) {
                appendLog("📨 Lệnh in mới: " + intent.getStringExtra("jobId"));
            } else if (ACTION_FCM_PRINT_ERROR.equals(intent.getAction())) {
                // Missing extras show as the text null; for example jobId job-43, errorMessage
                // Paper out, tableName Bàn 5 and orderCode HD001 log Lỗi in job-43: Paper out (bàn
                // Bàn 5, đơn HD001).
                appendLog("🚨 Lỗi in " + intent.getStringExtra("jobId") + ": " + intent.getStringExtra("errorMessage")
                        + " (bàn " + intent.getStringExtra("tableName") + ", đơn " + intent.getStringExtra("orderCode") + ")");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Chưa đăng nhập: chuyển sang LoginActivity
        String restaurantId = getSharedPreferences("AtposPrefs", MODE_PRIVATE).getString("restaurantId", null);
        // Returns before the binding is inflated, so binding stays null, which onDestroy uses to
        // tell that nothing was registered.
        if (TextUtils.isEmpty(restaurantId)) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }

        binding = ActivityMainBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        try {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            binding.textVersion.setText("Phiên bản " + version + " · Nhà hàng: " + restaurantId);
        } catch (Exception e) {
            Log.e(TAG, "Cannot read version", e);
        }
        showPrinters();

        // The four settings buttons all open SettingsActivity with no action; the test buttons
        // pass the printer type that printer_settings uses as its key prefix.
        binding.btnBillSettings.setOnClickListener(v -> openSettings(null));
        binding.btnKitchenSettings.setOnClickListener(v -> openSettings(null));
        binding.btnLabelSettings.setOnClickListener(v -> openSettings(null));
        binding.btnKioskSettings.setOnClickListener(v -> openSettings(null));
        binding.btnTestBillPrint.setOnClickListener(v -> openSettings("bill"));
        binding.btnTestKitchenPrint.setOnClickListener(v -> openSettings("kitchen"));
        binding.btnTestLabelPrint.setOnClickListener(v -> openSettings("label"));
        binding.btnTestKioskPrint.setOnClickListener(v -> openSettings("kiosk"));
        binding.btnLogout.setOnClickListener(v -> openSettings("logout"));
        binding.btnPermissions.setOnClickListener(v -> requestMissingPermissions());
        binding.btnCopyLog.setOnClickListener(v -> copyLog());

        IntentFilter filter = new IntentFilter(ACTION_RELOAD_CONFIG);
        filter.addAction(ACTION_FCM_PRINT_JOB);
        filter.addAction(ACTION_FCM_PRINT_ERROR);
        // On Android 13 and later the receiver is registered as not exported, so only broadcasts
        // from this app reach it; older versions use the plain overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }

        // Log của job handler hiện trên màn hình khi màn hình đang mở
        PrinterForegroundService.logListener = this::appendLog;
        // On Android 8 and later a service started this way must call startForeground soon after,
        // which PrinterForegroundService does in its onCreate.
        ContextCompat.startForegroundService(this, new Intent(this, PrinterForegroundService.class));
    }

    @Override
    protected void onDestroy() {
        // binding is null only when onCreate left early for the login screen; unregistering a
        // receiver that was never registered would throw.
        if (binding != null) {
            unregisterReceiver(receiver);
            PrinterForegroundService.logListener = null;
        }
        super.onDestroy();
    }

    // action: loại máy in để in thử, "logout", hoặc null (chỉ mở cài đặt)
    private void openSettings(String action) {
        startActivity(new Intent(this, SettingsActivity.class).putExtra("action", action));
    }

    // Quyền runtime mà manifest khai báo: BLUETOOTH_CONNECT (Android 12+), POST_NOTIFICATIONS (Android 13+)
    private void requestMissingPermissions() {
        // Each version check adds a permission only where it is a runtime permission, and the list
        // is then cut to those not yet granted, so an older device or one with both granted gets
        // the toast and no request.
        List<String> missing = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            missing.add(Manifest.permission.BLUETOOTH_CONNECT);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            missing.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        missing.removeIf(permission -> ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED);
        if (missing.isEmpty()) {
            Toast.makeText(this, R.string.bt_permission_ok, Toast.LENGTH_SHORT).show();
        } else {
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), REQUEST_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_PERMISSIONS) {
            return;
        }
        // Starts false for an empty result array, as when the request is cancelled, then ANDs
        // every result; for example GRANTED then DENIED gives false and the denied toast.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        Toast.makeText(this, granted ? R.string.bt_permission_granted : R.string.bt_permission_denied, Toast.LENGTH_SHORT).show();
    }

    private void copyLog() {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // Copies the whole visible log, with the activity_log string as the clip label.
        clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.activity_log), binding.textLog.getText()));
        Toast.makeText(this, R.string.log_copied_toast, Toast.LENGTH_SHORT).show();
    }

    private void showPrinters() {
        SharedPreferences prefs = getSharedPreferences("printer_settings", MODE_PRIVATE);
        showPrinter(prefs, "bill", binding.textBillIP);
        showPrinter(prefs, "kitchen", binding.textKitchenIP);
        showPrinter(prefs, "label", binding.textLabelIP);
        showPrinter(prefs, "kiosk", binding.textKioskIP);
    }

    private void showPrinter(SharedPreferences prefs, String type, TextView view) {
        // Only the exact value Bluetooth picks the address, and a missing type counts as LAN; for
        // example kitchenConnectionType Bluetooth shows kitchenBluetoothAddress, while a bill
        // printer with no keys shows the not-configured text.
        String target = "Bluetooth".equals(prefs.getString(type + "ConnectionType", "LAN"))
                ? prefs.getString(type + "BluetoothAddress", "")
                : prefs.getString(type + "IP", "");
        view.setText(TextUtils.isEmpty(target) ? getString(R.string.ip_not_configured) : target);
    }

    private void appendLog(String message) {
        // The time is taken when the line is logged, not when the UI thread gets to it; a new
        // formatter per call avoids sharing a SimpleDateFormat, which is not thread-safe, with
        // other threads calling in through logListener.
        String time = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date());
        // runOnUiThread moves the append to the main thread for callers on other threads and runs
        // it at once when already there.
        runOnUiThread(() -> binding.textLog.append("\n" + time + " " + message));
    }
}
