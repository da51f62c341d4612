/*
 * Keeps a separate FIFO queue of print jobs for each printer ID, so different printers print in
 * parallel while jobs for the same printer run one after another. addJob drops duplicate job IDs,
 * evicts the oldest job when a printer already has 50 waiting, enqueues the new job and starts
 * that printer's worker if none is alive. A worker polls its queue and fails jobs older than two
 * hours. For each remaining job it takes the printer lock and hands the job to the processor set
 * through setProcessor. The processor's callback either puts the job back after the retry delay or
 * records a permanent failure in Firestore, and a background thread removes expired jobs from
 * every queue once a minute.
 */
package com.alrorix.tinhtien;

import android.util.Log;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Queue system nhóm jobs theo printerId để xử lý song song
 * Mỗi printer có queue riêng và worker thread riêng
 */
public class PrinterBasedQueue {
    private static final String TAG = "PrinterBasedQueue";
    /**
     * Single shared instance, bound to one restaurant ID; getInstance(String) replaces it when a
     * different ID is passed.
     */
    private static PrinterBasedQueue instance;
    
    /**
     * Printer ID to that printer's pending jobs. Entries are created on the first addJob for an ID
     * and removed only by clear.
     */
    private final ConcurrentHashMap<String, LinkedBlockingQueue<PrintJobItem>> printerQueues;
    /**
     * Last worker started per printer. A worker removes its own entry when its loop ends, and a
     * missing or dead entry lets startWorkerForPrinter start a new one.
     */
    private final ConcurrentHashMap<String, Thread> printerWorkers;
    /**
     * Job IDs currently being printed. A job is added just before it is handed to the processor
     * and removed again on retry or permanent failure, so a repeated delivery of the same ID is
     * ignored while it is in flight. Shared by the workers and the callback threads.
     */
    private final Set<String> processedJobIds;
    /**
     * Process-wide singletons for per-printer locking, retry counting and delays, and metrics,
     * shared with any other user of those classes.
     */
    private final PrinterLockManager lockManager;
    private final RetryManager retryManager;
    private final PrintMetrics metrics;
    
    /**
     * Selects the Firestore document path for status writes and is compared in getInstance(String)
     * to decide whether to rebuild.
     */
    private String restaurantId;
    private FirebaseFirestore db;
    /**
     * Until this is non-null no worker starts, so added jobs simply wait in their queues.
     */
    private PrintJobProcessor processor;
    /**
     * Expiry scanner owned by this instance; getInstance(String) interrupts it when the instance
     * is replaced.
     */
    private Thread timeoutCleanupThread;
    
    // Timeout: 2 giờ = 7,200,000 ms
    private static final long TIMEOUT_MS = 7200000L; // 2 hours
    
    // Queue size limit per printer
    private static final int MAX_QUEUE_SIZE_PER_PRINTER = 50; // Giới hạn 50 jobs/printer
    
    private PrinterBasedQueue(String restaurantId) {
        this.printerQueues = new ConcurrentHashMap<>();
        this.printerWorkers = new ConcurrentHashMap<>();
        this.processedJobIds = ConcurrentHashMap.newKeySet();
        this.lockManager = PrinterLockManager.getInstance();
        this.retryManager = RetryManager.getInstance();
        this.metrics = PrintMetrics.getInstance();
        this.restaurantId = restaurantId;
        this.db = FirebaseFirestore.getInstance();
        
        // The scanner starts with the instance, so every instance created by getInstance(String)
        // has its own expiry thread from the start.
        startTimeoutCleanup();
        Log.d(TAG, "✅ PrinterBasedQueue initialized for restaurant: " + restaurantId);
    }
    
    /**
     * Reuses the current instance for the same restaurant. For a different restaurant the old
     * queues are emptied and the old cleanup thread stopped first, so their jobs are dropped
     * rather than printed under the new restaurant ID.
     */
    public static synchronized PrinterBasedQueue getInstance(String restaurantId) {
        // Example: the current instance is for "A" and "B" is passed. The "A" queues and in-flight
        // IDs are cleared, the "A" scanner is interrupted, and a new empty instance for "B" is
        // returned. Passing "A" again returns the same object.
        if (instance == null || !instance.restaurantId.equals(restaurantId)) {
            if (instance != null) {
                Log.w(TAG, "⚠️ Restaurant ID changed, recreating queue");
                instance.clear();
                instance.timeoutCleanupThread.interrupt();
            }
            instance = new PrinterBasedQueue(restaurantId);
        }
        return instance;
    }
    
