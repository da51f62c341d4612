/*
 * Collects print-job counters in one process-wide instance. Callers report job starts,
 * completions, retries and queue sizes for a printer id, and the counts are kept both per printer
 * and in global totals. Each per-printer record is created lazily on its first report, so any of
 * the record methods may come first. A single scheduled thread writes a summary to the log once a
 * minute, and getMetricsSummary builds a shorter text form on demand from the same counters. All
 * counters are atomics, so the record methods can be called from several threads without locking.
 */
package com.alrorix.tinhtien;

import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Theo dõi metrics của hệ thống in để debug và tối ưu
 */
public class PrintMetrics {
    private static final String TAG = "PrintMetrics";
    private static PrintMetrics instance;
    
    // Per-printer metrics
    private final ConcurrentHashMap<String, PrinterMetrics> printerMetricsMap = new ConcurrentHashMap<>();
    
    // Global metrics
    private final AtomicLong totalJobsProcessed = new AtomicLong(0);
    /**
     * Succeeded and failed are bumped separately from the processed total, so a reader running at
     * the same moment can briefly see them not sum to it.
     */
    private final AtomicLong totalJobsSucceeded = new AtomicLong(0);
    private final AtomicLong totalJobsFailed = new AtomicLong(0);
    private final AtomicLong totalRetries = new AtomicLong(0);
    
    // Logging
    private final ScheduledExecutorService metricsLogger = Executors.newSingleThreadScheduledExecutor();
    
    /**
     * The first summary is logged 60 seconds after construction, then every 60 seconds while the
     * executor runs.
     */
    private PrintMetrics() {
        // Log metrics every 1 minute
        metricsLogger.scheduleAtFixedRate(this::logMetrics, 60, 60, TimeUnit.SECONDS);
        Log.d(TAG, "✅ PrintMetrics initialized");
    }
    
    /**
     * Synchronized so that concurrent first calls create only one instance and one logging thread.
     */
    public static synchronized PrintMetrics getInstance() {
        if (instance == null) {
            instance = new PrintMetrics();
        }
        return instance;
    }
    
    /**
     * Ghi metrics khi job bắt đầu được xử lý
     */
    public void recordJobStarted(String printerId) {
        // computeIfAbsent on the concurrent map gives each printer id exactly one record, even
        // when two threads report it for the first time together.
        PrinterMetrics metrics = printerMetricsMap.computeIfAbsent(printerId, k -> new PrinterMetrics());
        metrics.activeWorkers.incrementAndGet();
    }
    
    /**
     * Ghi metrics khi job hoàn thành
     */
    public void recordJobCompleted(String printerId, boolean success, long processingTimeMs) {
        PrinterMetrics metrics = printerMetricsMap.computeIfAbsent(printerId, k -> new PrinterMetrics());
        
        metrics.jobsProcessed.incrementAndGet();
        metrics.totalProcessingTime.addAndGet(processingTimeMs);
        // The active-worker count stays balanced only if every recordJobStarted for a printer is
        // matched by one call here; a completion without a start drives it below zero.
        metrics.activeWorkers.decrementAndGet();
        
        if (success) {
            metrics.jobsSucceeded.incrementAndGet();
            totalJobsSucceeded.incrementAndGet();
        } else {
            metrics.jobsFailed.incrementAndGet();
            totalJobsFailed.incrementAndGet();
        }
        
        totalJobsProcessed.incrementAndGet();
    }
    
    /**
     * Ghi metrics khi retry
     */
    public void recordRetry(String printerId) {
        PrinterMetrics metrics = printerMetricsMap.computeIfAbsent(printerId, k -> new PrinterMetrics());
        metrics.retries.incrementAndGet();
        totalRetries.incrementAndGet();
    }
    
    /**
     * Ghi metrics khi queue thay đổi
     */
    public void updateQueueSize(String printerId, int queueSize) {
        PrinterMetrics metrics = printerMetricsMap.computeIfAbsent(printerId, k -> new PrinterMetrics());
        metrics.queueSize.set(queueSize);
    }
    
