package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stands in for Firestore (SDK and server), which is not served here: one in-memory store per
 * process, shared by every getInstance(). Documents are kept by path (collection/doc/...). Every
 * operation runs in turn on the store's own thread, so each one, a transaction included, is
 * atomic against all others; its Task completes on that thread and snapshot listeners are told
 * on the main thread, as with the SDK.
 */
public class FirebaseFirestore {
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    private final Map<String, Map<String, Object>> documents = new TreeMap<>();
    private final List<Query.Listener> listeners = new CopyOnWriteArrayList<>();
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Firestore-stand-in");
        thread.setDaemon(true);
        return thread;
    });

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    public Task<Void> enableNetwork() {
        return Tasks.forResult(null);
    }

    public <TResult> Task<TResult> runTransaction(Transaction.Function<TResult> updateFunction) {
        return run(() -> {
            Transaction transaction = new Transaction(this);
            // The function runs exactly once here; Firestore may run it again after a conflicting
            // write.
            TResult result = updateFunction.apply(transaction);
            transaction.commit();
            return result;
        });
    }

    /** Runs one operation on the store's thread, then tells the listeners whose result changed. */
    <TResult> Task<TResult> run(Callable<TResult> operation) {
        TaskCompletionSource<TResult> source = new TaskCompletionSource<>();
        executor.execute(() -> {
            try {
                source.setResult(operation.call());
            } catch (Exception e) {
                source.setException(e);
            }
            for (Query.Listener listener : listeners) {
                listener.check();
            }
        });
        return source.getTask();
    }

    void post(Runnable runnable) {
        mainThread.post(runnable);
    }

    void addListener(Query.Listener listener) {
        listeners.add(listener);
        executor.execute(listener::check);
    }

    void removeListener(Query.Listener listener) {
        listeners.remove(listener);
    }

    // ---- store access: called on the store's thread only ----

    DocumentSnapshot read(String path) {
        return new DocumentSnapshot(path, documents.get(path));
    }

    void write(String path, Map<String, Object> data) {
        documents.put(path, copy(data));
    }

    void delete(String path) {
        documents.remove(path);
    }

    /** The documents directly in a collection, by id. */
    List<DocumentSnapshot> list(String collectionPath) {
        List<DocumentSnapshot> result = new ArrayList<>();
        String prefix = collectionPath + "/";
        for (Map.Entry<String, Map<String, Object>> entry : documents.entrySet()) {
            String path = entry.getKey();
            if (path.startsWith(prefix) && path.indexOf('/', prefix.length()) < 0) {
                result.add(new DocumentSnapshot(path, entry.getValue()));
            }
        }
        return result;
    }

    /** A deep copy, with integral numbers as Long and other numbers as Double, as Firestore keeps them. */
    @SuppressWarnings("unchecked")
    static <T> T copy(T value) {
        if (value instanceof Map) {
            Map<String, Object> copy = new HashMap<>();
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
                copy.put(entry.getKey(), copy(entry.getValue()));
            }
            return (T) copy;
        }
        if (value instanceof List) {
            List<Object> copy = new ArrayList<>();
            for (Object item : (List<Object>) value) {
                copy.add(copy(item));
            }
            return (T) copy;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return (T) Long.valueOf(((Number) value).longValue());
        }
        if (value instanceof Float) {
            return (T) Double.valueOf(((Number) value).doubleValue());
        }
        return value;
    }
}
