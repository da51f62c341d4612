package com.alrorix.tinhtien;

import android.util.Log;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * SequentialPrintQueue - Hàng đợi tuần tự để xử lý print jobs
 * 
 * Đảm bảo:
 * - Chỉ một job được in tại một thời điểm
 * - Xóa job thành công ngay sau khi in xong
 * - Đợi một khoảng ngắn cho Firestore đồng bộ trước khi xử lý job tiếp theo
 * - Claim job bằng transaction để tránh nhiều thiết bị in cùng một job
 */
public class SequentialPrintQueue {
    private static final String TAG = "SequentialPrintQueue";
    private static final long CONFIRMATION_TIMEOUT_MS = 10000; // 10 seconds
    private static final long DELAY_BETWEEN_JOBS_MS = 500; // Delay giữa các jobs

    private static SequentialPrintQueue instance;

    private LinkedBlockingQueue<PrintJobItem> queue;
    private AtomicBoolean isProcessing;
    private AtomicBoolean shouldStop;
    private Thread workerThread;

    private String restaurantId;
    private String deviceId;
    private FirebaseFirestore db;
    private PrintJobProcessor processor;

    // Callback interface để xử lý in
    public interface PrintJobProcessor {
        PrintResult processJob(String jobId, PrintJobListener.PrintJobData jobData);
    }

    private static class PrintJobItem {
        String jobId;
        PrintJobListener.PrintJobData jobData;

        PrintJobItem(String jobId, PrintJobListener.PrintJobData jobData) {
            this.jobId = jobId;
            this.jobData = jobData;
        }
    }

    public static class PrintResult {
        public String status; // "completed", "failed"
        public String error;

        public PrintResult(String status, String error) {
            this.status = status;
            this.error = error;
        }
    }

    private SequentialPrintQueue() {
        this.queue = new LinkedBlockingQueue<>();
        this.isProcessing = new AtomicBoolean(false);
        this.shouldStop = new AtomicBoolean(false);
        this.db = FirebaseFirestore.getInstance();
    }

    /**
     * Lazy creation is synchronized so that only one queue, and therefore one worker, exists per
     * process.
     */
    public static synchronized SequentialPrintQueue getInstance() {
        if (instance == null) {
            instance = new SequentialPrintQueue();
        }
        return instance;
    }

    /**
     * This must be called before the first enqueue. Otherwise restaurantId and processor are null,
     * and every job fails inside the worker's catch block.
     */
    public void initialize(String restaurantId, String deviceId, PrintJobProcessor processor) {
        this.restaurantId = restaurantId;
        this.deviceId = deviceId;
        this.processor = processor;
        Log.d(TAG, "✅ SequentialPrintQueue initialized for restaurant: " + restaurantId);
    }

    /**
     * Thêm print job vào queue
     */
    public void enqueue(String jobId, PrintJobListener.PrintJobData jobData) {
        // Once stop() has run, enqueue refuses every job. startWorker resets shouldStop, but it is
        // never reached from here after a stop.
        if (shouldStop.get()) {
            Log.w(TAG, "⚠️ Queue is stopped, ignoring job: " + jobId);
            return;
        }

        PrintJobItem item = new PrintJobItem(jobId, jobData);
        queue.offer(item);
        Log.d(TAG, "📥 [QUEUE] Added job to queue: " + jobId + " (queue size: " + queue.size() + ")");

        // Khởi động worker thread nếu chưa chạy
        synchronized (this) {
            // The check and the start happen under this lock, so concurrent enqueue calls cannot
            // start two workers. A worker that has died is replaced on the next enqueue.
            if (workerThread == null || !workerThread.isAlive()) {
                startWorker();
            }
        }
    }