    /**
     * Never creates an instance; it only returns the one built by getInstance(String), or throws
     * if none exists yet.
     */
    public static PrinterBasedQueue getInstance() {
        if (instance == null) {
            throw new IllegalStateException("PrinterBasedQueue not initialized. Call getInstance(restaurantId) first.");
        }
        return instance;
    }
    
    /**
     * Thêm job vào queue của printer tương ứng
     */
    public synchronized void addJob(PrintJobItem job, String printerId) {
        // Rejecting blank IDs keeps every queue key a non-blank string.
        if (printerId == null || printerId.trim().isEmpty()) {
            Log.e(TAG, "❌ Cannot add job: Invalid printer ID");
            return;
        }
        
        // A null job or a null jobId throws at the first check, because the concurrent key set
        // rejects null lookups. The catch at the end only logs it, so the job is dropped.
        try {
            // Kiểm tra và loại bỏ duplicate jobs
            if (processedJobIds.contains(job.jobId)) {
                Log.w(TAG, "⏭️ [SKIP] Job already processed, ignoring: " + job.jobId);
                return;
            }
            
            // Gán printerId vào job
            job.printerId = printerId;
            
            // Lấy hoặc tạo queue cho printer này
            LinkedBlockingQueue<PrintJobItem> queue = printerQueues.computeIfAbsent(
                printerId,
                k -> {
                    Log.d(TAG, "📋 Created new queue for printer: " + printerId);
                    return new LinkedBlockingQueue<>();
                }
            );
            
            // Check duplicate trong queue
            for (PrintJobItem queuedJob : queue) {
                // Matching is on jobId only. This runs before the oldest job may be evicted, so a
                // duplicate costs no queued job.
                if (queuedJob.jobId.equals(job.jobId)) {
                    Log.w(TAG, "⏭️ [SKIP] Job already in queue, ignoring: " + job.jobId);
                    return;
                }
            }
            
            // Check queue size limit
            if (queue.size() >= MAX_QUEUE_SIZE_PER_PRINTER) {
                // Example: with 50 jobs waiting, the head job is polled and marked failed in
                // Firestore, then the new job is offered, leaving 50. The printer ID was already
                // written into the new job above.
                Log.w(TAG, "⚠️ Queue full for printer " + printerId + " (size: " + queue.size() + "), removing oldest job");
                // Remove oldest job
                PrintJobItem oldestJob = queue.poll();
                if (oldestJob != null) {
                    updateJobStatusInFirestore(oldestJob.jobId, "failed", 
                        "QUEUE_FULL: Removed to make room for new job");
                }
            }
            
            // Thêm vào queue
            queue.offer(job);
            Log.d(TAG, "✅ Job added to queue: " + job.jobId + " → Printer: " + printerId + " (Queue size: " + queue.size() + ")");
            // The worker is started only after the job is in the queue, so a newly started worker
            // finds the queue non-empty and enters its loop.
            metrics.updateQueueSize(printerId, queue.size());
            
            // Start worker thread cho printer này nếu chưa có
            startWorkerForPrinter(printerId);
            
        } catch (Exception e) {
            Log.e(TAG, "Failed to add job to queue", e);
        }
    }
    
    /**
     * Bắt đầu worker thread cho printer
     */
    private synchronized void startWorkerForPrinter(String printerId) {
        // Without a processor nothing is started; setProcessor later starts workers for all
        // printers that have a queue.
        if (processor == null) {
            Log.w(TAG, "⚠️ Cannot start worker: Processor not set");
            return;
        }
        
        Thread existingWorker = printerWorkers.get(printerId);
        // Because this method is synchronized, the isAlive check and the put below run as one
        // step, so a second worker is not started while the first is still running.
        if (existingWorker != null && existingWorker.isAlive()) {
            Log.d(TAG, "✅ Worker already running for printer: " + printerId);
            return;
        }
        
        // Tạo worker thread mới
        Thread workerThread = new Thread(() -> {
            processPrinterQueue(printerId);
        });
        workerThread.setName("PrinterWorker-" + printerId);
        // Daemon, so worker threads do not keep the process from exiting.
        workerThread.setDaemon(true);
        workerThread.start();
        // Stored under the same monitor that the worker's cleanup block takes, so the worker
        // cannot remove its entry before it has been stored here.
        printerWorkers.put(printerId, workerThread);
        
        Log.d(TAG, "🚀 Started worker thread for printer: " + printerId);
    }
    
