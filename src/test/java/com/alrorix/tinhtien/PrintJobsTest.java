/*
 * Runs print jobs end to end: each test writes a pending job into printJobsV2 under a restaurant
 * and starts PrinterForegroundService. It then polls Firestore until the job is deleted or marked
 * failed, and checks the bytes a LanPrinter received. setUp stores the test's restaurant id in
 * AtposPrefs and points the bill printer at the LanPrinter through printer_settings. Any settings
 * a test adds must be committed before startService. A job under another restaurant acts as a
 * control that must stay untouched.
 */
package com.alrorix.tinhtien;

import static com.alrorix.tinhtien.TestSupport.await;
import static com.alrorix.tinhtien.TestSupport.closedPort;
import static com.alrorix.tinhtien.TestSupport.halfBlackPng;
import static com.alrorix.tinhtien.TestSupport.indexOf;
import static com.alrorix.tinhtien.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lanprinter.LanPrinter;

/** Print jobs from Firestore through PrinterForegroundService, SimplePrintJobHandler and the printers. */
@RunWith(RobolectricTestRunner.class)
public class PrintJobsTest {
    /**
     * A fresh random id per test instance keeps each test's jobs apart from jobs that other tests
     * leave in the same Firestore.
     */
    private final String restaurantId = "r-" + UUID.randomUUID();
    private final FirebaseFirestore db = FirebaseFirestore.getInstance();
    private LanPrinter printer;
    private SharedPreferences settings;
    private ServiceController<PrinterForegroundService> service;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("AtposPrefs", Context.MODE_PRIVATE).edit()
                .putString("restaurantId", restaurantId).commit();
        printer = new LanPrinter(0, null);
        settings = context.getSharedPreferences("printer_settings", Context.MODE_PRIVATE);
        settings.edit().putString("billIP", "127.0.0.1").putInt("billPort", printer.getPort()).commit();
    }

    @After
    public void tearDown() throws Exception {
        // service stays null in a test that never calls startService, so destroy is skipped there.
        // The service is destroyed before the printer it writes to is closed.
        if (service != null) {
            service.destroy();
        }
        printer.close();
    }

    /**
     * extra is applied after the defaults, so it can add fields or override them. Awaiting the
     * write ensures the job exists before the service starts.
     */
    private DocumentReference job(String restaurant, String id, String type, Map<String, Object> extra) throws Exception {
        Map<String, Object> data = new HashMap<>();
        data.put("status", "pending");
        data.put("type", type);
        data.put("imageBase64", halfBlackPng(16, 4));
        data.put("createdAt", Timestamp.now());
        data.putAll(extra);
        DocumentReference ref = db.collection("restaurants").document(restaurant)
                .collection("printJobsV2").document(id);
        await(ref.set(data));
        return ref;
    }

    private void startService() {
        service = Robolectric.buildService(PrinterForegroundService.class).create().startCommand(0, 1);
    }

    private DocumentSnapshot read(DocumentReference ref) throws Exception {
        return await(ref.get());
    }

    /** Waits until the job has that status, or "deleted" for a job that is gone. */
    private void waitForStatus(DocumentReference ref, String status, long timeoutMs) throws Exception {
        // A failed read becomes an AssertionError, an unchecked error, so it leaves the condition
        // instead of counting as a status that has not arrived yet.
        waitFor("job " + status, timeoutMs, () -> {
            try {
                DocumentSnapshot job = read(ref);
                return status.equals(job.exists() ? job.getString("status") : "deleted");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void billJobIsClaimedPrintedAsRasterAndDeleted() throws Exception {
        DocumentReference ref = job(restaurantId, "bill-1", "bill", new HashMap<>());
        startService();

        waitForStatus(ref, "deleted", 20000);
        byte[] sent = printer.received();
        // GS v 0, m=0, 2 bytes a row, 4 rows: two black rows then two white rows
        int raster = indexOf(sent, new byte[] {0x1D, 'v', '0', 0, 2, 0, 4, 0});
        assertTrue(raster >= 0);
        // raster + 8 skips the eight header bytes. At 2 bytes a row for 4 rows there are 8 data
        // bytes: 0xFF, which is -1 as a Java byte, for each black byte, and 0 for each white one.
        assertArrayEquals(new byte[] {-1, -1, -1, -1, 0, 0, 0, 0}, Arrays.copyOfRange(sent, raster + 8, raster + 16));
        // cut after the image (GS V 1), then status queries
        assertTrue(indexOf(sent, new byte[] {0x1D, 0x56, 0x01}) > raster);
        // Both checks only require the bytes to appear somewhere after the raster starts; they fix
        // no order between the cut and the status query.
        assertTrue(indexOf(sent, new byte[] {0x10, 0x04, 0x01}) > raster);
    }

    @Test
    public void kitchenJobWithNoPrinterListeningIsMarkedFailed() throws Exception {
        // The kitchen printer gets the port from closedPort, so the connection fails while the
        // LanPrinter stays idle.
        settings.edit().putString("kitchenIP", "127.0.0.1").putInt("kitchenPort", closedPort()).commit();
        DocumentReference ref = job(restaurantId, "kitchen-1", "kitchen", new HashMap<>());
        startService();

        waitForStatus(ref, "failed", 20000);
        DocumentSnapshot failed = read(ref);
        // One failed attempt leaves retryCount at 1 and a lastError naming the connection failure.
        assertEquals(Long.valueOf(1), failed.getLong("retryCount"));
        assertTrue(failed.getString("lastError").startsWith("Connection failed"));
        assertEquals(0, printer.received().length);
    }

    @Test
    public void labelJobPrintsOneTsplLabelPerItemCopy() throws Exception {
        settings.edit().putBoolean("labelEnabled", true).putString("labelIP", "127.0.0.1")
                .putInt("labelPort", printer.getPort()).commit();
        List<Map<String, Object>> items = new ArrayList<>();
        // Quantities 2 and 1 should give three labels, the same count that totalLabels carries.
        items.add(item("Trà sữa", 2));
        items.add(item("Cà phê", 1));
        Map<String, Object> metadata = new HashMap<>();
        metadata.put("items", items);
        metadata.put("totalLabels", 3);
        DocumentReference ref = job(restaurantId, "label-1", "label", Map.of("metadata", metadata));
        startService();

        waitForStatus(ref, "deleted", 30000);
        // ISO-8859-1 maps each byte to exactly one char, so the binary bitmap survives the
        // conversion and string positions equal byte positions in the received data.
        String tspl = new String(printer.received(), StandardCharsets.ISO_8859_1);
        assertTrue(tspl.startsWith("CLS\r\nSIZE 50 mm, 30 mm\r\n"));
        // split with limit -1 keeps trailing empty strings, so n occurrences give n + 1 parts and
        // the subtraction counts them. Each of the 3 copies has its own BITMAP and PRINT.
        assertEquals(3, tspl.split("PRINT 1,1\r\n", -1).length - 1);
        assertEquals(3, tspl.split("BITMAP 12,12,47,216,0,", -1).length - 1);
    }

    @Test
    public void labelJobWithoutItemsPrintsItsImage() throws Exception {
        settings.edit().putBoolean("labelEnabled", true).putString("labelIP", "127.0.0.1")
                .putInt("labelPort", printer.getPort()).commit();
        DocumentReference ref = job(restaurantId, "label-2", "label", new HashMap<>());
        startService();

        waitForStatus(ref, "deleted", 20000);
        byte[] sent = printer.received();
        String tspl = new String(sent, StandardCharsets.ISO_8859_1);
        // 16x4 scaled to the 376-dot print area: 47 bytes by 94 rows, light pixels as 1
        int bitmap = tspl.indexOf("BITMAP 12,12,47,94,0,") + "BITMAP 12,12,47,94,0,".length();
        // The top rows are black, so the first byte is 0. The bottom rows are white, so the last
        // byte, 47 * 94 - 1 bytes on, has every bit set and reads as -1.
        assertEquals(0, sent[bitmap]);
        assertEquals(-1, sent[bitmap + 47 * 94 - 1]);
        assertTrue(tspl.endsWith("PRINT 1,1\r\n"));
    }

    private static Map<String, Object> item(String name, int quantity) {
        Map<String, Object> item = new HashMap<>();
        item.put("name", name);
        item.put("quantity", quantity);
        return item;
    }

    @Test
    public void jobForDisabledPrinterFailsAndOtherRestaurantsJobIsLeftAlone() throws Exception {
        settings.edit().putBoolean("billEnabled", false).commit();
        // The other restaurant's job must stay pending with no claimedBy field, which shows the
        // service claims only its own restaurant's jobs. The job for the disabled bill printer
        // fails with that reason and sends no bytes.
        DocumentReference other = job("other-" + restaurantId, "bill-other", "bill", new HashMap<>());
        DocumentReference ref = job(restaurantId, "bill-off", "bill", new HashMap<>());
        startService();

        waitForStatus(ref, "failed", 20000);
        assertEquals("Printer disabled: bill", read(ref).getString("lastError"));
        assertEquals("pending", read(other).getString("status"));
        assertFalse(read(other).contains("claimedBy"));
        assertEquals(0, printer.received().length);
    }
}
