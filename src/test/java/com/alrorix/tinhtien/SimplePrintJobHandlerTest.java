/*
 * Starts a SimplePrintJobHandler on one restaurant's printJobsV2 collection in the shared
 * in-memory Firestore, then polls the store to see what the handler leaves behind. Each test first
 * seeds jobs through job(), which dates createdAt a set number of seconds back, and then builds
 * the handler with a processor lambda and starts it. tearDown stops the handler after each test.
 * The asserts check three things: pending jobs reach the processor oldest first and are deleted
 * after success; a thrown error leaves the job failed with its message and a retry count; and a
 * claim slowed past the handler's wait is still printed once.
 */
package com.alrorix.tinhtien;

import static com.alrorix.tinhtien.TestSupport.await;
import static com.alrorix.tinhtien.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.HashMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

/** SimplePrintJobHandler's rules: which job is taken, how its data is read, what a failure leaves. */
@RunWith(RobolectricTestRunner.class)
public class SimplePrintJobHandlerTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own restaurant id and its
     * own jobs in the one store that all tests share and never clear.
     */
    private final String restaurantId = "r-" + UUID.randomUUID();
    private final CollectionReference jobs = FirebaseFirestore.getInstance()
            .collection("restaurants").document(restaurantId).collection("printJobsV2");
    /**
     * Synchronized because the processor callback that fills it and the asserts that read it may
     * run on different threads.
     */
    private final List<String> processed = Collections.synchronizedList(new ArrayList<>());
    private SimplePrintJobHandler handler;

    @After
    public void tearDown() {
        handler.stop();
    }

    private void job(String id, String status, String type, long ageSeconds) throws Exception {
        Map<String, Object> data = new HashMap<>();
        data.put("status", status);
        data.put("type", type);
        // createdAt is now minus ageSeconds, so a larger age means an older job: ages 10, 60 and
        // 120 rank taken, early, late from oldest to newest.
        data.put("createdAt", new Timestamp(Timestamp.now().getSeconds() - ageSeconds, 0));
        // await idles the main looper until the write completes, so every seeded job is in the
        // store before the handler starts.
        await(jobs.document(id).set(data));
    }

    private DocumentSnapshot read(String id) {
        try {
            // await can throw InterruptedException, which the BooleanSupplier lambdas given to
            // waitFor can't pass on, so it is rethrown as an AssertionError.
            return await(jobs.document(id).get());
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void takesPendingJobsOldestFirstWithTheirCutDefaults() throws Exception {
        job("late", "pending", "bill", 10);
        job("early", "pending", "label", 60);
        // Already printing, so the handler must not take it; its status is checked as unchanged at
        // the end.
        job("taken", "printing", "bill", 120);
        // The processor records id, type and shouldCut and reports success, after which each job
        // is expected to be deleted.
        handler = new SimplePrintJobHandler(restaurantId, "device-1", (id, data) -> {
            processed.add(id + ":" + data.type + ":" + data.shouldCut);
            return new SimplePrintJobHandler.PrintResult(true, null);
        }, null);
        handler.start();

        waitFor("both jobs deleted", 15000, () -> !read("late").exists() && !read("early").exists());
        // The order shows oldest first: early (60 s old) comes before late (10 s). Neither job
        // sets shouldCut, yet it comes out false for the label job and true for the bill job.
        assertEquals(List.of("early:label:false", "late:bill:true"), processed);
        assertEquals("printing", read("taken").getString("status"));
    }

    @Test
    public void processorErrorMarksTheJobFailed() throws Exception {
        job("broken", "pending", "kitchen", 5);
        handler = new SimplePrintJobHandler(restaurantId, "device-1", (id, data) -> {
            // Every call throws, so this job can never succeed.
            throw new IllegalStateException("boom");
        }, null);
        handler.start();

        waitFor("job failed", 15000, () -> "failed".equals(read("broken").getString("status")));
        // The exception's message is kept behind a prefix, and one failed attempt leaves
        // retryCount at 1.
        assertEquals("Processing error: boom", read("broken").getString("lastError"));
        assertEquals(Long.valueOf(1), read("broken").getLong("retryCount"));
    }

    @Test
    public void claimThatCommitsAfterItsWaitIsStillPrinted() throws Exception {
        job("slow", "pending", "bill", 5);
        handler = new SimplePrintJobHandler(restaurantId, "device-1", (id, data) -> {
            processed.add(id);
            return new SimplePrintJobHandler.PrintResult(true, null);
        }, message -> {
            // a slow network: the store answers the claim only after 6 s, past the 5 s wait
            if (message.startsWith("📋 Found job")) {
                // The store runs its operations one at a time on a single thread, so this
                // transaction holds the store for 6 s and delays the handler's claim, which queues
                // behind it.
                FirebaseFirestore.getInstance().runTransaction(transaction -> {
                    LockSupport.parkNanos(TimeUnit.SECONDS.toNanos(6));
                    return null;
                });
            }
        });
        handler.start();

        // The 20 s limit leaves room for the 6 s stall plus the printing itself.
        waitFor("late claim printed", 20000, () -> !processed.isEmpty());
        waitFor("job deleted", 5000, () -> !read("slow").exists());
        // Exactly one entry: the late claim is printed once, neither dropped nor repeated.
        assertEquals(List.of("slow"), processed);
    }
}