    /**
     * Process queue cho một printer cụ thể
     */
    private void processPrinterQueue(String printerId) {
        // The queue object is read once. If clear runs later, this worker keeps its reference to
        // the emptied queue, finds it empty and leaves the loop.
        LinkedBlockingQueue<PrintJobItem> queue = printerQueues.get(printerId);
        if (queue == null) {
            Log.w(TAG, "⚠️ Queue not found for printer: " + printerId);
            return;
        }
        
        Log.d(TAG, "🖨️ Worker started processing queue for printer: " + printerId);
        
        while (!queue.isEmpty() || Thread.currentThread().isInterrupted()) {
            try {
                // Poll với timeout để có thể check interrupt
                PrintJobItem job = queue.poll(1, TimeUnit.SECONDS);
                
                // Null only if the queue stayed empty for the whole second, for example because
                // the scanner removed the job. The metric is refreshed and the loop condition is
                // checked again.
                if (job == null) {
                    metrics.updateQueueSize(printerId, queue.size());
                    continue;
                }
                
                // Update queue size metric
                metrics.updateQueueSize(printerId, queue.size());
                
                // Kiểm tra job timeout (2 giờ)
                long age = System.currentTimeMillis() - job.createdAt;
                // Example: a job created 3 hours ago has an age of about 10,800,000 ms, which
                // exceeds 7,200,000, so it is failed without printing. A retried job keeps its
                // original createdAt, so time spent in retries also counts toward the limit.
                if (age > TIMEOUT_MS) {
                    Log.w(TAG, "⏰ Job timeout (age: " + age + "ms): " + job.jobId);
                    updateJobStatusInFirestore(job.jobId, "failed", "TIMEOUT: Job expired after 2 hours");
                    continue;
                }
                
                Log.d(TAG, "🖨️ Processing job: " + job.jobId + " on printer: " + printerId);
                // Added before the lock is taken, so each failure path below must remove the ID
                // again or later deliveries of this job would keep being skipped.
                processedJobIds.add(job.jobId);
                
                // Start metrics tracking
                final long startTime = System.currentTimeMillis();
                // startTime is captured in a final variable so the callbacks can compute
                // processing time on whatever thread calls them.
                metrics.recordJobStarted(printerId);
                
                // Acquire lock cho printer này
                if (!lockManager.acquireLock(printerId)) {
                    // A lock failure is final: the job is marked failed and is not handed to the
                    // retry logic.
                    Log.e(TAG, "❌ Failed to acquire lock for printer: " + printerId);
                    updateJobStatusInFirestore(job.jobId, "failed", "LOCK_ERROR: Failed to acquire printer lock");
                    processedJobIds.remove(job.jobId);
                    long processingTime = System.currentTimeMillis() - startTime;
                    metrics.recordJobCompleted(printerId, false, processingTime);
                    continue;
                }
                
                // The lock is released in the finally block once processJob returns and the 100 ms
                // pause ends, not when a callback fires. A callback that runs later on another
                // thread therefore runs without the lock. The pause is skipped if processJob
                // throws.
                try {
                    // Process job
                    processor.processJob(job, new PrintJobCallback() {
                        @Override
                        public void onSuccess(String jobId) {
                            long processingTime = System.currentTimeMillis() - startTime;
                            Log.d(TAG, "✅ Job printed successfully: " + jobId + " (took " + processingTime + "ms)");
                            retryManager.resetRetryInfo(jobId);
                            metrics.recordJobCompleted(printerId, true, processingTime);
                        }
                        
                        @Override
                        public void onError(String jobId, String error) {
                            Log.e(TAG, "❌ Job print failed: " + jobId + " - " + error);
                            long processingTime = System.currentTimeMillis() - startTime;
                            
                            // Kiểm tra có retry được không
                            if (retryManager.shouldRetry(jobId, error)) {
                                // A retryable error counts as one failed attempt. The ID is then
                                // released and a separate thread waits the retry delay before
                                // putting the same job object back at the tail of this printer's
                                // queue.
                                retryManager.incrementRetryCount(jobId);
                                metrics.recordRetry(printerId);
                                long delay = retryManager.getRetryDelay(jobId);
                                Log.d(TAG, "🔄 Scheduling retry for job: " + jobId + " after " + delay + "ms");
                                
                                // Re-add to queue after delay
                                processedJobIds.remove(jobId); // Allow retry
                                metrics.recordJobCompleted(printerId, false, processingTime); // Count as failed first
                                new Thread(() -> {
                                    try {
                                        Thread.sleep(delay);
                                        LinkedBlockingQueue<PrintJobItem> retryQueue = 
                                            printerQueues.get(printerId);
                                        // PrintJobItem does not override equals, so this check
                                        // only prevents the same object from being queued twice.
                                        // The re-add bypasses addJob, so neither the jobId
                                        // duplicate check nor the 50-job cap applies to it.
                                        if (retryQueue != null && !retryQueue.contains(job)) {
                                            retryQueue.offer(job);
                                            Log.d(TAG, "🔄 Job re-added to queue for retry: " + jobId);
                                            // The original worker may have exited while the delay
                                            // ran, so a worker is started again here if none is
                                            // alive.
                                            startWorkerForPrinter(printerId);
                                        }
                                    } catch (InterruptedException e) {
                                        Log.d(TAG, "Retry delay interrupted for job: " + jobId);
                                    }
                                }).start();
                            } else {
                                // Failed permanently
                                updateJobStatusInFirestore(jobId, "failed", error);
                                // On a permanent failure the Firestore status is written, the ID
                                // is released and the retry state is reset, so a later delivery of
                                // the same ID starts with a fresh retry count.
                                processedJobIds.remove(jobId);
                                retryManager.resetRetryInfo(jobId);
                                metrics.recordJobCompleted(printerId, false, processingTime);
                            }
                        }
                    });
                    
                    // Small delay giữa các jobs
                Thread.sleep(100);
                    
                } catch (Exception jobException) {
                    // An exception thrown by processJob is treated as a permanent failure with no
                    // retry. The stored message records the exception class and text.
                    long processingTime = System.currentTimeMillis() - startTime;
                    Log.e(TAG, "❌ Exception while processing job: " + job.jobId + " on printer: " + printerId, jobException);
                    String errorMsg = "EXCEPTION: " + jobException.getClass().getSimpleName() + ": " + jobException.getMessage();
                    updateJobStatusInFirestore(job.jobId, "failed", errorMsg);
                    processedJobIds.remove(job.jobId);
                    metrics.recordJobCompleted(printerId, false, processingTime);
                } finally {
                    // Release lock
                    lockManager.releaseLock(printerId);
                }
                
            } catch (InterruptedException e) {
                // An interrupt during the poll or the pause restores the interrupt flag and ends
                // the loop, then falls through to the cleanup below.
                Log.d(TAG, "Worker interrupted for printer: " + printerId);
                Thread.currentThread().interrupt();
                break;
            } catch (Exception e) {
                // Any other error is logged and the loop moves on to the next job. A lock taken
                // for the current job was already released by the inner finally.
                Log.e(TAG, "Error processing job in queue for printer: " + printerId, e);
            }
        }
        
        // Cleanup worker. A job added after the empty check above saw this worker alive, so it
        // gets a new worker here.
        synchronized (this) {
            printerWorkers.remove(printerId);
            if (!queue.isEmpty()) {
                startWorkerForPrinter(printerId);
            }
        }
        Log.d(TAG, "✅ Worker finished for printer: " + printerId);
    }
    
