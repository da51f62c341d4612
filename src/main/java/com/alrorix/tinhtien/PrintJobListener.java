/*
 * Watches the restaurant's printJobsV2 Firestore collection for documents whose status is pending.
 * Each added or modified document becomes a PrintJobData, which goes to the caller only after a
 * transaction has switched that job from pending to printing for this device. startListening must
 * run first, since it stores the callback that every later listener event and claim result uses.
 * stopListening removes the snapshot listener. Jobs created before this object was constructed are
 * skipped. The markJobAs methods write later status changes back to the same document path and do
 * not depend on the listener.
 */
package com.alrorix.tinhtien;

import android.util.Log;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.MetadataChanges;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

/**
 * Listens for print jobs in Firestore in realtime with retry support.
 * Uses Firestore Transactions to atomically claim jobs and prevent race conditions.
 */
public class PrintJobListener {
    private static final String TAG = "PrintJobListener";

    /**
     * Receiver that startListening registers. onNewPrintJob fires only after a successful claim
     * transaction. onError covers listener errors, parse exceptions and failed claim transactions.
     * onDebugLog gets short status strings for each snapshot and each change.
     */
    public interface PrintJobCallback {
        void onNewPrintJob(String jobId, PrintJobData data);
        void onError(String error);
        void onDebugLog(String message);  // Visual debug logging
    }

    /**
     * Used only by markJobAsPrinting, which calls onSuccess whether the update succeeds or fails,
     * so the caller always proceeds.
     */
    public interface MarkCallback {
        void onSuccess();
    }

    /**
     * Mutable holder that handlePrintJobAdded fills from one job document. String fields stay null
     * when the document lacks them, while the numeric and cut fields get defaults there.
     */
    public static class PrintJobData {
        public String jobId;
        public String type;
        public String imageBase64;
        public String status;
        public String paperSize;
        public String priority;
        public int retryCount;
        public int maxRetries;
        public String trackingId;
        public String tableName;
        public String orderCode;
        public String userLanguage;
        public long createdAt;
        public int chunkIndex;  // Chunk index for multi-part printing
        public int chunkCount;  // Total number of chunks
        public boolean shouldCut;  // Whether to cut paper after printing

        public PrintJobData(String jobId) {
            this.jobId = jobId;
            // Defaults describe a single-part job that is cut: index 0 of 1 chunk.
            // handlePrintJobAdded overwrites all three from the document. The log there prints
            // chunkIndex + 1, so the index is zero-based.
            this.chunkIndex = 0;
            this.chunkCount = 1;
            this.shouldCut = true;  // Default to cutting
        }
    }

    /**
     * Selects the restaurants/{restaurantId}/printJobsV2 path used by the query, the claim and
     * every mark method.
     */
    private String restaurantId;
    /**
     * Written as claimedBy when this device wins a claim.
     */
    private String deviceId;
    /**
     * Null until startListening runs, which is why every use is null-checked.
     */
    private PrintJobCallback callback;
    /**
     * Null before startListening and after stopListening.
     */
    private ListenerRegistration listenerRegistration;
    private FirebaseFirestore db;
    /**
     * Wall-clock milliseconds on this device, captured once. It is the cutoff compared against
     * each job's createdAt.
     */
    private long appStartTimestamp;  // Timestamp when the listener was created

    public PrintJobListener(String restaurantId, String deviceId) {
        this.restaurantId = restaurantId;
        this.deviceId = deviceId;
        this.db = FirebaseFirestore.getInstance();
        this.appStartTimestamp = System.currentTimeMillis();

        Log.d(TAG, "PrintJobListener initialized for restaurant: " + restaurantId);
        Log.d(TAG, "Device ID: " + deviceId);
        Log.d(TAG, "Using Transaction-based claiming to prevent race conditions");
        Log.d(TAG, "App start timestamp: " + appStartTimestamp + " - Only jobs after this will be logged");

        // Enable Firestore network access
        try {
            // The Task returned here is not awaited; only exceptions thrown synchronously are
            // caught, and they are logged as a warning.
            db.enableNetwork();
            Log.d(TAG, "✅ Firestore network enabled");
        } catch (Exception e) {
            Log.w(TAG, "Network already enabled", e);
        }

        // Check network connection status
        db.enableNetwork().addOnCompleteListener(task -> {
            // Outcome of the second enableNetwork call. It is only logged and does not block
            // construction or affect whether listening starts.
            if (task.isSuccessful()) {
                Log.d(TAG, "✅ Firestore network connection verified");
            } else {
                Log.e(TAG, "❌ Firestore network connection failed", task.getException());
            }
        });
    }

