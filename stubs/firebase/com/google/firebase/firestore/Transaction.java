package com.google.firebase.firestore;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for Firestore's Transaction (see FirebaseFirestore): reads see the current state, the
 * writes apply together at commit, on the store's thread.
 */
public class Transaction {

    public interface Function<TResult> {
        TResult apply(Transaction transaction) throws FirebaseFirestoreException;
    }

    private final FirebaseFirestore firestore;
    /** Document path and its update, null for a delete, in the order given. */
    private final List<Map.Entry<String, Map<String, Object>>> writes = new ArrayList<>();

    Transaction(FirebaseFirestore firestore) {
        this.firestore = firestore;
    }

    /**
     * A read after a write is allowed here, whereas Firestore requires all of a transaction's
     * reads to come before its writes.
     */
    public DocumentSnapshot get(DocumentReference documentRef) throws FirebaseFirestoreException {
        return firestore.read(documentRef.path);
    }

    public Transaction update(DocumentReference documentRef, Map<String, Object> data) {
        writes.add(new AbstractMap.SimpleEntry<>(documentRef.path, data));
        return this;
    }

    public Transaction update(DocumentReference documentRef, String field, Object value, Object... moreFieldsAndValues) {
        return update(documentRef, DocumentReference.fields(field, value, moreFieldsAndValues));
    }

    public Transaction delete(DocumentReference documentRef) {
        writes.add(new AbstractMap.SimpleEntry<>(documentRef.path, null));
        return this;
    }

    /**
     * The function runs only once here; Firestore may run it again when a document it read changes
     * before the commit.
     */
    void commit() throws FirebaseFirestoreException {
        Map<String, Map<String, Object>> results = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, Object>> write : writes) {
            String path = write.getKey();
            DocumentSnapshot current = results.containsKey(path) ? new DocumentSnapshot(path, results.get(path)) : firestore.read(path);
            results.put(path, write.getValue() == null ? null : DocumentReference.merged(current, write.getValue()));
        }
        for (Map.Entry<String, Map<String, Object>> result : results.entrySet()) {
            if (result.getValue() == null) {
                firestore.delete(result.getKey());
            } else {
                firestore.write(result.getKey(), result.getValue());
            }
        }
    }
}
