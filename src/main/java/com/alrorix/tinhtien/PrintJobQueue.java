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
 * Queue xử lý job in tuần tự trên 1 luồng
 * Đảm bảo: FIFO, không xóa job, gọi callback khi xong/lỗi
 *
 * 1. Deduplication: Bỏ qua job trùng jobId đã processed
 * 2. Timeout: Tự động mark failed nếu job tồn tại > 2 giờ
 * 3. Tracking: Log jobId đang process để debug
 */
public class PrintJobQueue {
    private static final String TAG = "PrintJobQueue";
    private static PrintJobQueue instance;
    /**
     * 2 h = 2 * 60 * 60 * 1000 = 7,200,000 ms; int arithmetic, then widened to long. Compared
     * against a job's age in milliseconds both at dequeue time and by the cleanup thread.
     */
    private static final long TIMEOUT_MS = 2 * 60 * 60 * 1000;  // 2 giờ timeout
    
    private LinkedBlockingQueue<PrintJobItem> queue;
    private Thread timeoutCleanupThread;
    
    // Deduplication set: lưu jobId đã process để tránh reprint
    private Set<String> processedJobIds;
    
    private String restaurantId;
    private FirebaseFirestore db;
    private boolean isProcessing = false;
    private PrintJobProcessor processor;

    /**
     * Item in print job queue
     */
    public static class PrintJobItem {
        public String jobId;
        public String type;
        public String imageBase64;
        public String dataJson;
        public JSONObject config;
        /**
         * Set from the device clock when the item is built, not from any server time, so the 2
         * hour timeout counts from the moment this object was constructed.
         */
        public long createdAt;  // Track creation time for timeout

        public PrintJobItem(String jobId, String type, String imageBase64, String dataJson, JSONObject config) {
            this.jobId = jobId;
            this.type = type;
            this.imageBase64 = imageBase64;
            this.dataJson = dataJson;
            this.config = config;
            this.createdAt = System.currentTimeMillis();
        }
    }

    /**
     * Callback cho processor
     */
    public interface PrintJobCallback {
        void onSuccess(String jobId);
        void onError(String jobId, String error);
    }

    /**
     * Interface để xử lý job từ bên ngoài
     */
    public interface PrintJobProcessor {
        void processJob(PrintJobItem job, PrintJobCallback callback);
    }

    private PrintJobQueue(String restaurantId) {
        this.restaurantId = restaurantId;
        this.db = FirebaseFirestore.getInstance();
        this.queue = new LinkedBlockingQueue<>();
        this.processedJobIds = Collections.synchronizedSet(new HashSet<>());  // Dedup set (worker and callback threads)
        startTimeoutCleanup();  // Start timeout cleanup thread
        Log.d(TAG, "✅ PrintJobQueue initialized for restaurant: " + restaurantId);
    }

    /**
     * Singleton pattern - 1 queue per restaurant
     */
    public static synchronized PrintJobQueue getInstance(String restaurantId) {
        // A different restaurantId replaces the singleton. The old instance is cleared and its
        // cleanup thread stopped, but any jobs it was processing still finish on the old worker
        // thread.
        if (instance == null || !instance.restaurantId.equals(restaurantId)) {
            if (instance != null) {
                Log.w(TAG, "⚠️ Restaurant ID changed, recreating queue");
                instance.clear();
                instance.timeoutCleanupThread.interrupt();
            }
            instance = new PrintJobQueue(restaurantId);
        }
        return instance;
    }

    /**
     * Get existing instance (must call getInstance(restaurantId) first)
     */
    public static PrintJobQueue getInstance() {
        // Returns whatever instance was last built, even one for another restaurant; it throws
        // only when no instance exists yet.
        if (instance == null) {
            throw new IllegalStateException("PrintJobQueue not initialized. Call getInstance(restaurantId) first.");
        }
        return instance;
    }