    /**
     * Start listening for pending print jobs
     */
    public void startListening(PrintJobCallback callback) {
        // Stored in the field because handlePrintJobAdded and the claim transaction's listeners
        // run later and read it from there.
        this.callback = callback;

        Log.d(TAG, "🎧 Starting Firestore realtime listener for restaurant: " + restaurantId);

        // Only status == "pending" matches. Once a claim sets status to printing, or a mark sets
        // completed or failed, the document leaves this query and shows up as a REMOVED change.
        Query query = db.collection("restaurants")
            .document(restaurantId)
            .collection("printJobsV2")
            .whereEqualTo("status", "pending");

        // MetadataChanges.INCLUDE - also triggers on local cache changes
        // This fires onEvent when document is added locally, even if server confirmation pending
        listenerRegistration = query.addSnapshotListener(MetadataChanges.INCLUDE, new EventListener<QuerySnapshot>() {
            // Steps run in order: report an error, reject a null snapshot, log metadata, skip
            // snapshots without document changes, then handle each change.
            @Override
            public void onEvent(QuerySnapshot snapshots, FirebaseFirestoreException error) {
                Log.d(TAG, "🔔🔔🔔 onEvent triggered!");
                if (callback != null) {
                    callback.onDebugLog("🔔 [LISTENER] onEvent triggered!");
                }

                // On error, nothing from this event is processed; the error goes to onError as
                // well as the debug log.
                if (error != null) {
                    String errorMsg = error.getMessage();
                    Log.e(TAG, "❌❌❌ Listen error: " + errorMsg, error);
                    if (callback != null) {
                        callback.onError("Firestore listener error: " + errorMsg);
                        callback.onDebugLog("❌ [LISTENER ERROR] " + errorMsg);
                    }
                    return;
                }

                if (snapshots == null) {
                    Log.w(TAG, "⚠️ Snapshots is null!");
                    if (callback != null) {
                        callback.onDebugLog("⚠️ [LISTENER] Snapshots is null!");
                    }
                    return;
                }

                Log.d(TAG, String.format("📊 Snapshot size: %d documents", snapshots.size()));
                if (callback != null) {
                    callback.onDebugLog(String.format("📊 [LISTENER] %d documents", snapshots.size()));
                }

                // Check data source and metadata
                boolean isFromCache = snapshots.getMetadata().isFromCache();
                // Like the source label, this only feeds logging; it does not affect which changes
                // are processed.
                boolean hasPendingWrites = snapshots.getMetadata().hasPendingWrites();

                String source = isFromCache ? "CACHE" : "SERVER";
                Log.d(TAG, "📍 Data from " + source + (hasPendingWrites ? " (has pending writes)" : ""));
                if (callback != null) {
                    callback.onDebugLog("📍 [LISTENER] Data from " + source);
                }

                // Use document changes instead of iterating all documents
                Log.d(TAG, String.format("📝 Document changes: %d", snapshots.getDocumentChanges().size()));
                if (callback != null) {
                    callback.onDebugLog(String.format("📝 [LISTENER] %d changes", snapshots.getDocumentChanges().size()));
                }

                // If this is the initial cache snapshot with no changes, skip processing
                if (isFromCache && snapshots.getDocumentChanges().size() == 0) {
                    Log.d(TAG, "⏭️ [SKIP] Initial cache snapshot with no changes");
                    if (callback != null) {
                        callback.onDebugLog("⏭️ [SKIP] Initial cache (no changes)");
                    }
                    return;
                }

                // Process document changes
                if (snapshots.getDocumentChanges().size() == 0) {
                    Log.d(TAG, "ℹ️ No document changes to process (server snapshot)");
                    if (callback != null) {
                        callback.onDebugLog("ℹ️ [LISTENER] No changes");
                    }
                    return;
                }

                // Each change is handled on its own. Claims are asynchronous, so one job's failure
                // does not stop the loop for the others.
                for (DocumentChange dc : snapshots.getDocumentChanges()) {
                    String jobId = dc.getDocument().getId();
                    Log.d(TAG, String.format("📋 [CHANGE] Job: %s, Type: %s, Status: %s",
                        jobId, dc.getType().name(), dc.getDocument().getString("status")));
                    if (callback != null) {
                        // Shortens the id to at most 8 characters for the debug log. Math.min
                        // keeps substring in range for short ids: "abc" stays "abc", while a
                        // 20-character id keeps its first 8.
                        callback.onDebugLog(String.format("📋 [CHANGE] %s: %s (%s)",
                            jobId.substring(0, Math.min(8, jobId.length())),
                            dc.getType().name(),
                            dc.getDocument().getString("status")));
                    }

                    // Skip jobs created BEFORE app started (startup filter)
                    Timestamp jobCreatedAt = dc.getDocument().getTimestamp("createdAt");
                    // A job with no createdAt Timestamp is not filtered. Example: with
                    // appStartTimestamp 1,000,000, a job created at 999,500 is skipped and one
                    // created at 1,000,200 goes on. Both values are epoch milliseconds, but the
                    // cutoff comes from this device's clock.
                    if (jobCreatedAt != null) {
                        long jobTime = jobCreatedAt.toDate().getTime();
                        if (jobTime < appStartTimestamp) {
                            Log.d(TAG, String.format("⏭️ [SKIP OLD] Job: %s created before app start",
                                jobId.substring(0, Math.min(8, jobId.length()))));
                            continue;
                        }
                    }

                    // A MODIFIED change of a job that is still pending goes through the same path
                    // again. The status re-check inside the claim transaction decides whether it
                    // is claimed.
                    switch (dc.getType()) {
                        case ADDED:
                        case MODIFIED:
                            handlePrintJobAdded(dc.getDocument(), jobId);
                            break;
                        // This also fires after this device's own claim moves the job to printing.
                        // It is only logged.
                        case REMOVED:
                            Log.d(TAG, "🗑️ Job removed: " + jobId);
                            break;
                    }
                }
            }
        });

        Log.d(TAG, "✅ Firestore listener started successfully");
    }

