package com.alrorix.tinhtien;

import android.util.Log;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Simple Print Queue Manager
 * FIFO queue đơn giản
 * Timeout: 2 giờ
 * 
 * ⚠️ CRITICAL: Prevents duplicate job processing
 */
public class SimplePrintQueue {
    private static final String TAG = "SimplePrintQueue";
    /**
     * 2 * 60 * 60 * 1000 = 7,200,000 ms (2 hours). The whole expression is int arithmetic, and the
     * result fits well inside int range.
     */
    private static final long TIMEOUT_MS = 2 * 60 * 60 * 1000; // 2 giờ
    private static SimplePrintQueue instance;

    // Queue storage - Ordered FIFO
    private final LinkedBlockingQueue<PrintJobItem> queue = new LinkedBlockingQueue<>();

    // Track job IDs that have been processed to prevent duplicates (shared by the worker, callback
    // and caller threads)
    private final Set<String> processedJobIds = Collections.synchronizedSet(new HashSet<>());

    // Processing state
    private boolean isProcessing = false;
    private Thread workerThread;
    private Thread timeoutCleanupThread;

    // Print job processor callback
    private PrintJobProcessor processor;

    // RestaurantId for Firestore status updates
    private String restaurantId;
    private FirebaseFirestore db;

    // Print job item wrapper
    public static class PrintJobItem {
        public String jobId;
        public String type;
        public String imageBase64;
        public String dataJson;
        public JSONObject config;
        public long createdAt;
        public String connectionType;
        public String printerIP;
        public int printerPort;
        public String bluetoothAddress;
        public boolean enabled;

        public PrintJobItem(String jobId, String type, String imageBase64, String dataJson,
                JSONObject config) {
            this.jobId = jobId;
            this.type = type;
            this.imageBase64 = imageBase64;
            this.dataJson = dataJson;
            this.config = config;
            this.createdAt = System.currentTimeMillis();
        }
    }

    // Interface for processing print jobs
    public interface PrintJobProcessor {
        void processJob(PrintJobItem job, PrintJobCallback callback);
    }

    // Callback for job completion
    public interface PrintJobCallback {
        void onSuccess(String jobId);

        void onError(String jobId, String error);
    }

    // Singleton private constructor
    private SimplePrintQueue(String restaurantId) {
        this.restaurantId = restaurantId;
        this.db = FirebaseFirestore.getInstance();
        startTimeoutCleanup();
        Log.d(TAG, "✅ SimplePrintQueue initialized for restaurant: " + restaurantId);
    }

    // Singleton getter with restaurantId
    public synchronized static SimplePrintQueue getInstance(String restaurantId) {
        // Only one queue exists at a time. Asking for a different restaurantId replaces it, and
        // the old queue is cleared and its cleanup thread stopped first, so its pending jobs and
        // processed IDs do not carry over to the new restaurant.
        if (instance == null || !instance.restaurantId.equals(restaurantId)) {
            if (instance != null) {
                Log.w(TAG, "⚠️ Restaurant ID changed, recreating queue");
                instance.clear();
                instance.timeoutCleanupThread.interrupt();
            }
            instance = new SimplePrintQueue(restaurantId);
        }
        return instance;
    }

    // Singleton getter for an already initialized queue
    public static SimplePrintQueue getInstance() {
        // This overload never creates the queue. It throws until getInstance(restaurantId) has run
        // at least once.
        if (instance == null) {
            throw new IllegalStateException(
                    "SimplePrintQueue not initialized. Call getInstance(restaurantId) first.");
        }
        return instance;
    }

