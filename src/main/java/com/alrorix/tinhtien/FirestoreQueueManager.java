package com.alrorix.tinhtien;

import android.util.Log;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class FirestoreQueueManager {
    private static final String TAG = "FirestoreQueueManager";
    private static final int MAX_RETRY_ATTEMPTS = 5;
    private static final long RETRY_DELAY_MS = 2000; // 2 seconds
    private static final long PRINT_DELAY_MS = 2000; // 2 seconds delay after each job completes
    private static final long HEALTH_CHECK_INTERVAL_MS = 60000; // 60 seconds
    private static final long STUCK_JOB_TIMEOUT_MS = 120000; // 2 minutes, jobs stuck in printing this long will be marked failed
    private static final long TRANSACTION_TIMEOUT_SECONDS = 15; // Timeout for transaction operations
    private static final long QUERY_TIMEOUT_SECONDS = 10; // Timeout for query operations
    private static final int CLAIM_RETRY_ATTEMPTS = 3; // Retry attempts for claim transactions
    private static final long WORKER_STALL_TIMEOUT_MS = 600000; // 10 minutes: if no job processed in this time, consider worker stalled and restart

    private static FirestoreQueueManager instance;
    private FirebaseFirestore db;
    private AtomicBoolean isProcessing = new AtomicBoolean(false);
    private AtomicBoolean shouldStop = new AtomicBoolean(false);
    private FirestoreJobProcessor processor;
    private Thread workerThread;
    private Thread healthCheckThread;
    private String restaurantId;
    private LogCallback logCallback;

    // Interface for processing jobs
    public interface FirestoreJobProcessor {
        void processJob(FirestoreJobItem job, FirestoreJobCallback callback);
    }

    // Interface for job callbacks
    public interface FirestoreJobCallback {
        void onSuccess(String jobId);
        void onError(String jobId, String error, boolean isConnectionError);
    }

    private volatile long lastJobProcessedTime = System.currentTimeMillis(); // Track when a job was last processed
    
    // Interface for logging
    public interface LogCallback {
        void onLog(String message);
    }

    // Firestore job item (simplified for Android)
    public static class FirestoreJobItem {
        public String jobId;
        public String type;
        public String imageBase64;
        public String dataJson;
        public JSONObject config;
        public Timestamp createdAt;
        public int retryCount = 0;

        public FirestoreJobItem(String jobId, String type, String imageBase64, String dataJson, JSONObject config, Timestamp createdAt) {
            this.jobId = jobId;
            this.type = type;
            this.imageBase64 = imageBase64;
            this.dataJson = dataJson;
            this.config = config;
            this.createdAt = createdAt;
        }
    }

    private FirestoreQueueManager(String restaurantId) {
        this.restaurantId = restaurantId;
        this.db = FirebaseFirestore.getInstance();
        this.lastJobProcessedTime = System.currentTimeMillis();
        startHealthCheck();
        Log.d(TAG, "✅ FirestoreQueueManager initialized for restaurant: " + restaurantId);
    }

    public static synchronized FirestoreQueueManager getInstance(String restaurantId) {
        // Asking for a different restaurant stops the old manager and builds a new one. Holders of
        // the old reference keep a stopped instance.
        if (instance == null || !instance.restaurantId.equals(restaurantId)) {
            if (instance != null) {
                Log.w(TAG, "⚠️ Restaurant ID changed, recreating manager");
                instance.stop();
            }
            instance = new FirestoreQueueManager(restaurantId);
        }
        return instance;
    }

    /**
     * This overload reads the field without synchronization and never creates an instance. It
     * throws until the id-taking overload has run.
     */
    public static FirestoreQueueManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("FirestoreQueueManager not initialized. Call getInstance(restaurantId) first.");
        }
        return instance;
    }

    public void setProcessor(FirestoreJobProcessor processor) {
        this.processor = processor;
        Log.d(TAG, "✅ Processor set");
        // Start worker thread if not already running
        if (!isProcessing.get() && !shouldStop.get()) {
            startWorker();
        }
    }
    
    // Set the callback that receives log messages (for UI)
    public void setLogCallback(LogCallback callback) {
        this.logCallback = callback;
        Log.d(TAG, "✅ Log callback set");
    }
    
    // Log to both Logcat and callback (for UI)
    private void log(String message) {
        Log.d(TAG, message);
        // Callback errors are swallowed so that UI logging can never break the worker or health
        // threads.
        if (logCallback != null) {
            try {
                logCallback.onLog(message);
            } catch (Exception e) {
                Log.e(TAG, "Error in log callback", e);
            }
        }
    }

    /**
     * Start the sequential worker thread that processes Firestore jobs
     */
    private synchronized void startWorker() {
        // Callers must clear isProcessing first to force a restart. The health check does this.
        if (isProcessing.get() || processor == null) {
            return; // Already started or no processor set
        }

        if (workerThread != null && workerThread.isAlive()) {
            Log.d(TAG, "✅ Worker thread already running");
            return;
        }

        // shouldStop is reset here, but setProcessor and the health check never call this after
        // stop(), so a stopped manager stays stopped.
        shouldStop.set(false);
        isProcessing.set(true);

        workerThread = new Thread(() -> {
            log("🚀 Worker thread started - processing Firestore queue sequentially");

            // Recover stuck jobs BEFORE starting normal processing
            // Jobs stuck in "printing" status for too long are marked as "failed"
            try {
                log("🔧 [RECOVER] Recovering stuck printing jobs...");
                recoverStuckPrintingJobs();
                log("✅ [RECOVER] Recovery completed");
            } catch (Exception e) {
                Log.e(TAG, "❌ Error recovering stuck jobs", e);
                log("❌ [RECOVER] Error: " + e.getMessage());
            }

            // The loop exits on stop() or interrupt. Any other exception is logged and retried
            // after 2 seconds, so one bad job cannot kill the worker.
            while (!shouldStop.get() && !Thread.currentThread().isInterrupted()) {
                try {
                    // Query for the next pending job and immediately "claim" it
                    // by setting status="printing" in a transaction (atomic)
                    FirestoreJobItem job = claimNextPendingJob();

                    // A null result covers no job, a query error, a timeout, a lost claim and a
                    // parse failure alike.
                    if (job == null) {
                        // No pending jobs, wait before checking again
                        Thread.sleep(2000); // Check every 2 seconds
                        continue;
                    }

                    // Process the job and wait for result before getting next job
                    String jobIdShort = job.jobId.length() > 8 ? job.jobId.substring(0, 8) : job.jobId;
                    log("🖨️ [QUEUE] Processing job: " + jobIdShort + " (type: " + job.type + ", retry: " + job.retryCount + ")");

                    // Process job with retry logic
                    // Update health-check timestamp at start of processing
                    lastJobProcessedTime = System.currentTimeMillis();
                    // This call blocks until the processor reports success or error, so at most
                    // one job per manager is being printed at any moment.
                    processJobWithRetry(job);
                    // Update timestamp after processing completes
                    lastJobProcessedTime = System.currentTimeMillis();

                    // After job completes, delay 2 seconds before next job
                    Thread.sleep(PRINT_DELAY_MS);

                } catch (InterruptedException e) {
                    log("⚠️ Worker thread interrupted");
                    Thread.currentThread().interrupt();
                    break;
                } catch (Exception e) {
                    Log.e(TAG, "❌ Error in worker thread", e);
                    log("❌ [ERROR] Worker thread error: " + e.getMessage());
                    // Wait a bit before retrying
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }

            // The flag is cleared only when the loop ends, which lets the health check see a
            // finished worker and restart it.
            isProcessing.set(false);
            log("✅ Worker thread stopped");
        });
        workerThread.setName("FirestoreQueue-Worker");
        // Daemon threads do not keep the JVM alive, so queued work may be cut off when the process
        // exits.
        workerThread.setDaemon(true);
        workerThread.start();
    }

    /**
     * Get the next pending job from Firestore
     * Returns null if no pending jobs or on error
     * Uses synchronous approach with CountDownLatch to ensure query completes
     * 
     * Note: Caller should ensure this is not called too frequently to avoid
     * overwhelming Firestore. The worker loop has a 2-second delay between checks.
     */
    private FirestoreJobItem getNextPendingJob() {
        try {
            // Query for the next pending job (order by createdAt ascending = FIFO)
            Query query = db.collection("restaurants")
                .document(restaurantId)
                .collection("printJobsV2")
                .whereEqualTo("status", "pending")
                .orderBy("createdAt", Query.Direction.ASCENDING)
                .limit(1);

            // Use CountDownLatch to wait for async result
            final CountDownLatch latch = new CountDownLatch(1);
            final FirestoreJobItem[] result = new FirestoreJobItem[1];
            final Exception[] queryError = new Exception[1];

            query.get().addOnSuccessListener(querySnapshot -> {
                if (!querySnapshot.isEmpty()) {
                    DocumentSnapshot doc = querySnapshot.getDocuments().get(0);
                    result[0] = parseJobFromDocument(doc);
                    if (result[0] != null) {
                        String jobIdShort = result[0].jobId.length() > 8 ? result[0].jobId.substring(0, 8) : result[0].jobId;
                        
                        // Extract order code, testSequenceNumber and timestamp for debugging
                        String seqInfo = "";
                        String orderInfo = "";
                        String timeInfo = "";
                        String orderCode = doc.getString("orderCode");
                        Long testSeqNum = doc.getLong("testSequenceNumber");
                        Timestamp createdAt = doc.getTimestamp("createdAt");
                        
                        if (testSeqNum != null) {
                            seqInfo = " (SEQ: " + testSeqNum + ")";
                        }
                        
                        if (orderCode != null) {
                            orderInfo = " Order: " + orderCode;
                        }
                        
                        if (createdAt != null) {
                            java.util.Date date = createdAt.toDate();
                            timeInfo = " Created: " + date.toString();
                        }
                        
                        Log.d(TAG, "📥 [QUEUE] Found pending job: " + jobIdShort + " (type: " + result[0].type + ")" + 
                              seqInfo + orderInfo + timeInfo);
                        log("📥 [QUEUE] Found: " + jobIdShort + seqInfo + orderInfo);
                    }
                } else {
                    Log.d(TAG, "📭 [QUEUE] No pending jobs found");
                }
                latch.countDown();
            }).addOnFailureListener(e -> {
                Log.e(TAG, "❌ [QUEUE] Error getting pending job", e);
                queryError[0] = e;
                latch.countDown();
            });

            // Wait for query to complete with timeout
            // This ensures our thread waits for Firestore to respond before proceeding
            // This prevents overwhelming Firestore with too many concurrent requests
            boolean completed = latch.await(QUERY_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            if (!completed) {
                Log.w(TAG, "⏰ [QUEUE] Timeout waiting for Firestore query");
                return null; // Timeout
            }

            if (queryError[0] != null) {
                log("❌ [QUEUE] Firestore query error: " + queryError[0].getMessage());
                return null; // Error
            }

            return result[0];
        } catch (InterruptedException e) {
            Log.w(TAG, "⚠️ [QUEUE] Interrupted while getting pending job");
            Thread.currentThread().interrupt();
            return null;
        } catch (Exception e) {
            Log.e(TAG, "❌ [QUEUE] Error getting next pending job", e);
            log("❌ [QUEUE] Error: " + e.getMessage());
            return null;
        }
    }

    /**
     * Atomically find next pending job and claim it (set status=printing).
     * This uses a transaction to prevent race conditions in multi-device environment.
     * Returns the claimed job, or null if no job or error.
     * 
     * Safety features:
     * - Timeout protection with CountDownLatch
     * - Retry logic with exponential backoff
     * - Proper error handling
     */
    private FirestoreJobItem claimNextPendingJob() {
        // First, query to find candidate (outside the transaction)
        FirestoreJobItem candidate = getNextPendingJob();
        if (candidate == null) {
            return null;
        }

        String jobId = candidate.jobId;
        DocumentReference jobRef = db.collection("restaurants")
            .document(restaurantId)
            .collection("printJobsV2")
            .document(jobId);

        // Use AtomicReference-like approach with final arrays
        final Boolean[] claimed = {false};
        final Exception[] claimError = {null};
        final CountDownLatch[] latchRef = {new CountDownLatch(1)};

        // Retry logic for transaction
        for (int retry = 0; retry < CLAIM_RETRY_ATTEMPTS; retry++) {
            // The latch, flag and error are reset on each attempt so that a late callback from an
            // earlier attempt cannot count down a latch the current attempt is waiting on.
            latchRef[0] = new CountDownLatch(1);
            claimed[0] = false;
            claimError[0] = null;
            
            // Run transaction to atomically claim the job
            // Transaction ensures that only one reader can claim the job
            // even if multiple readers run the same query concurrently.
            db.runTransaction(transaction -> {
                DocumentSnapshot doc = transaction.get(jobRef);
                if (!doc.exists()) {
                    return false; // Job doesn't exist
                }

                String currentStatus = doc.getString("status");
                
                // Extract order code and testSequenceNumber for debugging
                String orderCode = doc.getString("orderCode");
                Long testSeqNum = doc.getLong("testSequenceNumber");
                String seqInfo = "";
                String orderInfo = "";
                
                if (testSeqNum != null) {
                    seqInfo = " (SEQ: " + testSeqNum + ")";
                }
                
                if (orderCode != null) {
                    orderInfo = " Order: " + orderCode;
                }

                // Only claim if still pending (transaction ensures atomicity)
                if ("pending".equals(currentStatus)) {
                    Map<String, Object> updates = new HashMap<>();
                    updates.put("status", "printing");
                    updates.put("claimedBy", "android-printer");
                    updates.put("claimedAt", Timestamp.now());
                    // processingStartedAt is what recoverStuckPrintingJobs compares against the
                    // stuck-job threshold, so every claim must set it.
                    updates.put("processingStartedAt", Timestamp.now());
                    transaction.update(jobRef, updates);
                    return true; // Successfully claimed
                }

                return false; // Already claimed by another reader
            }).addOnSuccessListener(result -> {
                // Transaction completed successfully (atomic operation in Firestore)
                claimed[0] = (result != null && result);
                latchRef[0].countDown();
            }).addOnFailureListener(e -> {
                claimError[0] = e;
                latchRef[0].countDown();
            });

            // Wait for transaction to complete with timeout protection
            try {
                boolean completed = latchRef[0].await(TRANSACTION_TIMEOUT_SECONDS, TimeUnit.SECONDS);
                
                if (!completed) {
                    String jobIdShort = jobId.length() > 8 ? jobId.substring(0, 8) : jobId;
                    Log.w(TAG, "⏰ [CLAIM] Timeout waiting for transaction: " + jobIdShort + " (attempt: " + (retry + 1) + "/" + CLAIM_RETRY_ATTEMPTS + ")");
                    // The transaction can still commit after the wait; its outcome is awaited, so a
                    // late claim is printed rather than left in "printing".
                    latchRef[0].await();
                    if (claimed[0]) {
                        return candidate;
                    }
                    if (retry < CLAIM_RETRY_ATTEMPTS - 1) {
                        // The backoff doubles per attempt: retry 0 waits 1s and retry 1 waits 2s.
                        // The last attempt returns instead of sleeping.
                        long waitTime = (long) (Math.pow(2, retry) * 1000); // Exponential backoff
                        log("🔄 [CLAIM] Retrying claim in " + (waitTime / 1000) + "s...");
                        Thread.sleep(waitTime);
                        continue; // Retry
                    } else {
                        return null; // Max retries reached
                    }
                }

                if (claimError[0] != null) {
                    String jobIdShort = jobId.length() > 8 ? jobId.substring(0, 8) : jobId;
                    Log.e(TAG, "❌ [CLAIM] Error claiming job: " + jobIdShort + " (attempt: " + (retry + 1) + "/" + CLAIM_RETRY_ATTEMPTS + ")", claimError[0]);
                    if (retry < CLAIM_RETRY_ATTEMPTS - 1) {
                        long waitTime = (long) (Math.pow(2, retry) * 1000); // Exponential backoff
                        log("🔄 [CLAIM] Retrying claim in " + (waitTime / 1000) + "s...");
                        Thread.sleep(waitTime);
                        continue; // Retry
                    } else {
                        log("❌ [CLAIM] Error: " + claimError[0].getMessage());
                        return null; // Max retries reached
                    }
                }

                // Success (either claimed or already claimed by another reader)
                if (claimed[0]) {
                    String jobIdShort = jobId.length() > 8 ? jobId.substring(0, 8) : jobId;
                    Log.d(TAG, "✅ [CLAIM] Successfully claimed job: " + jobIdShort);
                    log("✅ [CLAIM] Claimed: " + jobIdShort);
                    return candidate; // Return the claimed job
                } else {
                    // Job was already claimed by another reader (this is normal in multi-reader)
                    return null; // No job claimed
                }

            } catch (InterruptedException e) {
                Log.w(TAG, "⚠️ [CLAIM] Interrupted while claiming job: " + jobId);
                Thread.currentThread().interrupt();
                return null;
            }
        }

        return null; // Max retries reached
    }

    /**
     * On worker startup, mark jobs that have been stuck in "printing" status
     * for too long as failed, so they do not stay in "printing" forever.
     */
    private void recoverStuckPrintingJobs() {
        try {
            // Timestamps are whole seconds here. For example, now=1,000,500,000 ms minus 120,000
            // ms gives 1,000,380 s as the cutoff.
            long thresholdMillis = System.currentTimeMillis() - STUCK_JOB_TIMEOUT_MS;
            Timestamp threshold = new Timestamp(thresholdMillis / 1000, 0);

            Query query = db.collection("restaurants")
                    .document(restaurantId)
                    .collection("printJobsV2")
                    .whereEqualTo("status", "printing")
                    .whereLessThan("processingStartedAt", threshold)
                    .limit(20);

            // The query completes asynchronously, so this method returns before stuck jobs are
            // marked. The worker may already be claiming new jobs while recovery updates are still
            // in flight.
            query.get().addOnSuccessListener(querySnapshot -> {
                if (querySnapshot.isEmpty()) {
                    return;
                }

                for (DocumentSnapshot doc : querySnapshot.getDocuments()) {
                    String jobId = doc.getId();
                    String jobIdShort = jobId.length() > 8 ? jobId.substring(0, 8) : jobId;
                    log("⚠️ [RECOVER] Found stuck job in printing: " + jobIdShort + " - marking as failed");

                    // Mark as failed with a clear error message so incidents can be detected later
                    String error = "STUCK_PRINTING: Recovered by Android app after timeout";
                    // Stuck jobs go to "failed" rather than back to "pending", so they are never
                    // printed again automatically.
                    updateJobStatus(jobId, "failed", error);
                }
            }).addOnFailureListener(e -> {
                Log.e(TAG, "❌ [RECOVER] Error querying stuck jobs", e);
            });
        } catch (Exception e) {
            Log.e(TAG, "❌ [RECOVER] Unexpected error while recovering stuck jobs", e);
        }
    }

    /**
     * Parse Firestore document into FirestoreJobItem
     */
    private FirestoreJobItem parseJobFromDocument(DocumentSnapshot doc) {
        try {
            String jobId = doc.getId();
            String type = doc.getString("type");
            String imageBase64 = doc.getString("imageBase64");
            
            // Extract data field as String (Maps are converted with toString())
            String dataJson = null;
            if (doc.get("data") != null) {
                // Map values are stored via toString(), which is not JSON text. A map {a=1}
                // becomes "{a=1}", not "{\"a\":1}".
                dataJson = doc.get("data").toString();
            }

            // Parse config
            JSONObject config = new JSONObject();
            if (doc.contains("config")) {
                Object configObj = doc.get("config");
                if (configObj instanceof Map) {
                    Map<String, Object> configMap = (Map<String, Object>) configObj;
                    for (Map.Entry<String, Object> entry : configMap.entrySet()) {
                        // Each top-level config entry is copied as-is, and nested maps stay Java
                        // objects inside the JSONObject. A config field that is not a map leaves
                        // config empty.
                        config.put(entry.getKey(), entry.getValue());
                    }
                }
            }

            Timestamp createdAt = doc.getTimestamp("createdAt");
            if (createdAt == null) {
                // A missing createdAt falls back to the parse time, so the item always has a
                // non-null timestamp.
                createdAt = Timestamp.now();
            }
            
            // Parse retryCount (default 0 if not present)
            int retryCount = 0;
            if (doc.contains("retryCount")) {
                // getLong returns null if the field holds a non-number. The resulting exception is
                // caught below and makes the whole parse return null.
                retryCount = doc.getLong("retryCount").intValue();
            }

            FirestoreJobItem job = new FirestoreJobItem(jobId, type, imageBase64, dataJson, config, createdAt);
            job.retryCount = retryCount;
            return job;
        } catch (Exception e) {
            Log.e(TAG, "Error parsing job from document", e);
            // A null result is treated by callers the same as "no pending job", so the document is
            // marked failed; else it would stay the oldest pending job and block every later one.
            updateJobStatus(doc.getId(), "failed", "PARSE_ERROR: " + e.getMessage());
            return null;
        }
    }

    /**
     * Process a job with retry logic
     * Waits for job callback before returning (ensures sequential processing)
     */
    private void processJobWithRetry(FirestoreJobItem job) {
        // Use synchronized block to wait for job completion
        final Object lock = new Object();
        final boolean[] jobCompleted = {false};
        final boolean[] jobSuccess = {false};
        final boolean[] isConnectionError = {false};
        final String[] errorMessage = {null};

        processor.processJob(job, new FirestoreJobCallback() {
            @Override
            public void onSuccess(String jobId) {
                synchronized (lock) {
                    // Ensure callback is only processed once per job
                    if (jobCompleted[0]) {
                        Log.w(TAG, "⚠️ [DUPLICATE] onSuccess called after job already completed: " + jobId);
                        return;
                    }
                    String jobIdShort = jobId.length() > 8 ? jobId.substring(0, 8) : jobId;
                    log("✅ [SUCCESS] Job printed: " + jobIdShort);
                    // The status write is asynchronous and its failure is only logged. The job can
                    // stay "printing" in Firestore even though it printed, until recovery marks it
                    // failed.
                    updateJobStatus(jobId, "success", null);
                    jobSuccess[0] = true;
                    jobCompleted[0] = true;
                    lock.notify(); // Signal that job is complete
                }
            }

            @Override
            public void onError(String jobId, String error, boolean isConnError) {
                synchronized (lock) {
                    // Ensure callback is only processed once per job
                    if (jobSuccess[0] || jobCompleted[0]) {
                        Log.w(TAG, "⚠️ [DUPLICATE] onError called after job already succeeded/completed: " + jobId + " - " + error);
                        return;
                    }
                    String jobIdShort = jobId.length() > 8 ? jobId.substring(0, 8) : jobId;
                    log("❌ [ERROR] Job failed: " + jobIdShort + " - " + error);
                    jobSuccess[0] = false;
                    isConnectionError[0] = isConnError;
                    errorMessage[0] = error;
                    jobCompleted[0] = true;
                    lock.notify(); // Signal that job is complete
                }
            }
        });

        // Wait for job completion
        synchronized (lock) {
            try {
                // Wait in 60-second slices until a callback marks the job complete
                while (!jobCompleted[0]) {
                    lock.wait(60000);
                }
            } catch (InterruptedException e) {
                Log.e(TAG, "Interrupted while waiting for job completion");
                Thread.currentThread().interrupt();
                // If interrupted, the job keeps whatever status it had, usually "printing", and is
                // left for stuck-job recovery on the next worker start.
                return;
            }
        }

        // If job failed with connection error, retry logic (after job completes)
        if (!jobSuccess[0]) {
            // Only connection errors are retried. With MAX_RETRY_ATTEMPTS=5, retryCount values 0
            // through 4 are retried, and the sixth connection failure, at retryCount 5, is marked
            // failed.
            if (isConnectionError[0] && job.retryCount < MAX_RETRY_ATTEMPTS) {
                // Retry after delay
                String jobIdShort = job.jobId.length() > 8 ? job.jobId.substring(0, 8) : job.jobId;
                log("🔄 [RETRY] Connection error, will retry: " + jobIdShort + " (attempt: " + (job.retryCount + 1) + "/" + MAX_RETRY_ATTEMPTS + ")");

                // Update retry count in Firestore
                int newRetryCount = job.retryCount + 1;
                // The new count is written before the status returns to pending, so a re-claim
                // reads the incremented value. Both writes are fire-and-forget, so ordering on the
                // server is not guaranteed.
                updateJobRetryCount(job.jobId, newRetryCount);

                // Wait before retry
                try {
                    Thread.sleep(RETRY_DELAY_MS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    // If interrupted mid-retry, mark job as failed so it is not stuck in printing
                    updateJobStatus(job.jobId, "failed", "INTERRUPTED: Retry interrupted");
                    return;
                }

                // Set back to pending so it will be processed again (keeps original FIFO position)
                updateJobStatus(job.jobId, "pending", "RETRYING: Connection error, retry " + newRetryCount + "/" + MAX_RETRY_ATTEMPTS);
                log("✅ [RETRY] Job " + jobIdShort + " set back to pending for retry");
            } else {
                // Max retries reached or non-connection error - mark as failed
                String jobIdShort = job.jobId.length() > 8 ? job.jobId.substring(0, 8) : job.jobId;
                if (isConnectionError[0]) {
                    log("❌ [FAILED] Job failed after " + MAX_RETRY_ATTEMPTS + " retries: " + jobIdShort);
                    updateJobStatus(job.jobId, "failed", "CONNECTION_ERROR: Failed after " + MAX_RETRY_ATTEMPTS + " retries. Last error: " + (errorMessage[0] != null ? errorMessage[0] : "Unknown"));
                } else {
                    log("❌ [FAILED] Job failed (non-connection error): " + jobIdShort);
                    updateJobStatus(job.jobId, "failed", "PRINT_ERROR: " + (errorMessage[0] != null ? errorMessage[0] : "Non-connection error"));
                }
            }
        } else {
            Log.d(TAG, "✅ Job completed successfully, no retry needed");
        }
    }

    /**
     * Update job status in Firestore
     */
    private void updateJobStatus(String jobId, String status, String error) {
        try {
            DocumentReference jobRef = db.collection("restaurants")
                .document(restaurantId)
                .collection("printJobsV2")
                .document(jobId);

            Map<String, Object> updates = new HashMap<>();
            updates.put("status", status);
            updates.put("updatedAt", Timestamp.now());

            if (error != null) {
                updates.put("lastError", error);
            }

            if ("printing".equals(status)) {
                updates.put("processingStartedAt", Timestamp.now());
            }

            if ("success".equals(status) || "failed".equals(status)) {
                updates.put("completedAt", Timestamp.now());
            }

            // The update fails if the document was deleted. That failure is logged and not
            // retried.
            jobRef.update(updates)
                .addOnSuccessListener(aVoid -> {
                    String jobIdShort = jobId.length() > 8 ? jobId.substring(0, 8) : jobId;
                    Log.d(TAG, "✅ [STATUS] Job " + jobIdShort + " → " + status);
                })
                .addOnFailureListener(e -> {
                    String jobIdShort = jobId.length() > 8 ? jobId.substring(0, 8) : jobId;
                    Log.e(TAG, "❌ [STATUS] Failed to update job " + jobIdShort + " to " + status, e);
                    log("❌ [STATUS] Failed to update: " + jobIdShort);
                });
        } catch (Exception e) {
            Log.e(TAG, "❌ Error updating job status: " + jobId, e);
        }
    }

    /**
     * Update retry count in Firestore
     * Retry count does not affect FIFO order (only status changes do)
     */
    private void updateJobRetryCount(String jobId, int retryCount) {
        try {
            DocumentReference jobRef = db.collection("restaurants")
                .document(restaurantId)
                .collection("printJobsV2")
                .document(jobId);

            jobRef.update("retryCount", retryCount)
                .addOnSuccessListener(aVoid -> {
                    Log.d(TAG, "✅ Retry count updated: " + jobId + " = " + retryCount);
                })
                .addOnFailureListener(e -> {
                    Log.e(TAG, "❌ Failed to update retry count: " + jobId, e);
                });
        } catch (Exception e) {
            Log.e(TAG, "❌ Error updating retry count: " + jobId, e);
        }
    }

    /**
     * Start health check thread
     * Periodically checks if worker thread is running, restarts if stuck
     */
    private void startHealthCheck() {
        if (healthCheckThread != null && healthCheckThread.isAlive()) {
            return;
        }

        healthCheckThread = new Thread(() -> {
            Log.d(TAG, "🏥 Health check thread started");

            while (!shouldStop.get() && !Thread.currentThread().isInterrupted()) {
                try {
                    Thread.sleep(HEALTH_CHECK_INTERVAL_MS);

                    // Check if worker thread is still running
                    if (workerThread != null && workerThread.isAlive()) {
                        // Check if worker is stuck (no activity for too long)
                        long timeSinceLastJob = System.currentTimeMillis() - lastJobProcessedTime;
                        
                        // Idle time is measured from the last job start or end. An empty queue
                        // also counts as idle, so 10 minutes with no jobs reaches this branch.
                        if (timeSinceLastJob > WORKER_STALL_TIMEOUT_MS) {
                            // Worker might be stuck waiting for callback
                            // isProcessing stays set while the worker runs its loop, stuck or not
                            if (isProcessing.get()) {
                                Log.w(TAG, "⚠️ [HEALTH] Worker thread appears stuck (no activity for " + (timeSinceLastJob / 1000) + "s), restarting...");
                                log("⚠️ [HEALTH] Worker thread stuck, restarting...");
                                
                                // Restart worker thread
                                if (workerThread != null && workerThread.isAlive()) {
                                    workerThread.interrupt();
                                }
                                
                                // Wait a bit before restarting
                                try {
                                    Thread.sleep(2000);
                                } catch (InterruptedException e) {
                                    Thread.currentThread().interrupt();
                                    break;
                                }
                                
                                // Restart worker
                                if (processor != null && !shouldStop.get()) {
                                    // Clearing the flag is needed because startWorker returns
                                    // immediately while it is set.
                                    isProcessing.set(false);
                                    lastJobProcessedTime = System.currentTimeMillis();
                                    startWorker();
                                }
                            } else {
                                // Worker has left its loop and is ending; once ended it is restarted
                                Log.w(TAG, "⚠️ [HEALTH] Worker thread is ending, will check again later");
                                log("⚠️ [HEALTH] Worker ending, no restart needed");
                            }
                        } else {
                            Log.d(TAG, "✅ [HEALTH] Worker thread is healthy (last activity: " + (timeSinceLastJob / 1000) + "s ago)");
                        }
                    } else {
                        Log.w(TAG, "⚠️ [HEALTH] Worker thread is not running, restarting...");
                        log("⚠️ [HEALTH] Worker thread stopped, restarting...");
                        // A dead worker is restarted only if a processor exists and stop() has not
                        // been called.
                        if (processor != null && !shouldStop.get()) {
                            isProcessing.set(false);
                            startWorker();
                        }
                    }
                } catch (InterruptedException e) {
                    Log.d(TAG, "Health check thread interrupted");
                    Thread.currentThread().interrupt();
                    break;
                } catch (Exception e) {
                    Log.e(TAG, "❌ Error in health check thread", e);
                    // Continue even on error
                    try {
                        Thread.sleep(HEALTH_CHECK_INTERVAL_MS);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }

            Log.d(TAG, "🏥 Health check thread stopped");
        });
        healthCheckThread.setName("FirestoreQueue-HealthCheck");
        healthCheckThread.setDaemon(true);
        healthCheckThread.start();
        Log.d(TAG, "✅ Health check thread started");
    }

    /**
     * Stop the worker thread and health check
     */
    public void stop() {
        shouldStop.set(true);
        if (workerThread != null) {
            workerThread.interrupt();
        }
        if (healthCheckThread != null) {
            healthCheckThread.interrupt();
        }
        Log.d(TAG, "🛑 FirestoreQueueManager stopped");
    }

    /**
     * Check if worker thread is running
     */
    public boolean isWorkerRunning() {
        return workerThread != null && workerThread.isAlive() && isProcessing.get();
    }
}
