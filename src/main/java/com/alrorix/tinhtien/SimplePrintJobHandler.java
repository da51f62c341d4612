/*
 * Polls a restaurant's printJobsV2 Firestore collection on a background thread and hands each
 * pending job to a caller-supplied PrintJobProcessor. start() launches workerLoop. Each pass of
 * the loop calls findOldestPendingJob, then claims the document with claimJob's transaction,
 * builds a PrintJobData with parseJobData and runs the processor. The job is then deleted on
 * success or marked failed. Static state guarded by INSTANCE_LOCK lets starting one handler stop
 * the previously registered one and wait up to 5 seconds for its worker. Firestore reads block the
 * worker through Tasks.await, and stop() clears the running flag and interrupts that thread.
 */
package com.alrorix.tinhtien;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 🎯 SIMPLE PRINT JOB HANDLER
 *
 * Architecture:
 * - Pull-based polling (không dùng Firebase Listener)
 * - Single query interval: 2 seconds
 * - Process one job at a time
 * - Status flow: pending → printing → deleted (success) / failed
 *
 * Flow:
 * 1. Query Firebase every 2s for pending jobs
 * 2. If found → claim job in a transaction (update status to "printing")
 * 3. Process printing
 * 4. Delete the job on success, or mark it "failed"
 * 5. Repeat
 */
public class SimplePrintJobHandler {

    private static final String TAG = "SimplePrintJobHandler";
    /**
     * Window used by log(): a message identical to the previous printed one is dropped if it
     * arrives within 100 ms. For example, a message logged at 1000 ms is dropped again at 1050 ms
     * but goes through at 1100 ms, because 100 is not less than 100.
     */
    private static final long LOG_DEDUP_INTERVAL_MS = 100;

    // ========== SINGLETON ENFORCEMENT ==========
    private static final Object INSTANCE_LOCK = new Object();
    /**
     * Process-wide registration, read and written only under INSTANCE_LOCK; start() sets it, and
     * it is cleared only when the registered instance itself stops.
     */
    private static SimplePrintJobHandler activeInstance = null;
    /**
     * Lets start() on another instance join the previous worker; it is cleared together with
     * activeInstance.
     */
    private static Thread activeWorkerThread = null; // ⭐ Track worker thread globally

    /**
     * Check if any handler instance is active
     */
    public static boolean isAnyHandlerActive() {
        synchronized (INSTANCE_LOCK) {
            // Returns false when nothing is registered; the flag is read under the same lock that
            // start() and stop() hold while changing it.
            return activeInstance != null && activeInstance.isRunning.get();
        }
    }

    /**
     * Force stop active handler (for cleanup)
     */
    public static void stopActiveHandler() {
        synchronized (INSTANCE_LOCK) {
            if (activeInstance != null) {
                Log.d(TAG, "🛑 Force stopping active handler instance");
                // stop() takes INSTANCE_LOCK again, which is fine because Java monitors are
                // reentrant; it also clears activeInstance before returning.
                activeInstance.stop();
            }
        }
    }

    // ========== INSTANCE FIELDS ==========
    private String restaurantId;
    /**
     * Written into the job document as claimedBy when claimJob wins the transaction.
     */
    private String deviceId;
    /**
     * Shared by every query, transaction and write in this class.
     */
    private FirebaseFirestore db;
    /**
     * Read by the worker loop on each pass and changed only inside start() and stop() under
     * INSTANCE_LOCK; setting it false ends the loop at its next condition check.
     */
    private AtomicBoolean isRunning = new AtomicBoolean(false);
    /**
     * Set true by the worker only after a successful claim and reset in the finally, so it spans
     * parsing, processing and the result write request.
     */
    private AtomicBoolean isProcessing = new AtomicBoolean(false);
    /**
     * Assigned only by start(); stop() interrupts and joins it.
     */
    private Thread workerThread;
    private PrintJobProcessor processor;
    /**
     * May be null, in which case log() writes to Logcat only.
     */
    private LogCallback logCallback;