    /**
     * Thêm print job vào queue
     * ⚠️ Will NOT add if job already processed
     */
    public synchronized void addJob(PrintJobItem job) {
        try {
            // Check if job already processed
            if (processedJobIds.contains(job.jobId)) {
                Log.w(TAG, "⏭️ [SKIP] Job already processed, ignoring: " + job.jobId);
                return;
            }

            // Check if job already in queue
            for (PrintJobItem queuedJob : queue) {
                if (queuedJob.jobId.equals(job.jobId)) {
                    Log.w(TAG, "⏭️ [SKIP] Job already in queue, ignoring: " + job.jobId);
                    return;
                }
            }

            queue.offer(job);
            Log.d(TAG, "✅ Job added to queue: " + job.jobId + " (Queue size: " + queue.size() + ")");

            // Nếu chưa start processing, bắt đầu xử lý
            if (!isProcessing && processor != null) {
                startProcessing();
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to add job to queue", e);
        }
    }

    /**
     * Bắt đầu xử lý queue
     */
    private synchronized void startProcessing() {
        // Guards against a second worker. Jobs must print one at a time, in FIFO order.
        if (isProcessing || processor == null) {
            return;
        }

        // Kiểm tra xem worker thread đã chạy chưa
        if (workerThread != null && workerThread.isAlive()) {
            Log.d(TAG, "✅ Worker thread already running");
            return;
        }

        // Set before the thread starts, so an addJob arriving meanwhile sees the worker as running
        // and does not start another.
        isProcessing = true;

        // Tạo worker thread để xử lý queue
        workerThread = new Thread(() -> {
            Log.d(TAG, "🚀 Worker thread started - processing queue sequentially");

            // Xử lý queue cho đến khi empty
            while (!queue.isEmpty() && !Thread.currentThread().isInterrupted()) {
                try {
                    // Lấy job tiếp theo từ queue (blocking)
                    PrintJobItem job = queue.poll(1, TimeUnit.SECONDS);
                    if (job == null) {
                        continue; // Queue empty, check lại
                    }

                    // Check timeout
                    long age = System.currentTimeMillis() - job.createdAt;
                    if (age > TIMEOUT_MS) {
                        Log.w(TAG, "⏰ Job timeout (age: " + age + "ms): " + job.jobId);
                        updateJobStatusInFirestore(job.jobId, "failed", "TIMEOUT: Job expired after 2 hours");
                        continue;
                    }

                    Log.d(TAG, "🖨️ Processing job: " + job.jobId + " (type: " + job.type + ")");

                    // CRITICAL: Mark job as processed BEFORE submission to prevent race conditions
                    processedJobIds.add(job.jobId);

                    // Wait for job to complete before processing next one
                    // This prevents concurrent print jobs
                    Object lock = new Object();
                    // A one-element array because the anonymous callback can only capture
                    // effectively final locals but must flip the flag.
                    final boolean[] jobCompleted = {false};

                    // Process this job and wait for completion
                    processor.processJob(job, new PrintJobCallback() {
                        @Override
                        public void onSuccess(String jobId) {
                            synchronized (lock) {
                                Log.d(TAG, "✅ Job printed successfully: " + jobId);
                                jobCompleted[0] = true;
                                lock.notify();
                            }
                        }

                        @Override
                        public void onError(String jobId, String error) {
                            synchronized (lock) {
                                Log.e(TAG, "❌ Job print failed: " + jobId + " - " + error);
                                // On error the job is marked failed in Firestore, and its ID is
                                // released so the same job may be queued again.
                                updateJobStatusInFirestore(jobId, "failed", error);
                                processedJobIds.remove(jobId);
                                jobCompleted[0] = true;
                                lock.notify();
                            }
                        }
                    });

                    // Wait for job to complete
                    synchronized (lock) {
                        try {
                            long waitStartTime = System.currentTimeMillis();
                            // Loops on the flag rather than trusting a single wait, so a spurious
                            // wakeup does not count as completion.
                            while (!jobCompleted[0]) {
                                // Wait max 60 seconds for job to complete
                                lock.wait(60000);
                                // After 60 s with no callback, the job is marked failed and its ID
                                // released. The worker then moves on to the next job.
                                if ((System.currentTimeMillis() - waitStartTime) > 60000) {
                                    Log.e(TAG, "⏰ Job processing timeout: " + job.jobId);
                                    jobCompleted[0] = true;
                                    updateJobStatusInFirestore(job.jobId, "failed", "TIMEOUT: Job processing took more than 60 seconds");
                                    processedJobIds.remove(job.jobId);
                                    break;
                                }
                            }
                        } catch (InterruptedException e) {
                            Log.e(TAG, "Interrupted while waiting for job completion: " + job.jobId);
                            // Re-sets the interrupt flag so the outer while condition sees it and
                            // the worker stops.
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }

                    Log.d(TAG, "✅ Job completed, moving to next job");

                    // Small delay between jobs
                    Thread.sleep(300);

                } catch (InterruptedException e) {
                    Log.d(TAG, "Worker thread interrupted");
                    Thread.currentThread().interrupt();
                    break;
                } catch (Exception e) {
                    Log.e(TAG, "Error processing job in queue", e);
                    // Continue processing next job
                }
            }

            // Reset on exit so a later addJob or setProcessor can start a new worker. A job added
            // after the empty check above still saw this worker running, so it gets a new one here.
            synchronized (SimplePrintQueue.this) {
                isProcessing = false;
                workerThread = null;
                if (!queue.isEmpty()) {
                    startProcessing();
                }
            }
            Log.d(TAG, "✅ Queue processing completed");
        });

        workerThread.setName("SimplePrintQueue-Worker");
        // Daemon, so a worker that is still running does not keep the process alive.
        workerThread.setDaemon(true);
        workerThread.start();
    }

    /**
     * Set processor để xử lý jobs
     */
    public void setProcessor(PrintJobProcessor processor) {
        this.processor = processor;
        Log.d(TAG, "✅ Processor set");

        // Nếu có job đang đợi, bắt đầu xử lý
        if (!queue.isEmpty() && !isProcessing) {
            startProcessing();
        }
    }

    /**
     * Update job status in Firestore
     */
    private void updateJobStatusInFirestore(String jobId, String status, String error) {
        // Runs the Firestore write off the calling thread, which may be the worker. update()
        // requires the document to exist; a missing one only reaches the failure listener, which
        // logs it.
        new Thread(() -> {
            try {
                DocumentReference jobRef = db.collection("restaurants")
                        .document(restaurantId)
                        .collection("printJobs")
                        .document(jobId);

                // Writes status, lastError and lastAttemptAt together in one update on
                // restaurants/{restaurantId}/printJobs/{jobId}.
                jobRef.update(
                        "status", status,
                        "lastError", error,
                        "lastAttemptAt", Timestamp.now())
                        .addOnSuccessListener(aVoid -> {
                            Log.d(TAG, "✅ Job status updated to '" + status + "': " + jobId);
                        })
                        .addOnFailureListener(e -> {
                            Log.e(TAG, "❌ Failed to update job status: " + jobId, e);
                        });
            } catch (Exception e) {
                Log.e(TAG, "❌ Error updating job status in Firestore: " + jobId, e);
            }
        }).start();
    }

    /**
     * Timeout cleanup thread
     * Kiểm tra mỗi phút, nếu job quá 2 giờ → remove và mark as failed
     */
    private void startTimeoutCleanup() {
        // Every 60 s, removes jobs older than TIMEOUT_MS from the pending queue and marks each as
        // failed in Firestore. Runs for the life of the process unless interrupted.
        timeoutCleanupThread = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    Thread.sleep(60000); // Check mỗi phút

                    long currentTime = System.currentTimeMillis();
                    List<PrintJobItem> timeoutJobs = new ArrayList<>();

                    // Scan queue để tìm timeout jobs
                    synchronized (queue) {
                        Iterator<PrintJobItem> it = queue.iterator();
                        while (it.hasNext()) {
                            PrintJobItem job = it.next();
                            if ((currentTime - job.createdAt) > TIMEOUT_MS) {
                                timeoutJobs.add(job);
                                // LinkedBlockingQueue iterators support remove(), so expired jobs
                                // are taken out in place during the scan.
                                it.remove();
                            }
                        }
                    }

                    // Mark as failed
                    for (PrintJobItem job : timeoutJobs) {
                        Log.w(TAG, "⏰ Auto-marking timeout job as failed: " + job.jobId + " (age: "
                                + (currentTime - job.createdAt) + "ms)");
                        updateJobStatusInFirestore(job.jobId, "failed", "TIMEOUT: Job expired after 2 hours");
                    }

                } catch (InterruptedException e) {
                    Log.d(TAG, "Timeout cleanup thread interrupted");
                    Thread.currentThread().interrupt();
                    break;
                } catch (Exception e) {
                    Log.e(TAG, "Error in timeout cleanup", e);
                }
            }
        });

        timeoutCleanupThread.setDaemon(true);
        timeoutCleanupThread.start();
        Log.d(TAG, "✅ Timeout cleanup thread started");
    }

    /**
     * Get queue size
     */
    public int getQueueSize() {
        return queue.size();
    }

    /**
     * Clear queue
     */
    public void clear() {
        // processedJobIds is cleared too, so IDs printed earlier are accepted again if re-added.
        queue.clear();
        processedJobIds.clear();
        Log.d(TAG, "🗑️ Queue cleared");
    }
}