    /**
     * Set processor để xử lý jobs
     */
    public void setProcessor(PrintJobProcessor processor) {
        // Each worker reads this field for every job, so replacing the processor takes effect from
        // the next job a worker takes.
        this.processor = processor;
        Log.d(TAG, "✅ Processor set");
        
        // Start workers cho các printers đã có jobs
        for (String printerId : printerQueues.keySet()) {
            // Queues that are already empty also get a worker, which finds nothing to do and exits
            // at once.
            startWorkerForPrinter(printerId);
        }
    }
    
    /**
     * Update job status trong Firestore
     */
    private void updateJobStatusInFirestore(String jobId, String status, String error) {
        // The write runs on a new thread and its result is only logged; callers neither wait for
        // it nor learn whether it succeeded. Firestore's update requires the printJobs document to
        // exist, otherwise the failure listener logs the error.
        new Thread(() -> {
            try {
                DocumentReference jobRef = db
                    .collection("restaurants")
                    .document(restaurantId)
                    .collection("printJobs")
                    .document(jobId);
                
                jobRef.update(
                    "status", status,
                    "lastError", error,
                    "lastAttemptAt", com.google.firebase.Timestamp.now()
                )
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
     */
    private void startTimeoutCleanup() {
        // Once a minute, removes every job older than TIMEOUT_MS from all queues, then marks the
        // removed jobs failed after the scan has finished.
        timeoutCleanupThread = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    Thread.sleep(60000); // Check mỗi phút
                    long currentTime = System.currentTimeMillis();
                    List<PrintJobItem> timeoutJobs = new ArrayList<>();
                    
                    // Scan all queues for timeout jobs
                    for (Map.Entry<String, LinkedBlockingQueue<PrintJobItem>> entry : printerQueues.entrySet()) {
                        String printerId = entry.getKey();
                        LinkedBlockingQueue<PrintJobItem> queue = entry.getValue();
                        
                        // LinkedBlockingQueue iterators are weakly consistent, so it.remove()
                        // works while workers are polling the same queue.
                        synchronized (queue) {
                            Iterator<PrintJobItem> it = queue.iterator();
                            while (it.hasNext()) {
                                PrintJobItem job = it.next();
                                if (currentTime - job.createdAt > TIMEOUT_MS) {
                                    timeoutJobs.add(job);
                                    it.remove();
                                }
                            }
                        }
                    }
                    
                    // Mark timeout jobs as failed
                    for (PrintJobItem job : timeoutJobs) {
                        // The Firestore writes happen outside the queue locks, one per expired
                        // job, using the time taken at the start of this pass.
                        Log.w(TAG, "⏰ Auto-marking timeout job as failed: " + job.jobId + " (age: " + (currentTime - job.createdAt) + "ms)");
                        updateJobStatusInFirestore(job.jobId, "failed", "TIMEOUT: Job expired after 2 hours");
                    }
                    
                } catch (InterruptedException e) {
                    // The interrupt from getInstance(String) lands here and ends the scanner for
                    // good.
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
     * Lấy tổng số jobs trong tất cả queues
     */
    public int getTotalQueueSize() {
        // Sums the sizes queue by queue while workers keep polling, so the total is a snapshot
        // rather than an exact count.
        int total = 0;
        for (LinkedBlockingQueue<PrintJobItem> queue : printerQueues.values()) {
            total += queue.size();
        }
        return total;
    }
    
    /**
     * Lấy số jobs trong queue của một printer
     */
    public int getQueueSize(String printerId) {
        LinkedBlockingQueue<PrintJobItem> queue = printerQueues.get(printerId);
        // An unknown printer ID returns 0 instead of creating a queue.
        return queue != null ? queue.size() : 0;
    }
    
    /**
     * Lấy số printers đang có jobs trong queue
     */
    public int getActivePrinterCount() {
        int count = 0;
        for (LinkedBlockingQueue<PrintJobItem> queue : printerQueues.values()) {
            // A job that is currently printing has already left its queue, so a printer busy with
            // its last job is not counted.
            if (!queue.isEmpty()) {
                count++;
            }
        }
        return count;
    }
    
    /**
     * Clear all queues
     */
    public void clear() {
        // Queues are emptied before the map is cleared, so workers still holding a queue find it
        // empty and exit. The removed jobs get no Firestore status, and clearing the in-flight IDs
        // lets those job IDs be added again.
        for (LinkedBlockingQueue<PrintJobItem> queue : printerQueues.values()) {
            queue.clear();
        }
        printerQueues.clear();
        processedJobIds.clear();
        Log.d(TAG, "🗑️ All queues cleared");
    }
    
    /**
     * Called on the printer's worker thread while the printer lock is held. The outcome is
     * reported through the callback, which may be called after processJob returns.
     */
    public interface PrintJobProcessor {
        void processJob(PrintJobItem job, PrintJobCallback callback);
    }
    
    /**
     * onSuccess clears the retry state. onError either schedules a delayed re-add or records a
     * permanent failure, depending on RetryManager.
     */
    public interface PrintJobCallback {
        void onSuccess(String jobId);
        void onError(String jobId, String error);
    }
    
    /**
     * Job payload. addJob detects duplicates by comparing jobId strings, while the retry re-add
     * compares objects by identity.
     */
    public static class PrintJobItem {
        public String jobId;
        public String type;
        public String imageBase64;
        public String dataJson;
        public JSONObject config;
        public long createdAt;
        public String printerId; // PrinterID để nhóm queue
        
        public PrintJobItem(String jobId, String type, String imageBase64, String dataJson, JSONObject config) {
            this.jobId = jobId;
            this.type = type;
            this.imageBase64 = imageBase64;
            this.dataJson = dataJson;
            this.config = config;
            // Set once at construction. Both timeout checks measure age from this value, so time
            // spent before addJob also counts toward the two-hour limit.
            this.createdAt = System.currentTimeMillis();
            this.printerId = null; // Sẽ được set khi add vào queue
        }
    }
}