    /**
     * Thêm job vào queue
     * Check duplicate jobId trước khi add
     */
    public synchronized void addJob(PrintJobItem job) {
        try {
            // Check 1: Nếu job đã processed, bỏ qua để tránh reprint
            if (processedJobIds.contains(job.jobId)) {
                Log.w(TAG, "⏭️ [SKIP] Job already processed, ignoring: " + job.jobId);
                return;
            }
            
            // Check 2: Nếu job đang trong queue, bỏ qua
            for (PrintJobItem queuedJob : queue) {
                if (queuedJob.jobId.equals(job.jobId)) {
                    Log.w(TAG, "⏭️ [SKIP] Job already in queue, ignoring: " + job.jobId);
                    return;
                }
            }
            
            // Job hợp lệ → add vào queue
            queue.offer(job);
            Log.d(TAG, "✅ Job added to queue: " + job.jobId + " (Queue size: " + queue.size() + ")");
            
            // Tự động bắt đầu xử lý nếu chưa
            if (!isProcessing) {
                startProcessing();
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to add job to queue", e);
        }
    }

    /**
     * Bắt đầu xử lý queue (chạy ở background thread)
     */
    private synchronized void startProcessing() {
        if (isProcessing || processor == null) {
            return;
        }

        isProcessing = true;
        new Thread(() -> {
            // The worker exits as soon as the queue looks empty, and the flag is reset only after
            // that. A job added between those two points sees isProcessing still true, so the
            // worker starts a new one for it when it resets the flag.
            while (!queue.isEmpty()) {
                try {
                    // Lấy job từ queue (chờ tối đa 1 giây)
                    PrintJobItem job = queue.poll(1, TimeUnit.SECONDS);
                    if (job == null) continue;

                    // Check nếu job bị timeout → mark failed
                    long jobAge = System.currentTimeMillis() - job.createdAt;
                    // Expired jobs are marked failed in Firestore but are not added to
                    // processedJobIds, so the same jobId can be queued again.
                    if (jobAge > TIMEOUT_MS) {
                        Log.w(TAG, "⏰ Job timeout (age: " + jobAge + "ms): " + job.jobId);
                        updateJobStatusInFirestore(job.jobId, "failed", "TIMEOUT: Job expired after 2 hours");
                        continue;  // Skip processing
                    }

                    Log.d(TAG, "🖨️ Processing job: " + job.jobId);
                    
                    // Lưu vào processedJobIds TRƯỚC khi process để chặn job trùng
                    processedJobIds.add(job.jobId);

                    // Gửi job tới processor
                    processor.processJob(job, new PrintJobCallback() {
                        @Override
                        public void onSuccess(String jobId) {
                            Log.d(TAG, "✅ Job printed successfully: " + jobId);
                        }

                        @Override
                        public void onError(String jobId, String error) {
                            Log.e(TAG, "❌ Job print failed: " + jobId + " - " + error);
                            // Cập nhật Firestore với error, nhưng KHÔNG xóa job
                            updateJobStatusInFirestore(jobId, "failed", error);
                            // Remove khỏi processedJobIds để job có thể được thêm lại
                            processedJobIds.remove(jobId);
                        }
                    });

                    // Đợi 100ms giữa các job
                    Thread.sleep(100);

                } catch (InterruptedException e) {
                    Log.e(TAG, "Processing interrupted", e);
                    Thread.currentThread().interrupt();
                    break;
                } catch (Exception e) {
                    Log.e(TAG, "Error processing job", e);
                }
            }
            synchronized (PrintJobQueue.this) {
                isProcessing = false;
                if (!queue.isEmpty()) {
                    startProcessing();
                }
            }
            Log.d(TAG, "✅ Queue processing completed");
        }).start();
    }

    /**
     * Đặt processor xử lý job
     */
    public void setProcessor(PrintJobProcessor processor) {
        this.processor = processor;
        // Nếu có job pending, bắt đầu xử lý
        if (!queue.isEmpty() && !isProcessing) {
            startProcessing();
        }
    }

    /**
     * Cập nhật job status trong Firestore (không xóa)
     */
    private void updateJobStatusInFirestore(String jobId, String status, String errorMessage) {
        // The update runs on its own thread, and the Task listeners report the result. update()
        // fails when the document does not exist, so the write never creates a job.
        new Thread(() -> {
            try {
                DocumentReference jobRef = db.collection("restaurants")
                    .document(restaurantId)
                    .collection("printJobs")
                    .document(jobId);

                jobRef.update(
                    "status", status,
                    "lastError", errorMessage,
                    "lastAttemptAt", Timestamp.now()
                ).addOnSuccessListener(unused -> {
                    Log.d(TAG, "✅ Job status updated to '" + status + "': " + jobId);
                }).addOnFailureListener(e -> {
                    Log.e(TAG, "❌ Failed to update job status: " + jobId, e);
                });
            } catch (Exception e) {
                Log.e(TAG, "❌ Error updating job status in Firestore: " + jobId, e);
            }
        }).start();
    }

    /**
     * Xóa job khỏi Firestore
     */
    private void deleteJobFromFirestore(String jobId) {
        new Thread(() -> {
            try {
                DocumentReference jobRef = db.collection("restaurants")
                    .document(restaurantId)
                    .collection("printJobs")
                    .document(jobId);

                jobRef.delete()
                    .addOnSuccessListener(unused -> {
                        Log.d(TAG, "✅ Job deleted from Firestore: " + jobId);
                    })
                    .addOnFailureListener(e -> {
                        Log.e(TAG, "❌ Failed to delete job: " + jobId, e);
                    });
            } catch (Exception e) {
                Log.e(TAG, "❌ Error deleting job from Firestore: " + jobId, e);
            }
        }).start();
    }

    /**
     * Start background timeout cleanup thread
     * Kiểm tra định kỳ và auto-mark timeout jobs as failed
     */
    private void startTimeoutCleanup() {
        timeoutCleanupThread = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    // Kiểm tra mỗi 1 phút
                    Thread.sleep(60 * 1000);
                    
                    long currentTime = System.currentTimeMillis();
                    List<PrintJobItem> timeoutJobs = new ArrayList<>();
                    
                    // Scan queue để tìm timeout jobs
                    synchronized (queue) {
                        Iterator<PrintJobItem> iter = queue.iterator();
                        while (iter.hasNext()) {
                            PrintJobItem job = iter.next();
                            if ((currentTime - job.createdAt) > TIMEOUT_MS) {
                                timeoutJobs.add(job);
                                iter.remove();  // Remove timeout job từ queue
                            }
                        }
                    }
                    
                    // Mark timeout jobs as failed in Firestore
                    for (PrintJobItem job : timeoutJobs) {
                        Log.w(TAG, "⏰ Auto-marking timeout job as failed: " + job.jobId + 
                                " (age: " + (currentTime - job.createdAt) + "ms)");
                        updateJobStatusInFirestore(job.jobId, "failed", 
                                "TIMEOUT: Job expired after 2 hours");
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
        // Daemon so this thread alone does not keep the process alive.
        timeoutCleanupThread.setDaemon(true);
        timeoutCleanupThread.start();
        Log.d(TAG, "✅ Timeout cleanup thread started");
    }

    /**
     * Lấy số lượng job đang chờ
     */
    public int getQueueSize() {
        return queue.size();
    }

    /**
     * Xóa toàn bộ queue
     */
    public void clear() {
        // Drops pending items only; processedJobIds and the worker thread are left as they are.
        queue.clear();
        Log.d(TAG, "🗑️ Queue cleared");
    }
}