    /**
     * Handle new print job added to Firebase
     */
    private void handlePrintJobAdded(DocumentSnapshot doc, String jobId) {
        // Firestore's typed getters throw when a field holds another type, for example a number in
        // "type". The catch below reports that, and the job stays pending unclaimed.
        try {
            // Parse job data (printJobsV2 collection)
            PrintJobData jobData = new PrintJobData(jobId);
            jobData.type = doc.getString("type");
            jobData.imageBase64 = doc.getString("imageBase64");
            jobData.status = doc.getString("status");
            jobData.paperSize = doc.getString("paperSize");
            jobData.priority = doc.getString("priority");
            jobData.trackingId = doc.getString("trackingId");
            jobData.tableName = doc.getString("tableName");
            jobData.orderCode = doc.getString("orderCode");
            jobData.userLanguage = doc.getString("userLanguage");

            // Retry fields
            Long retryCount = doc.getLong("retryCount");
            // Firestore integers come back as Long and are narrowed with intValue. A missing
            // retryCount becomes 0 and a missing maxRetries becomes 5.
            jobData.retryCount = retryCount != null ? retryCount.intValue() : 0;

            Long maxRetries = doc.getLong("maxRetries");
            jobData.maxRetries = maxRetries != null ? maxRetries.intValue() : 5;

            // Parse createdAt (Firestore Timestamp → milliseconds)
            Timestamp createdAtTimestamp = doc.getTimestamp("createdAt");
            // A missing createdAt falls back to the current time. The startup filter has already
            // let such jobs through.
            jobData.createdAt = createdAtTimestamp != null ? createdAtTimestamp.toDate().getTime() : System.currentTimeMillis();

            // Chunking fields
            Long chunkIndex = doc.getLong("chunkIndex");
            jobData.chunkIndex = chunkIndex != null ? chunkIndex.intValue() : 0;

            Long chunkCount = doc.getLong("chunkCount");
            jobData.chunkCount = chunkCount != null ? chunkCount.intValue() : 1;

            // Read shouldCut flag from Firestore
            Boolean shouldCut = doc.getBoolean("shouldCut");
            // A missing flag is derived from type: "label" gives false, while "receipt" or a null
            // type gives true, because "label".equals(null) is false.
            if (shouldCut == null) {
                // Fallback: labels are not cut, everything else is
                jobData.shouldCut = !"label".equals(jobData.type);
            } else {
                jobData.shouldCut = shouldCut;
            }

            Log.d(TAG, String.format("📋 Job %s shouldCut: %s (from Firestore: %s, type: %s)",
                jobId, jobData.shouldCut, shouldCut, jobData.type));

            // Validate job status; a missing status is treated as pending
            if (jobData.status == null || jobData.status.isEmpty()) {
                // A null or empty status counts as pending. Any other non-pending value ends
                // processing below without a claim.
                Log.w(TAG, String.format("⚠️ Job %s has no status field, treating as 'pending'", jobId));
                jobData.status = "pending";
            }

            if (!"pending".equals(jobData.status)) {
                Log.d(TAG, String.format("⏭️ Skipping job %s with status: %s", jobId, jobData.status));
                return;
            }

            Log.d(TAG, String.format(
                "📨 New print job detected: %s, Type: %s, Status: %s, Retry: %d/%d, Priority: %s, Chunk: %d/%d, Cut: %s",
                jobId, jobData.type, jobData.status,
                jobData.retryCount, jobData.maxRetries,
                jobData.priority, jobData.chunkIndex + 1, jobData.chunkCount,
                jobData.shouldCut));

            // Use Transaction to atomically claim job before printing
            // This prevents race conditions when multiple devices try to claim the same job
            claimJob(jobId, jobData);

        } catch (Exception e) {
            // No claim is attempted, so the job document keeps its pending status on the server.
            Log.e(TAG, "Error parsing print job", e);
            if (callback != null) {
                callback.onError("Error parsing job: " + e.getMessage());
            }
        }
    }

