/*
 * Checks two queues that read the same printJobsV2 collection. SequentialPrintQueue is handed jobs
 * through enqueue and a processor that returns a PrintResult. FirestoreQueueManager finds its
 * restaurant's pending jobs itself and reports through a callback. Each test records the jobs its
 * processor sees in processed, waits for the expected count, and stops the queue in finally so it
 * halts even when an assertion fails.
 */
package com.alrorix.tinhtien;

import static com.alrorix.tinhtien.TestSupport.await;
import static com.alrorix.tinhtien.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** The queues beside SimplePrintJobHandler: which Firestore jobs they take and print. */
@RunWith(RobolectricTestRunner.class)
public class PrintQueuesTest {
    private final String restaurantId = "r-" + UUID.randomUUID();
    private final CollectionReference jobs = FirebaseFirestore.getInstance()
            .collection("restaurants").document(restaurantId).collection("printJobsV2");
    /**
     * It is synchronized because the processor adds to it while the test's wait condition reads
     * it.
     */
    private final List<String> processed = Collections.synchronizedList(new ArrayList<>());

    /**
     * createdAt is set ageSeconds in the past, so a job with a larger age is older. key and value
     * add one field; a null value is stored as an explicit null field.
     */
    private void job(String id, long ageSeconds, String key, Object value) throws Exception {
        Map<String, Object> data = new HashMap<>();
        data.put("status", "pending");
        data.put("type", "bill");
        data.put("createdAt", new Timestamp(Timestamp.now().getSeconds() - ageSeconds, 0));
        data.put(key, value);
        await(jobs.document(id).set(data));
    }

    @Test
    public void sequentialQueueLeavesAJobAnotherDeviceIsPrinting() throws Exception {
        // "theirs" is claimed by device-1 and already printing. The queue runs as device-2, so it
        // must skip that job, print only "mine", and leave the claim as it was.
        job("theirs", 20, "claimedBy", "device-1");
        await(jobs.document("theirs").update("status", "printing"));
        job("mine", 10, "claimedBy", null);
        SequentialPrintQueue queue = SequentialPrintQueue.getInstance();
        queue.initialize(restaurantId, "device-2", (id, data) -> {
            processed.add(id);
            return new SequentialPrintQueue.PrintResult("completed", null);
        });
        try {
            queue.enqueue("theirs", new PrintJobListener.PrintJobData("theirs"));
            queue.enqueue("mine", new PrintJobListener.PrintJobData("mine"));

            waitFor("mine printed", 20000, () -> !processed.isEmpty());
            assertEquals(List.of("mine"), processed);
            assertEquals("device-1", await(jobs.document("theirs").get()).getString("claimedBy"));
        } finally {
            queue.stop();
        }
    }

    @Test
    public void firestoreQueueTakesAJobWithNullDataAndGoesOn() throws Exception {
        // A null data field must reach the processor, print as "null" and not stop the queue
        // before "next", whose map prints as {table=5}. The older job is expected first.
        job("no-data", 20, "data", null);
        job("next", 10, "data", Map.of("table", "5"));
        FirestoreQueueManager manager = FirestoreQueueManager.getInstance(restaurantId);
        manager.setProcessor((job, callback) -> {
            processed.add(job.jobId + ":" + job.dataJson);
            callback.onSuccess(job.jobId);
        });
        try {
            waitFor("both printed", 20000, () -> processed.size() == 2);
            assertEquals(List.of("no-data:null", "next:{table=5}"), processed);
        } finally {
            manager.stop();
        }
    }
}
