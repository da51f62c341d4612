/*
 * Calls PrinterService directly and turns each PrintCallback into a "success: message" string in a
 * blocking queue, so results are read in the order they arrived. Over LAN it prints a small raster
 * to a LanPrinter whose status bits the test sets. The other cases give print inputs that it must
 * refuse.
 */
package com.alrorix.tinhtien;

import static com.alrorix.tinhtien.TestSupport.halfBlackPng;
import static com.alrorix.tinhtien.TestSupport.indexOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import lanprinter.LanPrinter;

/** PrinterService's status rules and the cases in which it refuses to print. */
@RunWith(RobolectricTestRunner.class)
public class PrinterServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final PrinterService service = new PrinterService(app, null);
    /**
     * Ten slots are more than any test fills; add would throw on a full queue.
     */
    private final BlockingQueue<String> results = new ArrayBlockingQueue<>(10);
    private final PrinterService.PrintCallback callback = (success, message) -> results.add(success + ": " + message);
    private LanPrinter printer;

    @Before
    public void setUp() throws Exception {
        printer = new LanPrinter(0, null);
    }

    @After
    public void tearDown() throws Exception {
        printer.close();
    }

    private String lanPrint(boolean shouldCut) throws InterruptedException {
        service.printImageRaster("127.0.0.1", printer.getPort(), halfBlackPng(16, 4), shouldCut, callback);
        // poll returns null if no result comes within 20 seconds, and that null then fails the
        // comparison.
        return results.poll(20, TimeUnit.SECONDS);
    }

    @Test
    public void printerStatusDecidesTheResult() throws Exception {
        // Adding 0x20 to READY reports paper out and adding 0x40 reports a mechanical error; both
        // fail the print with that text.
        printer.status = LanPrinter.READY | 0x20;
        assertEquals("false: Printer error: Paper out", lanPrint(true));
        printer.status = LanPrinter.READY | 0x40;
        assertEquals("false: Printer error: Printer error (mechanical)", lanPrint(true));

        // paper near end (0x04 clear) is only a warning; without a cut no GS V is sent
        printer.status = LanPrinter.READY & ~0x04;
        // The LanPrinter keeps the bytes of earlier prints, so only those past before belong to
        // this print.
        int before = printer.received().length;
        assertEquals("true: In thanh cong qua LAN!", lanPrint(false));
        byte[] sent = printer.received();
        byte[] last = java.util.Arrays.copyOfRange(sent, before, sent.length);
        assertTrue(indexOf(last, new byte[] {0x1D, 'v', '0'}) >= 0);
        assertEquals(-1, indexOf(last, new byte[] {0x1D, 0x56}));
    }

    @Test
    public void printRefusesWhatItCannotPrint() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        SharedPreferences settings = app.getSharedPreferences("printer_settings", Context.MODE_PRIVATE);
        settings.edit().putString("kioskConnectionType", "Bluetooth").commit();

        // poll without a timeout returns at once, so these three refusals must reach the callback
        // before print returns. The second call differs from the first only by its image, so the
        // image check comes before the IP check.
        service.print(new JSONObject().put("type", "bill"), callback);
        assertEquals("false: No image data in order", results.poll());
        service.print(new JSONObject().put("type", "bill").put("imageBase64", halfBlackPng(8, 2)), callback);
        assertEquals("false: Printer IP not configured", results.poll());
        service.print(new JSONObject().put("type", "kiosk").put("imageBase64", halfBlackPng(8, 2)), callback);
        assertEquals("false: Bluetooth address not configured", results.poll());

        settings.edit().putString("kioskBluetoothAddress", "00:11:22:33:44:55").commit();
        // With an address stored, an imageBase64 value the converter cannot use fails at the
        // conversion step. That result is awaited for up to five seconds.
        service.print(new JSONObject().put("type", "kiosk").put("imageBase64", "bm90IGFuIGltYWdl"), callback);
        assertEquals("false: Failed to convert image to ESC/POS format", results.poll(5, TimeUnit.SECONDS));
    }
}