    /**
     * Khởi động worker thread để xử lý queue
     */
    private void startWorker() {
        // Clearing the flag before starting ensures a new worker does not exit immediately on a
        // stale stop request.
        shouldStop.set(false);
        workerThread = new Thread(() -> {
            Log.d(TAG, "🚀 [WORKER] Sequential print worker thread started");

            while (!shouldStop.get() && !Thread.currentThread().isInterrupted()) {
                try {
                    // Lấy job từ queue (blocking)
                    PrintJobItem item = queue.take();

                    // Đánh dấu đang xử lý
                    isProcessing.set(true);
                    currentJob = item;
                    Log.d(TAG, "🖨️ [WORKER] Processing job: " + item.jobId + " (queue size: " + queue.size() + ")");

                    // BƯỚC 1: Claim job bằng transaction
                    boolean claimed = claimJobViaTransaction(item.jobId);
                    // If the job cannot be claimed, it is dropped from the local queue without
                    // printing and without the inter-job delay.
                    if (!claimed) {
                        Log.d(TAG, "⏭️ [WORKER] Job already claimed by another process: " + item.jobId);
                        isProcessing.set(false);
                        currentJob = null;
                        continue;
                    }

                    // BƯỚC 2: Xử lý in (gọi processor)
                    PrintResult result = processor.processJob(item.jobId, item.jobData);

                    // BƯỚC 3: Cập nhật trạng thái thành công/thất bại
                    if ("completed".equals(result.status)) {
                        // Xóa job ngay sau khi in thành công
                        deleteJobOnSuccess(item.jobId);
                    } else {
                        // Đánh dấu failed nếu in lỗi
                        markJobAsFailed(item.jobId, result.error);
                    }

                    // BƯỚC 4: Đợi ngắn để Firestore đồng bộ
                    boolean confirmed = waitForStatusConfirmation(item.jobId, result.status, CONFIRMATION_TIMEOUT_MS);
                    if (!confirmed) {
                        Log.w(TAG, "⚠️ [WORKER] Confirmation timeout for job: " + item.jobId + ", but continuing...");
                    }

                    // Đánh dấu đã xử lý xong
                    isProcessing.set(false);
                    currentJob = null;

                    // Delay nhỏ trước job tiếp theo
                    Thread.sleep(DELAY_BETWEEN_JOBS_MS);

                } catch (InterruptedException e) {
                    Log.d(TAG, "⚠️ [WORKER] Worker thread interrupted");
                    // The interrupt flag is restored so the loop condition also sees it. stop()
                    // relies on this to end a worker blocked in take().
                    Thread.currentThread().interrupt();
                    break;
                } catch (Exception e) {
                    // The item that threw is not requeued. After a 1 s back-off the loop takes the
                    // next item.
                    Log.e(TAG, "❌ [WORKER] Error processing job", e);
                    isProcessing.set(false);
                    currentJob = null;
                    try {
                        Thread.sleep(1000); // Đợi 1s trước khi tiếp tục
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }

            Log.d(TAG, "🛑 [WORKER] Worker thread stopped");
        });

        workerThread.setName("SequentialPrintQueue-Worker");
        // As a daemon thread, the worker does not keep the process alive.
        workerThread.setDaemon(true);
        workerThread.start();
    }

    /**
     * Claim job bằng Firestore transaction (atomic)
     */
    private boolean claimJobViaTransaction(String jobId) {
        DocumentReference jobRef = db.collection("restaurants")
                .document(restaurantId)
                .collection("printJobsV2")
                .document(jobId);

        AtomicBoolean claimed = new AtomicBoolean(false);
        CountDownLatch latch = new CountDownLatch(1);

        // The transaction function can be retried by Firestore on contention, so it must only read
        // and write through the transaction. It returns false when the document is gone or its
        // status is neither "pending" nor "printing". A job already in "printing" can still be
        // claimed again by this device, but not by another.
        db.runTransaction(transaction -> {
            DocumentSnapshot snapshot = transaction.get(jobRef);
            if (!snapshot.exists()) {
                return false; // Job đã bị xóa
            }

            String currentStatus = snapshot.getString("status");
            if (!"pending".equals(currentStatus) && !"printing".equals(currentStatus)) {
                return false; // Job đã được xử lý
            }
            if ("printing".equals(currentStatus) && !deviceId.equals(snapshot.getString("claimedBy"))) {
                return false; // Job đang được thiết bị khác in
            }

            // Claim job
            Map<String, Object> updates = new HashMap<>();
            updates.put("status", "printing");
            updates.put("claimedBy", deviceId);
            updates.put("claimedAt", Timestamp.now());
            updates.put("processingStartedAt", Timestamp.now());

            transaction.update(jobRef, updates);
            return true;
        }).addOnSuccessListener(result -> {
            // The transaction result is a boxed Boolean, so a null result counts as not claimed.
            claimed.set(result != null && result);
            latch.countDown();
        }).addOnFailureListener(e -> {
            Log.e(TAG, "❌ [CLAIM] Transaction failed for job: " + jobId, e);
            claimed.set(false);
            latch.countDown();
        });

        try {
            // If the transaction has not reported back within 15 seconds, its outcome is still
            // awaited: it can commit later, and a late claim must not be left unprinted.
            boolean completed = latch.await(15, TimeUnit.SECONDS);
            if (!completed) {
                Log.w(TAG, "⏰ [CLAIM] Timeout waiting for transaction: " + jobId);
                latch.await();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }

        return claimed.get();
    }

    /**
     * Xóa job ngay sau khi in thành công
     */
    private void deleteJobOnSuccess(String jobId) {
        DocumentReference jobRef = db.collection("restaurants")
                .document(restaurantId)
                .collection("printJobsV2")
                .document(jobId);

        CountDownLatch latch = new CountDownLatch(1);

        // The document is deleted only while its status is still "printing". A job whose status
        // was changed elsewhere after the claim is left untouched. Because of retries, the log
        // lines inside this function can appear more than once.
        db.runTransaction(transaction -> {
            DocumentSnapshot snapshot = transaction.get(jobRef);
            if (!snapshot.exists()) {
                Log.w(TAG, "⚠️ [DELETE] Job doesn't exist: " + jobId);
                return false;
            }

            String currentStatus = snapshot.getString("status");
            if ("printing".equals(currentStatus)) {
                // Xóa job ngay sau khi in thành công
                transaction.delete(jobRef);
                Log.d(TAG, "✅ [DELETE] Job deleted: " + jobId);
                return true;
            }

            Log.w(TAG, "⚠️ [DELETE] Job status is not 'printing': " + currentStatus);
            return false;
        }).addOnSuccessListener(result -> {
            if (result != null && result) {
                Log.d(TAG, "✅ [DELETE] Successfully deleted job: " + jobId);
            } else {
                Log.w(TAG, "⚠️ [DELETE] Job deletion returned false: " + jobId);
            }
            latch.countDown();
        }).addOnFailureListener(e -> {
            Log.e(TAG, "❌ [DELETE] Failed to delete job: " + jobId, e);
            latch.countDown();
        });

        try {
            // At most 10 seconds are spent waiting here, and the outcome does not change what the
            // worker does next.
            latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Đánh dấu job là failed
     */
    private void markJobAsFailed(String jobId, String error) {
        DocumentReference jobRef = db.collection("restaurants")
                .document(restaurantId)
                .collection("printJobsV2")
                .document(jobId);

        Map<String, Object> updates = new HashMap<>();
        updates.put("status", "failed");
        // A null error from the processor is stored as "Unknown error", so lastError is never
        // null.
        updates.put("lastError", error != null ? error : "Unknown error");
        updates.put("completedAt", Timestamp.now());
        updates.put("completedBy", deviceId);
        updates.put("updatedAt", Timestamp.now());

        // This call does not wait for the result, so the worker continues before the write lands.
        // A Firestore update fails when the document no longer exists, and that failure is only
        // logged.
        jobRef.update(updates)
                .addOnSuccessListener(aVoid -> Log.d(TAG, "✅ [FAILED] Job marked as failed: " + jobId + " - " + error))
                .addOnFailureListener(e -> Log.e(TAG, "❌ [FAILED] Failed to mark job as failed: " + jobId, e));
    }

    /**
     * Đơn giản: chỉ đợi cố định 1 giây rồi coi như status đã được cập nhật
     * (timeoutMs không được dùng)
     */
    private boolean waitForStatusConfirmation(String jobId, String expectedStatus, long timeoutMs) {
        try {
            // This is a fixed 1 s pause that ignores timeoutMs. It returns false only when the
            // thread is interrupted.
            Thread.sleep(1000);
            Log.d(TAG, "✅ [CONFIRM] Assumed job status updated: " + jobId + " → " + expectedStatus);
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * Dừng queue (khi cần)
     */
    public void stop() {
        // The flag is set before the interrupt, so the worker exits its loop whether it was
        // sleeping or blocked in take(). Jobs still waiting in the queue are discarded, not
        // processed.
        shouldStop.set(true);
        if (workerThread != null) {
            workerThread.interrupt();
        }
        queue.clear();
        Log.d(TAG, "🛑 SequentialPrintQueue stopped");
    }

    /**
     * Lấy số lượng jobs trong queue
     */
    public int getQueueSize() {
        return queue.size();
    }

    /**
     * Kiểm tra xem có đang xử lý job không
     */
    public boolean isProcessing() {
        return isProcessing.get();
    }

    /**
     * Lấy job ID đang được xử lý (nếu có)
     */
    public String getCurrentJobId() {
        // This reflects the claimed or in-flight item. It is null between jobs and after a failed
        // claim.
        PrintJobItem job = currentJob;
        return job != null ? job.jobId : null;
    }

    private volatile PrintJobItem currentJob;
}
