/*
 * Keeps at most one open TCP socket per printer address for reuse, with a background task closing
 * sockets left idle longer than five seconds. acquireConnection returns a pooled socket marked as
 * in use, or null when none is reusable. releaseConnection takes a socket back: it adds the socket
 * if the address has no entry, or clears the in-use mark if the socket is the stored one. A
 * single-thread scheduler runs the cleanup every two seconds under the same lock as acquire and
 * release. The manager is a lazily created process-wide singleton; shutdown stops the scheduler
 * and closes every pooled socket.
 */
package com.alrorix.tinhtien;

import android.util.Log;

import java.net.Socket;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ConnectionPoolManager {
    /**
     * Never cleared, so after shutdown getInstance keeps returning the same manager with its
     * cleanup schedule stopped.
     */
    private static ConnectionPoolManager instance;
    private static final String TAG = "ConnectionPoolManager";
    /**
     * Example: a socket released at t=0 counts as expired once more than 5000 ms pass, and with
     * cleanup every 2 s it is closed by roughly t=7000 ms at the latest.
     */
    private static final long CONNECTION_KEEP_ALIVE_MS = 5000; // 5 seconds
    
    private final ConcurrentHashMap<String, ConnectionEntry> connectionPool;
    private final ScheduledExecutorService cleanupExecutor;
    
    private static class ConnectionEntry {
        Socket socket;
        long lastUsedTime;
        /**
         * The inUse and lastUsedTime fields are plain fields, read and written only under the
         * manager's lock by caller threads and the cleanup thread.
         */
        boolean inUse;
        
        ConnectionEntry(Socket socket) {
            this.socket = socket;
            this.lastUsedTime = System.currentTimeMillis();
            this.inUse = false;
        }
        
        boolean isExpired() {
            // A socket in use is not idle, however long its caller holds it.
            return !inUse && System.currentTimeMillis() - lastUsedTime > CONNECTION_KEEP_ALIVE_MS;
        }
        
        /**
         * Because expiry is part of validity, an idle entry past the keep-alive is refused by
         * acquire even before the cleanup task removes it.
         */
        boolean isValid() {
            return socket != null && !socket.isClosed() && socket.isConnected() && !isExpired();
        }
    }
    
    private ConnectionPoolManager() {
        this.connectionPool = new ConcurrentHashMap<>();
        this.cleanupExecutor = Executors.newSingleThreadScheduledExecutor();
        
        // Schedule cleanup every 2 seconds
        cleanupExecutor.scheduleAtFixedRate(
            () -> cleanupExpiredConnections(),
            2, 2, TimeUnit.SECONDS
        );
        
        Log.d(TAG, "✅ ConnectionPoolManager initialized");
    }
    
    /**
     * Synchronized on the class so two first callers cannot create two pools, each with its own
     * scheduler thread.
     */
    public static synchronized ConnectionPoolManager getInstance() {
        if (instance == null) {
            instance = new ConnectionPoolManager();
        }
        return instance;
    }
    
    public synchronized Socket acquireConnection(String printerIP) {
        if (printerIP == null || printerIP.trim().isEmpty()) {
            return null;
        }
        
        ConnectionEntry entry = connectionPool.get(printerIP);
        // An in-use entry never expires and so can still be valid, so the explicit inUse test is
        // what stops one socket going to two callers.
        if (entry != null && entry.isValid() && !entry.inUse) {
            entry.inUse = true;
            entry.lastUsedTime = System.currentTimeMillis();
            Log.d(TAG, "♻️ Reusing connection for printer: " + printerIP);
            return entry.socket;
        }
        
        // A valid entry that is in use also yields null but stays pooled; only an invalid entry is
        // removed and closed.
        if (entry != null && !entry.isValid()) {
            connectionPool.remove(printerIP);
            closeConnection(entry.socket);
        }
        
        return null;
    }
    
    public synchronized void releaseConnection(String printerIP, Socket socket) {
        if (printerIP == null || printerIP.trim().isEmpty() || socket == null) {
            return;
        }
        
        // A closed or unconnected socket is neither pooled nor closed here; it stays with the
        // caller.
        if (socket.isClosed() || !socket.isConnected()) {
            Log.d(TAG, "🗑️ Connection invalid, not adding to pool: " + printerIP);
            return;
        }
        
        ConnectionEntry entry = connectionPool.get(printerIP);
        // When an entry already exists, only its flags are updated if the passed socket is its own;
        // another socket is not stored, so it is closed and the entry keeps its original socket.
        if (entry != null && entry.socket != socket) {
            closeConnection(socket);
        } else if (entry != null) {
            entry.inUse = false;
            entry.lastUsedTime = System.currentTimeMillis();
            Log.d(TAG, "✅ Connection released to pool: " + printerIP);
        } else {
            // A new entry starts not in use, so the next acquire for this address can reuse it at
            // once.
            entry = new ConnectionEntry(socket);
            connectionPool.put(printerIP, entry);
            Log.d(TAG, "✅ Connection added to pool: " + printerIP);
        }
    }
    
    /**
     * Not synchronized; it removes and closes the entry even when it is marked in use.
     */
    public void closeConnection(String printerIP) {
        if (printerIP == null || printerIP.trim().isEmpty()) {
            return;
        }
        
        ConnectionEntry entry = connectionPool.remove(printerIP);
        if (entry != null) {
            closeConnection(entry.socket);
            Log.d(TAG, "🗑️ Connection closed and removed from pool: " + printerIP);
        }
    }
    
    private void closeConnection(Socket socket) {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error closing socket", e);
        }
    }
    
    /**
     * removeIf on the concurrent map's entry set removes entries while iterating, and each socket
     * is closed before its entry goes.
     */
    private synchronized void cleanupExpiredConnections() {
        long currentTime = System.currentTimeMillis();
        connectionPool.entrySet().removeIf(entry -> {
            ConnectionEntry connEntry = entry.getValue();
            if (!connEntry.inUse && connEntry.isExpired()) {
                Log.d(TAG, "🗑️ Cleaning up expired connection: " + entry.getKey());
                closeConnection(connEntry.socket);
                return true;
            }
            // An in-use entry never expires, so it is dropped only once its socket is closed or
            // unconnected.
            if (!connEntry.isValid()) {
                Log.d(TAG, "🗑️ Cleaning up invalid connection: " + entry.getKey());
                closeConnection(connEntry.socket);
                return true;
            }
            return false;
        });
    }
    
    /**
     * A cleanup run already in progress may finish; pooled sockets are then closed and the map
     * emptied.
     */
    public void shutdown() {
        cleanupExecutor.shutdown();
        for (ConnectionEntry entry : connectionPool.values()) {
            closeConnection(entry.socket);
        }
        connectionPool.clear();
        Log.d(TAG, "🛑 ConnectionPoolManager shut down");
    }
    
    /**
     * The count includes entries in use and expired entries not yet removed by cleanup.
     */
    public int getPoolSize() {
        return connectionPool.size();
    }
}