    /**
     * Log metrics summary
     */
    private void logMetrics() {
        Log.d(TAG, "═══════════════════════════════════════════════════════════");
        Log.d(TAG, "📊 PRINT METRICS SUMMARY");
        Log.d(TAG, "═══════════════════════════════════════════════════════════");
        
        long total = totalJobsProcessed.get();
        long succeeded = totalJobsSucceeded.get();
        long failed = totalJobsFailed.get();
        long retries = totalRetries.get();
        
        Log.d(TAG, "🌐 GLOBAL METRICS:");
        Log.d(TAG, "   Total Jobs: " + total);
        // Percentages are guarded against a zero total; with 3 succeeded of 4 processed this
        // prints 75.0%. String.format uses the default locale, so the decimal separator may be a
        // comma.
        Log.d(TAG, "   Succeeded: " + succeeded + " (" + 
                (total > 0 ? String.format("%.1f", (double)succeeded/total*100) : "0") + "%)");
        Log.d(TAG, "   Failed: " + failed + " (" + 
                (total > 0 ? String.format("%.1f", (double)failed/total*100) : "0") + "%)");
        Log.d(TAG, "   Retries: " + retries);
        
        if (!printerMetricsMap.isEmpty()) {
            Log.d(TAG, "");
            Log.d(TAG, "🖨️ PER-PRINTER METRICS:");
            for (Map.Entry<String, PrinterMetrics> entry : printerMetricsMap.entrySet()) {
                String printerId = entry.getKey();
                PrinterMetrics metrics = entry.getValue();
                
                Log.d(TAG, "   Printer: " + printerId);
                Log.d(TAG, "      Queue Size: " + metrics.queueSize.get());
                Log.d(TAG, "      Active Workers: " + metrics.activeWorkers.get());
                Log.d(TAG, "      Jobs Processed: " + metrics.jobsProcessed.get());
                // Entries come from a weakly consistent iteration of the concurrent map, so
                // printers added during logging may or may not appear.
                Log.d(TAG, "      Success Rate: " + String.format("%.1f", metrics.getSuccessRate()) + "%");
                Log.d(TAG, "      Avg Processing Time: " + metrics.getAverageProcessingTime() + "ms");
                Log.d(TAG, "      Retries: " + metrics.retries.get());
            }
        }
        
        Log.d(TAG, "═══════════════════════════════════════════════════════════");
    }
    
    /**
     * Lấy metrics summary as string
     */
    public String getMetricsSummary() {
        StringBuilder sb = new StringBuilder();
        
        long total = totalJobsProcessed.get();
        long succeeded = totalJobsSucceeded.get();
        long failed = totalJobsFailed.get();
        
        sb.append("📊 METRICS SUMMARY\n");
        sb.append("Total: ").append(total).append("\n");
        sb.append("Success: ").append(succeeded).append(" (")
          .append(total > 0 ? String.format("%.1f", (double)succeeded/total*100) : "0")
          .append("%)\n");
        sb.append("Failed: ").append(failed).append(" (")
          .append(total > 0 ? String.format("%.1f", (double)failed/total*100) : "0")
          .append("%)\n");
        sb.append("Retries: ").append(totalRetries.get()).append("\n\n");
        
        sb.append("PER PRINTER:\n");
        // Unlike logMetrics, this prints the header even when there are no printers, and it leaves
        // out active workers, processed count and retries.
        for (Map.Entry<String, PrinterMetrics> entry : printerMetricsMap.entrySet()) {
            String printerId = entry.getKey();
            PrinterMetrics metrics = entry.getValue();
            sb.append(printerId).append(":\n");
            sb.append("  Queue: ").append(metrics.queueSize.get()).append("\n");
            sb.append("  Success Rate: ").append(String.format("%.1f", metrics.getSuccessRate())).append("%\n");
            sb.append("  Avg Time: ").append(metrics.getAverageProcessingTime()).append("ms\n");
        }
        
        return sb.toString();
    }
    
    /**
     * Reset all metrics
     */
    public void reset() {
        // Dropped printer records are recreated with zero counters on their next report; the
        // totals are set to zero one at a time, not as a single step.
        printerMetricsMap.clear();
        totalJobsProcessed.set(0);
        totalJobsSucceeded.set(0);
        totalJobsFailed.set(0);
        totalRetries.set(0);
        Log.d(TAG, "🔄 Metrics reset");
    }
    
    /**
     * Shutdown metrics logger
     */
    public void shutdown() {
        // Stops only future scheduled logging; the instance stays cached, so later getInstance
        // calls return it without restarting the logger, while the record methods keep counting.
        metricsLogger.shutdown();
        Log.d(TAG, "🛑 PrintMetrics shut down");
    }
    
    /**
     * Metrics for a single printer
     */
    private static class PrinterMetrics {
        /**
         * Holds the last queue size reported for this printer, overwritten by updateQueueSize
         * rather than accumulated.
         */
        final AtomicInteger queueSize = new AtomicInteger(0);
        final AtomicLong jobsProcessed = new AtomicLong(0);
        final AtomicLong jobsSucceeded = new AtomicLong(0);
        final AtomicLong jobsFailed = new AtomicLong(0);
        final AtomicLong totalProcessingTime = new AtomicLong(0);
        final AtomicInteger activeWorkers = new AtomicInteger(0);
        final AtomicLong retries = new AtomicLong(0);
        
        long getAverageProcessingTime() {
            long processed = jobsProcessed.get();
            if (processed == 0) return 0;
            // Integer division truncates: 250 ms and 101 ms over 2 jobs give 351 / 2 = 175 ms.
            return totalProcessingTime.get() / processed;
        }
        
        double getSuccessRate() {
            long processed = jobsProcessed.get();
            if (processed == 0) return 0.0;
            // Returns a percentage from 0 to 100, or 0.0 before any job completes; 1 success out
            // of 3 gives about 33.3.
            return (double) jobsSucceeded.get() / processed * 100.0;
        }
    }
}