    // Log deduplication
    private String lastLogMessage = "";
    /**
     * Together with lastLogMessage, this is touched only by log().
     */
    private long lastLogTime = 0;

    /**
     * Interface for job processing callback
     */
    public interface PrintJobProcessor {
        /**
         * Called on the worker thread after the claim and may block it. A null return makes
         * result.success throw inside the worker's try, so the job is marked failed through the
         * generic catch.
         */
        PrintResult process(String jobId, PrintJobData jobData);
    }

    /**
     * Print result
     */
    public static class PrintResult {
        public boolean success;
        /**
         * Stored as lastError on the job by markJobAsFailed when success is false.
         */
        public String errorMessage;

        public PrintResult(boolean success, String errorMessage) {
            this.success = success;
            this.errorMessage = errorMessage;
        }
    }

    /**
     * Print job data
     */
    public static class PrintJobData {
        public String type;
        public String imageBase64;
        public String paperSize;
        public String priority;
        public String tableName;
        public String orderCode;
        /**
         * These defaults match the ones parseJobData uses for missing fields, so a document
         * without chunk fields reads as a single chunk at index 0.
         */
        public int chunkIndex = 0;
        public int chunkCount = 1;
        /**
         * parseJobData always overwrites this, either from the document or from the job type.
         */
        public boolean shouldCut = true;

        // For label printing
        public List<Map<String, Object>> items = null;
        public int totalLabels = 0;
    }

    /**
     * Interface for logging callback
     */
    public interface LogCallback {
        void onLog(String message);
    }

    /**
     * Constructor
     */
    public SimplePrintJobHandler(String restaurantId, String deviceId, PrintJobProcessor processor, LogCallback logCallback) {
        this.restaurantId = restaurantId;
        this.deviceId = deviceId;
        this.processor = processor;
        this.logCallback = logCallback;
        this.db = FirebaseFirestore.getInstance();

        log("SimplePrintJobHandler created for restaurant: " + restaurantId);
    }

    /**
     * Log message with deduplication
     */
    private void log(String message) {
        long currentTime = System.currentTimeMillis();

        // Deduplicate
        if (message.equals(lastLogMessage) &&
            (currentTime - lastLogTime) < LOG_DEDUP_INTERVAL_MS) {
            // A dropped message also skips the callback and does not move lastLogTime. So a
            // message repeated every 60 ms prints at 0, is dropped at 60, prints at 120 and is
            // dropped at 180.
            return;
        }

        lastLogMessage = message;
        lastLogTime = currentTime;

        Log.d(TAG, message);

        if (logCallback != null) {
            // A throwing callback is logged and swallowed so logging cannot break the worker loop
            // or start()/stop().
            try {
                logCallback.onLog(message);
            } catch (Exception e) {
                Log.e(TAG, "Error in log callback", e);
            }
        }
    }

    /**
     * Start the handler
     */
    public void start() {
        synchronized (INSTANCE_LOCK) {
            // Calling start() again on a running instance does nothing.
            if (isRunning.get()) {
                log("⚠️ This handler already running");
                return;
            }

            // ⭐ CRITICAL: Stop any active instance first (singleton enforcement)
            if (activeInstance != null && activeInstance != this && activeInstance.isRunning.get()) {
                log("⚠️ Another handler instance already active - stopping it first");
                activeInstance.stop();

                // ⭐ CRITICAL: Wait for old worker thread to terminate before starting new one
                if (activeWorkerThread != null && activeWorkerThread.isAlive()) {
                    try {
                        log("⏳ Waiting for old worker thread to terminate...");
                        activeWorkerThread.join(5000); // Wait max 5 seconds
                        // A second interrupt is sent without waiting further; start() continues
                        // whether or not the old thread has ended.
                        if (activeWorkerThread.isAlive()) {
                            log("⚠️ Old worker thread still alive after 5s, interrupting...");
                            activeWorkerThread.interrupt();
                        }
                    } catch (InterruptedException e) {
                        log("⚠️ Interrupted while waiting for old worker thread");
                        // Restores the caller's interrupt flag but still goes on to start the new
                        // worker.
                        Thread.currentThread().interrupt();
                    }
                }
            }

            // Set before the thread starts so the loop condition already holds on the worker's
            // first check.
            isRunning.set(true);
            workerThread = new Thread(this::workerLoop);
            workerThread.setName("SimplePrintJobHandler-Worker");
            workerThread.start();

            // Register as active instance
            activeInstance = this;
            activeWorkerThread = workerThread; // ⭐ Track worker thread globally

            log("✅ Handler started - Polling every 2s (singleton enforced)");
        }
    }