    /**
     * Atomically claim a print job using Firestore Transaction
     * Only ONE device will successfully claim the job if multiple try simultaneously
     */
    private void claimJob(String jobId, PrintJobData jobData) {
        // Same document path the query listens on, built again from restaurantId and jobId.
        DocumentReference jobRef = db.collection("restaurants")
            .document(restaurantId)
            .collection("printJobsV2")
            .document(jobId);

        // Firestore may run this function more than once if the document changes before commit, so
        // the log lines inside can repeat. The Boolean it returns becomes the Task's result.
        db.runTransaction(transaction -> {
            // Read job within transaction
            DocumentSnapshot snapshot = transaction.get(jobRef);

            // A deleted job yields false, so no callback fires for it.
            if (!snapshot.exists()) {
                Log.w(TAG, "⚠️ [CLAIM] Job doesn't exist: " + jobId);
                return false;
            }

            String currentStatus = snapshot.getString("status");

            // Only claim if status is still "pending"
            if ("pending".equals(currentStatus)) {
                // Two separate Timestamp.now() calls are made, so claimedAt and
                // processingStartedAt can differ slightly. Both come from the client clock.
                transaction.update(jobRef,
                    "status", "printing",
                    "claimedBy", deviceId,
                    "claimedAt", Timestamp.now(),
                    "processingStartedAt", Timestamp.now());
                Log.d(TAG, "✅ [CLAIM] Successfully claimed job: " + jobId + " (status → printing)");
                return true;  // Successfully claimed
            } else {
                Log.d(TAG, "⏭️ [CLAIM] Job already claimed/processed: " + jobId + " (status: " + currentStatus + ")");
                return false;  // Already claimed by another device
            }
        }).addOnSuccessListener(claimed -> {
            // The PrintJobData passed on was parsed before the claim, so its status field still
            // reads "pending" even though the server now says printing.
            if (claimed) {
                Log.d(TAG, "🎯 [CLAIM] Transaction succeeded for job: " + jobId);
                if (callback != null) {
                    callback.onNewPrintJob(jobId, jobData);
                }
            } else {
                Log.d(TAG, "⏭️ [CLAIM] Job not claimed (already processed by another device): " + jobId);
            }
        }).addOnFailureListener(e -> {
            // The job stays pending on the server. The listener offers it again only if the
            // document changes and produces a new document change.
            Log.e(TAG, "❌ [CLAIM] Transaction failed for job: " + jobId, e);
            if (callback != null) {
                callback.onError("Failed to claim job " + jobId + ": " + e.getMessage());
            }
        });
    }

