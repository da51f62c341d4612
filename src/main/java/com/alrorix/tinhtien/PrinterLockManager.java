package com.alrorix.tinhtien;

import android.util.Log;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Manages locks for each printer to prevent concurrent printing
 * Each printer (identified by IP:PORT or BluetoothAddress) has its own lock
 */
public class PrinterLockManager {
    private static final String TAG = "PrinterLockManager";
    
    // Singleton instance
    private static PrinterLockManager instance;
    
    // Map of printer ID -> ReentrantLock
    // ConcurrentHashMap ensures thread-safe access to the map itself
    private final ConcurrentHashMap<String, ReentrantLock> printerLocks;
    
    /**
     * The map is created once and shared by every caller of getInstance.
     */
    private PrinterLockManager() {
        printerLocks = new ConcurrentHashMap<>();
        Log.d(TAG, "✅ PrinterLockManager initialized");
    }
    
    /**
     * Get the singleton instance
     */
    public static synchronized PrinterLockManager getInstance() {
        if (instance == null) {
            instance = new PrinterLockManager();
        }
        return instance;
    }
    
    /**
     * Get or create a lock for a specific printer
     * @param printerId Unique identifier for the printer (e.g., "192.168.1.100:9100" or "BT:00:11:22:33:44:55")
     * @return ReentrantLock for this printer, or null if printerId is invalid
     */
    public ReentrantLock getLock(String printerId) {
        // IDs are not trimmed before use as keys, so callers should pass the IDs from
        // PrinterIdentifier, which are already trimmed.
        if (printerId == null || printerId.trim().isEmpty()) {
            Log.w(TAG, "⚠️ Invalid printer ID, returning null");
            return null;
        }
        
        // Use computeIfAbsent to atomically create lock if it doesn't exist
        return printerLocks.computeIfAbsent(printerId, k -> {
            Log.d(TAG, "🔒 Created new lock for printer: " + printerId);
            // Fair ordering serves waiting print jobs in arrival order rather than letting one
            // thread barge ahead.
            return new ReentrantLock(true); // Fair lock (FIFO ordering)
        });
    }
    
    /**
     * Acquire lock for a specific printer
     * This will block until the lock is acquired
     * @param printerId Unique identifier for the printer
     * @return true if lock was acquired, false if printerId is invalid
     */
    public boolean acquireLock(String printerId) {
        ReentrantLock lock = getLock(printerId);
        if (lock == null) {
            return false;
        }
        
        // Blocks without timeout and ignores interrupts. Each successful call needs exactly one
        // releaseLock, ideally in finally, since the lock is reentrant.
        lock.lock();
        Log.d(TAG, "🔒 Lock acquired for printer: " + printerId);
        return true;
    }
    
    /**
     * Release lock for a specific printer
     * @param printerId Unique identifier for the printer
     */
    public void releaseLock(String printerId) {
        if (printerId == null || printerId.trim().isEmpty()) {
            return;
        }
        
        ReentrantLock lock = printerLocks.get(printerId);
        // Checking ownership avoids the IllegalMonitorStateException unlock would throw; one call
        // drops the hold count by one only.
        if (lock != null && lock.isHeldByCurrentThread()) {
            lock.unlock();
            Log.d(TAG, "🔓 Lock released for printer: " + printerId);
        } else {
            Log.w(TAG, "⚠️ Attempted to release lock that is not held by current thread: " + printerId);
        }
    }
    
    /**
     * Check if a lock is currently held
     * @param printerId Unique identifier for the printer
     * @return true if the lock is currently held by any thread
     */
    public boolean isLocked(String printerId) {
        if (printerId == null || printerId.trim().isEmpty()) {
            return false;
        }
        
        ReentrantLock lock = printerLocks.get(printerId);
        // Only a snapshot; the state can change right after it is read.
        return lock != null && lock.isLocked();
    }
    
    /**
     * Remove a lock for a printer (cleanup)
     * @param printerId Unique identifier for the printer
     */
    public void removeLock(String printerId) {
        if (printerId == null || printerId.trim().isEmpty()) {
            return;
        }
        
        // A thread already holding or waiting on the removed lock keeps it, while the next getLock
        // for this ID creates a new, independent lock.
        ReentrantLock lock = printerLocks.remove(printerId);
        if (lock != null) {
            Log.d(TAG, "🗑️ Removed lock for printer: " + printerId);
        }
    }
    
    /**
     * Get number of active locks
     */
    public int getLockCount() {
        // Entries are only dropped by removeLock, so this counts every printer ID seen since then.
        return printerLocks.size();
    }
}
