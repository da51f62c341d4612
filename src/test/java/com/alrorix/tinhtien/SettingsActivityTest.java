/*
 * Opens SettingsActivity through Robolectric with an optional "action" extra and works the screen
 * through its view binding, dialogs and toasts. It checks what lands in printer_settings and
 * AtposPrefs, the intents and broadcasts sent, and the bytes a LanPrinter or a shadow Bluetooth
 * socket received. An action of bill or kiosk starts that printer's test print on opening, and
 * logout opens a confirm dialog. confirm idles the main looper after the click, so work posted by
 * the button runs before the assertions.
 */
package com.alrorix.tinhtien;

import static com.alrorix.tinhtien.TestSupport.closedPort;
import static com.alrorix.tinhtien.TestSupport.indexOf;
import static com.alrorix.tinhtien.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alrorix.tinhtien.databinding.ActivitySettingsBinding;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;

import lanprinter.LanPrinter;

/** The settings screen's jobs, through SettingsActivity as Robolectric builds it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private static final String PRINTER_ADDRESS = "00:11:22:33:44:55";

    private Application app;
    private SharedPreferences settings;
    private LanPrinter printer;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        settings = app.getSharedPreferences("printer_settings", Context.MODE_PRIVATE);
        printer = new LanPrinter(0, null);
    }

    @After
    public void tearDown() throws Exception {
        printer.close();
    }

    private SettingsActivity open(String action) {
        Intent intent = new Intent(app, SettingsActivity.class).putExtra("action", action);
        // setup runs create, start and resume and makes the window visible, so the views can be
        // clicked straight away.
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    private static ActivitySettingsBinding views(Activity activity) {
        // The binding is rebuilt over the first child of the content frame, which is the root the
        // activity set as its view.
        return ActivitySettingsBinding.bind(((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
    }

    private static AlertDialog latestDialog() {
        // Only the most recent dialog is reachable here, so each test reads it right after the
        // step that opens it.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void confirm() {
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String statusOf(ActivitySettingsBinding views) {
        return views.textStatusMessage.getText().toString();
    }

    @Test
    public void openingShowsSavedSettingsAndRadioSwitchesThePanel() {
        // Only the kitchen has saved values; every other control shows the defaults checked below.
        settings.edit().putString("kitchenConnectionType", "Bluetooth")
                .putString("kitchenBluetoothAddress", PRINTER_ADDRESS).commit();
        ActivitySettingsBinding views = views(open(null));

        assertTrue(views.switchBillEnabled.isChecked());
        assertTrue(views.switchKitchenEnabled.isChecked());
        assertFalse(views.switchLabelEnabled.isChecked());
        assertFalse(views.switchKioskEnabled.isChecked());
        assertTrue(views.switchAutoCut.isChecked());
        assertTrue(views.switchPrintBeep.isChecked());
        assertFalse(views.switchAutoOpenCashDrawer.isChecked());
        assertTrue(views.radioBillLAN.isChecked());
        assertEquals(View.VISIBLE, views.layoutBillLAN.getVisibility());
        assertEquals(View.GONE, views.layoutBillBluetooth.getVisibility());
        assertTrue(views.radioKitchenBluetooth.isChecked());
        assertEquals(View.GONE, views.layoutKitchenLAN.getVisibility());
        assertEquals(View.VISIBLE, views.layoutKitchenBluetooth.getVisibility());
        assertTrue(views.textKitchenBluetoothDevice.getText().toString().contains(PRINTER_ADDRESS));

        // Clicking the radio swaps the visible panel at once, before any save.
        views.radioBillBluetooth.performClick();
        assertEquals(View.GONE, views.layoutBillLAN.getVisibility());
        assertEquals(View.VISIBLE, views.layoutBillBluetooth.getVisibility());
    }

    @Test
    public void choosingBluetoothPrinterAsksToEnableBluetoothListsPairedDevicesAndIsSaved() {
        ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
        // Bluetooth starts off, so choosing a printer first asks to turn it on.
        adapter.setEnabled(false);
        SettingsActivity activity = open(null);
        ActivitySettingsBinding views = views(activity);

        views.btnSelectBillBluetooth.performClick();
        assertEquals("Yêu cầu bật Bluetooth", ((TextView) latestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        confirm();
        // Confirming starts ACTION_REQUEST_ENABLE for a result. That result is delivered by hand
        // below, once a paired device exists.
        Intent enable = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());

        adapter.setEnabled(true);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(PRINTER_ADDRESS);
        shadowOf(device).setName("POS-58");
        adapter.setBondedDevices(Collections.singleton(device));
        // RESULT_OK is followed directly by the list of bonded devices, each shown as its name and
        // address on two lines.
        shadowOf(activity).receiveResult(enable, Activity.RESULT_OK, null);
        ListView list = latestDialog().getListView();
        assertEquals("POS-58\n" + PRINTER_ADDRESS, list.getAdapter().getItem(0));
        list.performItemClick(list, 0, 0);
        assertTrue(views.textBillBluetoothDevice.getText().toString().contains(PRINTER_ADDRESS));

        views.radioBillBluetooth.performClick();
        // The kitchen and kiosk panels stay on LAN and get addresses before the save. The save's
        // result is then checked for bill: Bluetooth type, the chosen address and no billIP key.
        views.editKitchenIP.setText("127.0.0.1");
        views.editKioskIP.setText("127.0.0.1");
        views.btnSaveSettings.performClick();
        assertEquals("Bluetooth", settings.getString("billConnectionType", null));
        assertEquals(PRINTER_ADDRESS, settings.getString("billBluetoothAddress", null));
        assertFalse(settings.contains("billIP"));

        adapter.setBondedDevices(Collections.emptySet());
        // With no paired devices, choosing a printer ends in a toast and no list.
        views.btnSelectKitchenBluetooth.performClick();
        assertEquals("Không có thiết bị Bluetooth đã ghép đôi", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveRefusesMissingTargetsThenSavesEveryKeyAndAsksForReload() {
        ActivitySettingsBinding views = views(open(null));

        // The first refusal names the missing bill IP. On Bluetooth with no chosen device it names
        // that instead, and neither attempt writes any key.
        views.btnSaveSettings.performClick();
        assertEquals("Vui lòng nhập địa chỉ IP cho Bill", ShadowToast.getTextOfLatestToast());
        views.radioBillBluetooth.performClick();
        views.btnSaveSettings.performClick();
        assertEquals("Vui lòng chọn máy in Bluetooth cho Bill", ShadowToast.getTextOfLatestToast());
        assertTrue(settings.getAll().isEmpty());

        views.radioBillLAN.performClick();
        // Surrounding spaces are trimmed on save, and ports left blank are stored as 9100.
        views.editBillIP.setText(" 127.0.0.1 ");
        views.editKitchenIP.setText("127.0.0.2");
        views.switchLabelEnabled.setChecked(true);
        views.editLabelIP.setText("127.0.0.3");
        // The kiosk stays switched off, yet its IP is still saved.
        views.editKioskIP.setText("127.0.0.4");
        views.switchAutoCut.setChecked(false);
        views.btnSaveSettings.performClick();

        assertEquals("127.0.0.1", settings.getString("billIP", null));
        assertEquals("LAN", settings.getString("billConnectionType", null));
        assertEquals(9100, settings.getInt("billPort", 0));
        assertTrue(settings.getBoolean("billEnabled", false));
        assertEquals("127.0.0.2", settings.getString("kitchenIP", null));
        assertTrue(settings.getBoolean("labelEnabled", false));
        assertEquals("127.0.0.3", settings.getString("labelIP", null));
        assertEquals(9100, settings.getInt("labelPort", 0));
        assertFalse(settings.getBoolean("kioskEnabled", true));
        assertEquals("127.0.0.4", settings.getString("kioskIP", null));
        assertFalse(settings.getBoolean("autoCut", true));
        assertTrue(settings.getBoolean("printBeep", false));
        assertFalse(settings.getBoolean("autoOpenCashDrawer", true));
        // After the save, the first broadcast is RELOAD_CONFIG limited to the app's own package,
        // and the status line reports success.
        Intent reload = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.alrorix.tinhtien.RELOAD_CONFIG", reload.getAction());
        assertEquals(app.getPackageName(), reload.getPackage());
        assertEquals("✅ Đã lưu cài đặt", statusOf(views));
    }

    @Test
    public void testPrintOverLanSendsRasterAndShowsResult() throws Exception {
        // Bill points at the LanPrinter and kitchen at closedPort, so one test print succeeds and
        // the other gets a connection error.
        settings.edit().putString("billIP", "127.0.0.1").putInt("billPort", printer.getPort())
                .putString("kitchenIP", "127.0.0.1").putInt("kitchenPort", closedPort()).commit();

        // as the main screen's test print button opens it
        ActivitySettingsBinding views = views(open("bill"));
        waitFor("bill result", 20000, () -> statusOf(views).startsWith("✅"));
        assertEquals("✅ In thử Bill thành công!", statusOf(views));
        byte[] sent = printer.received();
        // In this header, 72 bytes a row means 576 dots. Bytes 6 and 7 hold the row count, low
        // byte first.
        int raster = indexOf(sent, new byte[] {0x1D, 'v', '0', 0, 72, 0});
        assertTrue(raster >= 0);
        int rows = (sent[raster + 6] & 0xFF) | (sent[raster + 7] & 0xFF) << 8;
        assertEquals(40 + 30 * 16, rows); // 16 lines of text
        // With 520 rows the image data ends 8 + 72 * 520 = 37448 bytes past the header start. ESC
        // 3 (0x1B 0x33) must follow directly there.
        int afterImage = raster + 8 + 72 * rows;
        assertEquals(0x1B, sent[afterImage]);
        assertEquals(0x33, sent[afterImage + 1]);

        views.btnTestKitchenPrint.performClick();
        // The wait looks for a ❌ status, which the earlier bill success cannot satisfy.
        waitFor("kitchen result", 20000, () -> statusOf(views).startsWith("❌"));
        assertTrue(statusOf(views).startsWith("❌ Lỗi Bếp: Connection failed"));

        views.btnTestKioskPrint.performClick();
        // The kiosk has no IP saved, so the button answers with a toast at once.
        assertEquals("❌ Chưa cấu hình IP cho máy in Kiosk", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void testPrintOfLabelSendsTsplTestLabel() throws Exception {
        settings.edit().putString("labelIP", "127.0.0.1").putInt("labelPort", printer.getPort()).commit();
        ActivitySettingsBinding views = views(open(null));

        views.btnTestLabelPrint.performClick();
        waitFor("label result", 20000, () -> statusOf(views).startsWith("✅"));
        assertEquals("✅ In thử Tem (TSPL) thành công!", statusOf(views));
        // The label test print is TSPL text, read as US-ASCII. It must open with SIZE and GAP,
        // show the printer's IP, and end with a single PRINT.
        String tspl = new String(printer.received(), StandardCharsets.US_ASCII);
        assertTrue(tspl.startsWith("SIZE 50 mm, 30 mm\r\nGAP 3 mm, 0 mm\r\n"));
        assertTrue(tspl.contains("TEXT 52,112,\"2\",0,1,1,\"IP: 127.0.0.1\"\r\n"));
        assertTrue(tspl.endsWith("PRINT 1,1\r\n"));
    }

    @Test
    public void testPrintOverBluetoothSendsRasterThroughRfcommSocket() throws Exception {
        // The kiosk printer uses Bluetooth with the adapter on, which is the path open("kiosk")
        // takes.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        settings.edit().putString("kioskConnectionType", "Bluetooth")
                .putString("kioskBluetoothAddress", PRINTER_ADDRESS).commit();
        // the RFCOMM socket that the shadow device hands out, and a reader for what is written to it
        InputStream sink = shadowOf(ShadowBluetoothDevice.newInstance(PRINTER_ADDRESS)
                .createRfcommSocketToServiceRecord(UUID.randomUUID())).getOutputStreamSink();
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // The reader copies from the sink until read returns 0 or -1, or throws. It writes under a
        // lock on written because the test reads written from its own thread.
        Thread reader = new Thread(() -> {
            byte[] buffer = new byte[4096];
            try {
                for (int n = sink.read(buffer); n > 0; n = sink.read(buffer)) {
                    synchronized (written) {
                        written.write(buffer, 0, n);
                    }
                }
            } catch (Exception e) {
                // the writer closed the socket
            }
        });
        reader.start();
        ActivitySettingsBinding views = views(open("kiosk"));

        waitFor("kiosk result", 20000, () -> statusOf(views).startsWith("✅"));
        assertEquals("✅ In thử Kiosk thành công!", statusOf(views));
        synchronized (written) {
            // The 72-byte-wide raster header is looked for only after the status line reports
            // success.
            assertTrue(indexOf(written.toByteArray(), new byte[] {0x1D, 'v', '0', 0, 72, 0}) >= 0);
        }
    }

    @Test
    public void logoutClearsLoginKeepsPrintersStopsServiceAndOpensLogin() {
        app.getSharedPreferences("AtposPrefs", Context.MODE_PRIVATE).edit().putString("restaurantId", "r1").commit();
        settings.edit().putString("billIP", "127.0.0.1").commit();
        // Logout opens a confirm dialog, and nothing changes until confirm is clicked.
        SettingsActivity activity = open("logout");

        confirm();
        // Logging out empties AtposPrefs but keeps printer_settings. It stops
        // PrinterForegroundService and starts LoginActivity in a new, cleared task while this
        // activity finishes.
        assertTrue(app.getSharedPreferences("AtposPrefs", Context.MODE_PRIVATE).getAll().isEmpty());
        assertEquals("127.0.0.1", settings.getString("billIP", null));
        assertEquals(PrinterForegroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
        assertTrue(activity.isFinishing());
    }
}