    /**
     * Stop listening for print jobs
     */
    public void stopListening() {
        // A second call does nothing, because the registration field is cleared after removal.
        if (listenerRegistration != null) {
            listenerRegistration.remove();
            listenerRegistration = null;
            Log.d(TAG, "🛑 Firestore listener stopped");
        }
    }

    /**
     * Mark job as printing (before sending to printer)
     */
    public void markJobAsPrinting(String jobId, MarkCallback callback) {
        // Sets status printing and lastAttemptAt. After a successful claim the status is already
        // printing, so this mainly adds the attempt time.
        db.collection("restaurants")
            .document(restaurantId)
            .collection("printJobsV2")
            .document(jobId)
            .update("status", "printing", "lastAttemptAt", Timestamp.now())
            .addOnSuccessListener(aVoid -> {
                Log.d(TAG, "✅ Job marked as printing: " + jobId);
                if (callback != null) {
                    callback.onSuccess();
                }
            })
            .addOnFailureListener(e -> {
                Log.e(TAG, "❌ Failed to mark job as printing: " + jobId, e);
                if (callback != null) {
                    // The failure is logged, but the caller is still told to continue exactly as
                    // on success.
                    callback.onSuccess(); // Continue anyway
                }
            });
    }

    /**
     * Mark job as completed (successfully printed)
     */
    public void markJobAsCompleted(String jobId, String deviceId) {
        // The deviceId parameter shadows the field; completedBy gets the argument passed here, not
        // the id given to the constructor.
        Log.d(TAG, "🔄 [MARK COMPLETED] Updating job status to completed: " + jobId);

        db.collection("restaurants")
            .document(restaurantId)
            .collection("printJobsV2")
            .document(jobId)
            .update(
                "status", "completed",
                "completedAt", Timestamp.now(),
                "completedBy", deviceId
            )
            .addOnSuccessListener(aVoid -> {
                Log.d(TAG, "✅ [MARK COMPLETED SUCCESS] Job marked as completed: " + jobId);
                Log.d(TAG, "📤 [FIRESTORE UPDATE] Status changed from 'pending' to 'completed' for job: " + jobId);
            })
            .addOnFailureListener(e -> {
                Log.e(TAG, "❌ [MARK COMPLETED FAILED] Failed to mark job as completed: " + jobId, e);
            });
    }

    /**
     * Mark job as failed with error message
     */
    public void markJobAsFailed(String jobId, String errorMessage) {
        // Get current retry count
        db.collection("restaurants")
            .document(restaurantId)
            .collection("printJobsV2")
            .document(jobId)
            .get()
            .addOnSuccessListener(doc -> {
                // The read and the later update are two separate calls, not a transaction. If the
                // document is missing, nothing is written and nothing is logged.
                if (doc.exists()) {
                    Long retryCount = doc.getLong("retryCount");
                    // The count is incremented from the value just read, for example 2 becomes 3.
                    // Status "failed" takes the job out of the pending query, so this listener
                    // does not pick it up again on its own.
                    int currentRetry = retryCount != null ? retryCount.intValue() : 0;

                    // Increment retry count and update status
                    db.collection("restaurants")
                        .document(restaurantId)
                        .collection("printJobsV2")
                        .document(jobId)
                        .update(
                            "status", "failed",
                            "lastError", errorMessage,
                            "retryCount", currentRetry + 1,
                            "lastAttemptAt", Timestamp.now()
                        )
                        .addOnSuccessListener(aVoid -> {
                            Log.d(TAG, "✅ Job marked as failed: " + jobId + ", Error: " + errorMessage);
                        })
                        .addOnFailureListener(e -> {
                            Log.e(TAG, "❌ Failed to mark job as failed: " + jobId, e);
                        });
                }
            })
            .addOnFailureListener(e -> {
                Log.e(TAG, "❌ Failed to get job for failure update: " + jobId, e);
            });
    }
}