    /**
     * Stop the handler
     */
    public void stop() {
        synchronized (INSTANCE_LOCK) {
            if (!isRunning.get()) {
                return;
            }

            // Clearing the flag first ends the loop at its next check even if the interrupt is
            // consumed somewhere that does not rethrow it.
            isRunning.set(false);
            if (workerThread != null) {
                // The interrupt wakes the worker out of Thread.sleep or Tasks.await, which throw
                // InterruptedException.
                workerThread.interrupt();
                try {
                    // If the worker is still inside processor.process after 5 s, stop() returns
                    // anyway and the thread ends later, at its next sleep or loop check.
                    workerThread.join(5000); // Wait max 5 seconds
                } catch (InterruptedException e) {
                    Log.e(TAG, "Error waiting for worker thread", e);
                }
            }

            // Unregister from active instance
            if (activeInstance == this) {
                activeInstance = null;
                activeWorkerThread = null;
            }

            log("🛑 Handler stopped (singleton cleared)");
        }
    }

    /**
     * Worker loop - polls Firebase for pending jobs
     */
    private void workerLoop() {
        log("🚀 Worker thread started");

        // Each pass does one of four things. It waits 2 s when nothing is pending, or 1 s after
        // losing a claim. It handles one job and then waits about 1 s in total (500 ms inside the
        // try plus 500 ms after it). After an unexpected error it waits 5 s.
        while (isRunning.get() && !Thread.currentThread().isInterrupted()) {
            try {
                // Skip if currently processing a job
                if (isProcessing.get()) {
                    Thread.sleep(1000); // Check every 1s
                    continue;
                }

                // Query for pending job
                DocumentSnapshot pendingJob = findOldestPendingJob();

                // A null here covers both an empty queue and a failed or timed-out query, because
                // findOldestPendingJob swallows errors.
                if (pendingJob != null) {
                    String jobId = pendingJob.getId();
                    // Used only as a log label: an id such as "abc123XYZ789" becomes "abc123XY",
                    // while an id shorter than 8 characters, such as "abc", is kept whole.
                    String shortJobId = jobId.substring(0, Math.min(8, jobId.length()));
                    // Read here for logging only; parseJobData reads the type again.
                    String jobType = pendingJob.getString("type");

                    log("📋 Found job: " + shortJobId + " (" + jobType + ")");

                    // Try to claim the job atomically
                    boolean claimed = claimJob(jobId);

                    // Only the handler that wins the transaction prints, so two handlers that both
                    // saw the job as pending do not both process it.
                    if (claimed) {
                        log("✅ Claimed: " + shortJobId);
                        isProcessing.set(true);

                        try {
                            // Parse job data
                            PrintJobData jobData = parseJobData(pendingJob);

                            // Process the job
                            log("🖨️ Printing: " + shortJobId);
                            // The data comes from the snapshot returned by the query, read before
                            // the claim.
                            PrintResult result = processor.process(jobId, jobData);

                            if (result.success) {
                                log("✅ Success: " + shortJobId);
                                // The claim already set the status to "printing", so the pending
                                // query does not return this job again even before the
                                // asynchronous delete lands.
                                markJobAsCompleted(jobId);
                            } else {
                                log("❌ Failed: " + shortJobId + " - " + result.errorMessage);
                                markJobAsFailed(jobId, result.errorMessage);
                            }

                            // Wait a bit before processing next job
                            Thread.sleep(500);

                        } catch (InterruptedException e) {
                            // Stopped after the job was handled: its status stands, and the loop
                            // sees the interrupt.
                            Thread.currentThread().interrupt();
                        } catch (Exception e) {
                            // Covers parse errors, a null result and processor exceptions; marking
                            // the job failed keeps it from staying in "printing".
                            log("❌ Error: " + shortJobId + " - " + e.getMessage());
                            markJobAsFailed(jobId, "Processing error: " + e.getMessage());
                        } finally {
                            isProcessing.set(false);
                        }
                        // If the inner catch restored the interrupt flag, this sleep throws at
                        // once and the outer catch ends the loop.
                        Thread.sleep(500);
                    } else {
                        // Failed to claim (not pending anymore, or the transaction failed)
                        Log.d(TAG, "⏭️ Job already claimed: " + shortJobId);
                        Thread.sleep(1000); // Try next job quickly
                    }
                } else {
                    // No pending jobs - wait before next poll
                    Thread.sleep(2000); // Poll every 2 seconds
                }

            } catch (InterruptedException e) {
                Log.d(TAG, "Worker thread interrupted");
                Thread.currentThread().interrupt();
                // Leaving the loop here, with the flag restored, lets the final log line run.
                break;
            } catch (Exception e) {
                // Unexpected errors do not end the worker; it backs off 5 s and then polls again.
                log("❌ Worker error: " + e.getMessage());
                try {
                    Thread.sleep(5000); // Wait longer on error
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }

        log("🛑 Worker thread stopped");
    }

    /**
     * Find oldest pending job
     * Query: WHERE status = "pending" ORDER BY createdAt ASC LIMIT 1
     */
    private DocumentSnapshot findOldestPendingJob() {
        try {
            // Used only for the log line; the query below builds the same path from segments.
            String collectionPath = "restaurants/" + restaurantId + "/printJobsV2";
            Log.d(TAG, "🔍 [QUERY] Searching for pending jobs in: " + collectionPath);

            // An equality filter on status combined with an order on createdAt needs a Firestore
            // composite index; without one the query fails in the ExecutionException branch below.
            // Documents without a createdAt field are excluded by the orderBy.
            Query query = db.collection("restaurants")
                    .document(restaurantId)
                    .collection("printJobsV2")
                    .whereEqualTo("status", "pending")
                    .orderBy("createdAt", Query.Direction.ASCENDING)
                    .limit(1);

            Task<QuerySnapshot> queryTask = query.get();

            try {
                // Wait for query with timeout (10 seconds)
                QuerySnapshot querySnapshot = Tasks.await(queryTask, 10, TimeUnit.SECONDS);

                if (querySnapshot != null && !querySnapshot.isEmpty()) {
                    Log.d(TAG, "✅ [QUERY] Found " + querySnapshot.size() + " pending job(s)");
                    // Because of limit(1), the list holds at most one document.
                    return querySnapshot.getDocuments().get(0);
                } else {
                    Log.d(TAG, "📭 [QUERY] No pending jobs found");
                }
            } catch (TimeoutException e) {
                Log.w(TAG, "⏰ [QUERY] Timeout finding pending job", e);
            } catch (ExecutionException e) {
                Log.e(TAG, "❌❌❌ [QUERY ERROR] Error finding pending job", e);
                Log.e(TAG, "❌❌❌ [QUERY ERROR] Cause: " + (e.getCause() != null ? e.getCause().getMessage() : "unknown"));

                // Check if it's an index error
                if (e.getCause() != null) {
                    String errorMsg = e.getCause().getMessage();
                    // The index hint relies on a substring match, so it is logged only when the
                    // cause's message mentions "index".
                    if (errorMsg != null && errorMsg.contains("index")) {
                        Log.e(TAG, "🔗🔗🔗 [INDEX REQUIRED] Firebase requires composite index!");
                        Log.e(TAG, "🔗🔗🔗 [INDEX LINK] Check the error message above for the link to create index");
                        Log.e(TAG, "🔗🔗🔗 Full error: " + errorMsg);
                    }
                }
            } catch (InterruptedException e) {
                Log.e(TAG, "❌ [QUERY] Interrupted finding pending job", e);
                // With the flag restored, the worker's next Thread.sleep throws, so the loop stops
                // after this poll returns null.
                Thread.currentThread().interrupt();
            }

            // Every failure collapses to null, which the worker treats like an empty queue.
            return null;
        } catch (Exception e) {
            Log.e(TAG, "❌❌❌ [QUERY EXCEPTION] Error finding pending job: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Claim job atomically using Firestore transaction
     * Update status: pending → printing
     */
    private boolean claimJob(String jobId) {
        DocumentReference jobRef = db.collection("restaurants")
                .document(restaurantId)
                .collection("printJobsV2")
                .document(jobId);

        try {
            // Run transaction
            Task<Boolean> transactionTask = db.runTransaction(transaction -> {
                DocumentSnapshot snapshot = transaction.get(jobRef);

                // A job deleted after the query, for example one already completed, is reported as
                // not claimed.
                if (!snapshot.exists()) {
                    return false; // Job deleted
                }

                String currentStatus = snapshot.getString("status");

                if ("pending".equals(currentStatus)) {
                    // Claim it
                    Map<String, Object> updates = new HashMap<>();
                    updates.put("status", "printing");
                    updates.put("claimedBy", deviceId);
                    // claimedAt and processingStartedAt come from two separate Timestamp.now()
                    // calls on the device clock, so they can differ slightly.
                    updates.put("claimedAt", Timestamp.now());
                    updates.put("processingStartedAt", Timestamp.now());

                    transaction.update(jobRef, updates);
                    return true;
                } else {
                    // No longer pending
                    return false;
                }
            });

            try {
                // Wait for transaction with timeout (5 seconds)
                Boolean claimed = Tasks.await(transactionTask, 5, TimeUnit.SECONDS);
                // A null result counts as not claimed.
                return claimed != null && claimed;
            } catch (TimeoutException e) {
                Log.w(TAG, "Timeout claiming job: " + jobId, e);
                // The transaction can still commit after the wait, so its outcome decides; a late
                // claim is not left in "printing" unprinted.
                return Boolean.TRUE.equals(Tasks.await(transactionTask));
            } catch (ExecutionException e) {
                Log.e(TAG, "Error claiming job: " + jobId, e);
                // Covers transaction failures, including the function itself throwing; the worker
                // then sleeps 1 s and polls again.
                return false;
            }
        } catch (Exception e) {
            // An InterruptedException from either await also lands here and returns false; the
            // loop then relies on isRunning to stop.
            Log.e(TAG, "Error claiming job: " + jobId, e);
            return false;
        }
    }

    /**
     * Parse job data from Firestore document
     */
    @SuppressWarnings("unchecked")
    private PrintJobData parseJobData(DocumentSnapshot doc) {
        PrintJobData jobData = new PrintJobData();

        jobData.type = doc.getString("type");
        jobData.imageBase64 = doc.getString("imageBase64");
        jobData.paperSize = doc.getString("paperSize");
        jobData.priority = doc.getString("priority");
        jobData.tableName = doc.getString("tableName");
        jobData.orderCode = doc.getString("orderCode");
        Long chunkIndexLong = doc.getLong("chunkIndex");
        // Firestore returns integers as Long, and intValue keeps the low 32 bits; missing fields
        // give the defaults 0 and 1.
        jobData.chunkIndex = (chunkIndexLong != null) ? chunkIndexLong.intValue() : 0;
        Long chunkCountLong = doc.getLong("chunkCount");
        jobData.chunkCount = (chunkCountLong != null) ? chunkCountLong.intValue() : 1;

        // shouldCut: Default based on job type
        Boolean shouldCutFromDoc = doc.getBoolean("shouldCut");
        // For example, type "label" with no shouldCut field gives false and type "bill" gives
        // true, while an explicit false in the document is kept for any type.
        if (shouldCutFromDoc == null) {
            // Default: cut for every type except label
            jobData.shouldCut = !"label".equals(jobData.type);
        } else {
            jobData.shouldCut = shouldCutFromDoc;
        }

        // Parse metadata for label printing
        try {
            Object metadataObj = doc.get("metadata");
            // Missing or non-map metadata leaves items null and totalLabels 0.
            if (metadataObj instanceof Map) {
                Map<String, Object> metadata = (Map<String, Object>) metadataObj;

                // Parse items array
                Object itemsObj = metadata.get("items");
                if (itemsObj instanceof List) {
                    // The list is cast without checking its elements. A non-map element makes the
                    // debug loop throw ClassCastException, which is caught below after items is
                    // already set, so totalLabels is then not read.
                    jobData.items = (List<Map<String, Object>>) itemsObj;

                    // ⭐ DEBUG: Log item names to verify data from Firestore
                    Log.d(TAG, "📋 Parsed " + jobData.items.size() + " items from metadata:");
                    for (int i = 0; i < jobData.items.size(); i++) {
                        Map<String, Object> item = jobData.items.get(i);
                        // The logged name prefers kitchenName, then name, then "Unknown".
                        String name = item.get("kitchenName") != null ?
                            item.get("kitchenName").toString() :
                            (item.get("name") != null ? item.get("name").toString() : "Unknown");
                        Object qty = item.get("quantity");
                        Log.d(TAG, "   #" + (i+1) + ": " + name + " (qty: " + qty + ")");
                    }
                }

                // Parse totalLabels
                Object totalLabelsObj = metadata.get("totalLabels");
                if (totalLabelsObj instanceof Number) {
                    // A Number check accepts both Long and Double, so a stored 3.7 becomes 3.
                    jobData.totalLabels = ((Number) totalLabelsObj).intValue();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error parsing metadata", e);
        }

        return jobData;
    }

    /**
     * Mark job as completed - DELETE from Firestore
     */
    private void markJobAsCompleted(String jobId) {
        DocumentReference jobRef = db.collection("restaurants")
                .document(restaurantId)
                .collection("printJobsV2")
                .document(jobId);

        // The worker does not wait for this call. A failed delete is only logged and leaves the
        // document in "printing".
        jobRef.delete()
                .addOnSuccessListener(aVoid -> {
                    Log.d(TAG, "✅ Job deleted (completed): " + jobId);
                })
                .addOnFailureListener(e -> {
                    Log.e(TAG, "❌ Failed to delete job: " + jobId, e);
                });
    }

    /**
     * Mark job as failed and update retryCount
     */
    private void markJobAsFailed(String jobId, String errorMessage) {
        DocumentReference jobRef = db.collection("restaurants")
                .document(restaurantId)
                .collection("printJobsV2")
                .document(jobId);

        // First get current retryCount
        jobRef.get().addOnSuccessListener(doc -> {
            // If the job no longer exists, nothing is written.
            if (doc.exists()) {
                Long retryCountLong = doc.getLong("retryCount");
                int currentRetryCount = retryCountLong != null ? retryCountLong.intValue() : 0;

                Map<String, Object> updates = new HashMap<>();
                // "failed" takes the job out of the pending query; nothing in this class sets it
                // back to pending.
                updates.put("status", "failed");
                updates.put("lastError", errorMessage);
                // A missing retryCount counts as 0, so a first failure writes 1 and a job at 2
                // moves to 3.
                updates.put("retryCount", currentRetryCount + 1);
                updates.put("lastAttemptAt", Timestamp.now());
                updates.put("updatedAt", Timestamp.now());

                jobRef.update(updates)
                        .addOnSuccessListener(aVoid -> {
                            Log.d(TAG, "✅ Job marked as failed: " + jobId + ", Error: " + errorMessage);
                        })
                        .addOnFailureListener(e -> {
                            Log.e(TAG, "❌ Failed to mark job as failed: " + jobId, e);
                        });
            }
        }).addOnFailureListener(e -> {
            Log.e(TAG, "❌ Failed to get job for failure update: " + jobId, e);
        });
    }
}
