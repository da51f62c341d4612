/*
 * Checks MainActivity under Robolectric: the redirect to LoginActivity when no restaurant is
 * stored, printer targets read from printer_settings and their reload on broadcast, log lines from
 * the three broadcasts and from the service's job handler, and the intents and toasts behind its
 * buttons. open stores restaurant id r-main first so the screen passes its login check, and views
 * binds to the inflated layout so tests use the activity's own widgets.
 */
package com.alrorix.tinhtien;

import static com.alrorix.tinhtien.TestSupport.waitFor;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.alrorix.tinhtien.databinding.ActivityMainBinding;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The launcher: login gate, printers shown, broadcasts and handler log in textLog, its buttons. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;
    private SharedPreferences settings;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        settings = app.getSharedPreferences("printer_settings", Context.MODE_PRIVATE);
    }

    private MainActivity open() {
        // commit writes synchronously, so the id is there when onCreate reads it.
        app.getSharedPreferences("AtposPrefs", Context.MODE_PRIVATE).edit().putString("restaurantId", "r-main").commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static ActivityMainBinding views(MainActivity activity) {
        return ActivityMainBinding.bind(((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
    }

    @Test
    public void withoutRestaurantOpensLogin() {
        // Built without open, so no restaurantId is stored and onCreate takes the login branch.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void showsVersionAndPrintersAndReloadsThemOnBroadcast() {
        // Bill has only an IP and so counts as LAN; kitchen is set to Bluetooth, so its address is
        // shown instead of any IP.
        settings.edit().putString("billIP", "127.0.0.1")
                .putString("kitchenConnectionType", "Bluetooth").putString("kitchenBluetoothAddress", "00:11:22:33:44:55")
                .commit();
        ActivityMainBinding views = views(open());

        assertTrue(views.textVersion.getText().toString().contains("1.0"));
        assertEquals("127.0.0.1", views.textBillIP.getText().toString());
        assertEquals("00:11:22:33:44:55", views.textKitchenIP.getText().toString());
        // Label has no keys yet, so it shows the not-configured text.
        assertEquals("Chưa cấu hình", views.textLabelIP.getText().toString());

        settings.edit().putString("labelIP", "127.0.0.9").commit();
        // setPackage keeps the broadcast inside the app; idling the main looper delivers it to the
        // receiver, which rereads labelIP.
        app.sendBroadcast(new Intent("com.alrorix.tinhtien.RELOAD_CONFIG").setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("127.0.0.9", views.textLabelIP.getText().toString());
    }

    @Test
    public void pushBroadcastsAndJobHandlerLogShowInTextLog() throws Exception {
        ActivityMainBinding views = views(open());

        app.sendBroadcast(new Intent("com.alrorix.tinhtien.FCM_PRINT_JOB").putExtra("jobId", "job-42"));
        app.sendBroadcast(new Intent("com.alrorix.tinhtien.FCM_PRINT_ERROR").putExtra("jobId", "job-43")
                .putExtra("errorMessage", "Paper out").putExtra("tableName", "Bàn 5").putExtra("orderCode", "HD001"));
        shadowOf(Looper.getMainLooper()).idle();
        String log = views.textLog.getText().toString();
        assertTrue(log.contains("job-42"));
        // Matches the line the receiver builds from the four error extras.
        assertTrue(log.contains("job-43: Paper out (bàn Bàn 5, đơn HD001)"));

        // the service the screen started, built as Android would, logs through the screen
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PrinterForegroundService.class.getName(), started.getComponent().getClassName());
        ServiceController<PrinterForegroundService> service =
                Robolectric.buildService(PrinterForegroundService.class, started).create().startCommand(0, 1);
        try {
            // Handler started arrives through the logListener that MainActivity set, so seeing it
            // shows the service's log path reaches textLog; destroy stops the handler even if the
            // wait fails.
            waitFor("handler log", 5000, () -> views.textLog.getText().toString().contains("Handler started"));
        } finally {
            service.destroy();
        }
    }

    @Test
    public void buttonsOpenSettingsForTestPrintAndLogout() {
        MainActivity activity = open();
        ActivityMainBinding views = views(activity);

        views.btnKitchenSettings.performClick();
        Intent settingsIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settingsIntent.getComponent().getClassName());
        // Settings buttons pass no action, so the extra reads back as null.
        assertEquals(null, settingsIntent.getStringExtra("action"));
        views.btnTestLabelPrint.performClick();
        assertEquals("label", shadowOf(activity).getNextStartedActivity().getStringExtra("action"));
        views.btnLogout.performClick();
        assertEquals("logout", shadowOf(activity).getNextStartedActivity().getStringExtra("action"));
    }

    @Test
    public void permissionsButtonAsksForWhatIsMissingOnly() {
        MainActivity activity = open();
        ActivityMainBinding views = views(activity);
        String[] both = {Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS};

        views.btnPermissions.performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Expecting both permissions assumes an API level of 33 or higher, where both version
        // checks add one.
        assertArrayEquals(both, request.requestedPermissions);
        shadowOf(app).grantPermissions(both);
        // The result is delivered by hand, as no dialog answers the request; both granted gives
        // the granted toast.
        activity.onRequestPermissionsResult(request.requestCode, both, new int[] {PERMISSION_GRANTED, PERMISSION_GRANTED});
        assertEquals("✅ Đã cấp quyền", ShadowToast.getTextOfLatestToast());

        views.btnPermissions.performClick();
        // After the grants nothing is missing, so no new request is made and the earlier one is
        // still the last.
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
        assertEquals("✅ Ứng dụng đã có đủ quyền", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void copyLogPutsTheLogOnTheClipboard() {
        ActivityMainBinding views = views(open());
        app.sendBroadcast(new Intent("com.alrorix.tinhtien.FCM_PRINT_JOB").putExtra("jobId", "job-44"));
        shadowOf(Looper.getMainLooper()).idle();

        views.btnCopyLog.performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied.contains("job-44"));
        // The clipboard holds the whole log, not only the matching line.
        assertEquals(views.textLog.getText().toString(), copied);
        assertEquals("📋 Đã sao chép nhật ký", ShadowToast.getTextOfLatestToast());
    }
}
